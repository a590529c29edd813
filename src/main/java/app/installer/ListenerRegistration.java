/*
 * Flutter event-stream handler that sets or clears one of BootManager's two static event sinks,
 * chosen by streamId. Listening stores the sink first and then calls the matching notify method
 * with the app context, so the new sink is already in place when that call runs. Cancelling sets
 * the same sink back to null.
 */
package app.installer;

import com.example.car_launcher.BootManager;

import io.flutter.plugin.common.EventChannel;
import util.AppContextHolder;

public final class ListenerRegistration implements EventChannel.StreamHandler {
  public final int streamId;
  public final BootManager manager;

  /**
   * method selects the stream: 0 is the early-boot sink and any other value is the boot sink.
   */
  public ListenerRegistration(BootManager manager, int method) {
    streamId = method;
    this.manager = manager;
  }

  public final void onCancel(Object arguments) {
    switch (streamId) {
      case 0:
        BootManager.earlyBootSink = null;
        break;
      // Any streamId other than 0 maps to the boot sink here, the same choice onListen makes.
      default:
        BootManager.bootSink = null;
    }
  }

  public final void onListen(Object arguments, EventChannel.EventSink events) {

    switch (streamId) {
      case 0:
        BootManager.earlyBootSink = events;
        BootManager.notifyEarlyBoot(AppContextHolder.getContext());
        break;
      default:
        BootManager.bootSink = events;
        BootManager.notifyBoot(AppContextHolder.getContext());
        break;
    }
  }
}
