/*
 * LauncherApps.getAllPackageInstallerSessions reads the emulated PackageInstaller's list on every
 * call, so sessions that Device.session opens and DeviceInstallerSession finishes appear and
 * disappear in both lists alike.
 */
package runner

import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * Completes Robolectric's emulated LauncherApps: the installer sessions it lists are the device's
 * PackageInstaller sessions, as on a device.
 */
@Implements(LauncherApps::class)
class DeviceLauncherApps : ShadowLauncherApps() {
    @Implementation
    override fun getAllPackageInstallerSessions(): List<PackageInstaller.SessionInfo> =
        RuntimeEnvironment.getApplication().packageManager.packageInstaller.allSessions
}
