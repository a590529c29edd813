/*
 * Binder intent sender that passes each result intent it receives to an IntentSenderWaiter's
 * queue. Only the intent is kept; the code, resolved type, token, receiver, permission and options
 * are ignored.
 */
package app.installer;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public final class IntentSenderAdapter extends IIntentSender.Stub {
  public final IntentSenderWaiter sender;

  public IntentSenderAdapter(IntentSenderWaiter sender) {
    super();
    this.sender = sender;
  }

  public final void send(int code, Intent intent, String resolvedType, IBinder whitelistToken, IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
    try {
      // The result intent goes to the waiter's queue, which keeps it until awaitResult takes it.
      sender.resultQueue.offer(intent, 5L, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // send cannot declare InterruptedException, so an interrupt while waiting for queue space is
      // rethrown as an unchecked exception.
      throw new RuntimeException(e);
    }
  }
}
