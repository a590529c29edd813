package app.installer;

import com.example.car_launcher.BootManager;

import io.flutter.plugin.common.EventChannel;
import util.AppContextHolder;

public final class ListenerRegistration implements EventChannel.StreamHandler {
  public final int streamId;
  public final BootManager manager;

  /**
   * method selects the stream: 0 is the primary sink and any other value is the secondary.
   */
  public ListenerRegistration(BootManager manager, int method) {
    streamId = method;
    this.manager = manager;
  }

  /**
   * Cancelling clears only this stream's static sink.
   */
  public final void onCancel(Object arguments) {
    switch (streamId) {
      case 0:
        BootManager.primarySink = null;
        break;
      default:
        BootManager.secondarySink = null;
    }
  }

  public final void onListen(Object arguments, EventChannel.EventSink events) {

    // The sink is stored first, and then the matching notify runs with the application context.
    switch (streamId) {
      case 0:
        BootManager.primarySink = events;
        BootManager.notifyPrimary(AppContextHolder.getContext());
        break;
      default:
        BootManager.secondarySink = events;
        BootManager.notifySecondary(AppContextHolder.getContext());
        break;
    }
  }
}
