// Stand-in for a Google Play services handle (a sign-in/ads library, not rebuilt): the app only
// casts to it in the Play-services branch of SystemEventReceiver.
package app.gms;

public final class GmsServiceHandle {
}
