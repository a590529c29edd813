/*
 * Receives the Boolean outcome of a request to become the default launcher and logs an error under
 * the "ActivitySupport" tag when it is false. Every opcode runs the same check, so the opcode only
 * tells call sites apart.
 */
package app.garvemex;

import android.util.Log;

import java.util.function.Consumer;

public final class DefaultLauncherResultConsumer implements Consumer<Boolean> {
  public final int opcode;

  public DefaultLauncherResultConsumer(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public final void accept(Boolean result) {
    switch (opcode) {
      case 0:  {
        Boolean success = (Boolean) result;
        // Unboxing a null result throws NullPointerException. Only true counts as success.
        if (!success) {
          Log.e("ActivitySupport", "failed to set default launcher");
        }
        break; }
      case 1:  {
        Boolean success = (Boolean) result;
        if (!success) {
          Log.e("ActivitySupport", "failed to set default launcher");
        }
        break; }
      case 2:  {
        Boolean success = (Boolean) result;
        if (!success) {
          Log.e("ActivitySupport", "failed to set default launcher");
        }
        break; }
      default:  {
        Boolean success = (Boolean) result;
        if (!success) {
          Log.e("ActivitySupport", "failed to set default launcher");
        }
        break; }
    }
  }
}
