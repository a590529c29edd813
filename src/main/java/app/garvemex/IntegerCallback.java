package app.garvemex;

import app.function.Callback;
import kotlin.Unit;

/**
 * The argument is ignored, and any opcode above 2 takes the default branch.
 */
public final class IntegerCallback implements Callback {
  public final int opcode;

  public IntegerCallback(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public final Object invoke(Object obj) {
    Unit result;
    result = Unit.INSTANCE;
    // Only reads a static field of the matching view class; the result is always Unit.
    switch (opcode) {
      case 0:  {
        int i_ = AppView.DEFAULT_ID;
        break; }
      case 1:  {
        int i_ = app.display2.AppView.NO_FLAGS;
        break; }
      case 2:  {
        int i_ = app.garvemex.system.AppView.DEFAULT_VALUE;
        break; }
      default:  {
        int i_ = app.display3.AppSurfaceView.INITIAL_STATE;
        break; }
    }
    return result;
  }
}
