/*
 * Turns a single integer result into a three-argument call on the stored listener;
 * DisplayChangeListener and VirtualDisplayRunnable use it to deliver texture ids and display ids.
 * For view-based opcodes the incoming value is passed after the view id. For opcode 2 it comes
 * before the two offsets. Invoke returns Unit in every case, so nothing is passed back to the
 * caller.
 */
package app.garvemex;

import app.display.DisplayAttachCallback;
import app.display.OffsetPair;
import app.function.Callback;
import app.function.LaunchListener;
import kotlin.Unit;

/**
 * Opcodes 0, 3, 5 and 7 need a DisplayAttachCallback, and opcode 2 needs an AppStartAction. The
 * rest call invoke. Opcode 2 needs an OffsetPair as arg; all others need a PlatformViewWrapper.
 */
public final class IntegerCallbackAdapter implements Callback {
  /**
   * Any value other than 0 to 7 takes the default branch, which makes the same launch-package call
   * as 1, 4 and 6.
   */
  public final int opcode;

  /**
   * Declared as a LaunchListener but cast to a subtype for opcodes 0, 2, 3, 5 and 7. A mismatched
   * listener therefore fails only when invoke runs.
   */
  public final LaunchListener callback;

  public final Object arg;

  public IntegerCallbackAdapter(LaunchListener callback, Object arg, int opcode) {
    this.opcode = opcode;
    this.callback = callback;
    this.arg = arg;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final Object invoke(Object obj) {
    Unit result;
    result = Unit.INSTANCE;
    Integer i;
    // An argument that is not an Integer throws ClassCastException here, before any branch runs. A
    // null argument passes through as null.
    i = (Integer) obj;
    switch (opcode) {
      case 0:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        ((DisplayAttachCallback) callback).invoke(viewId, i, view);
        break; }
      case 1:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        // Example: for a view with id 3 and an incoming 12, the listener receives 3, 12 and that
        // view's launch package.
        String launchPackage = view.getLaunchPackage();
        callback.invoke(viewId, i, launchPackage);
        break; }
      case 2:  {
        OffsetPair offsets = (OffsetPair) arg;
        // The offsets stay boxed, so a null x or y in the pair reaches the action as null.
        Double xOffset = offsets.x;
        Double yOffset = offsets.y;
        ((AppStartAction) callback).invoke(i, xOffset, yOffset);
        break; }
      case 3:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        ((DisplayAttachCallback) callback).invoke(viewId, i, view);
        break; }
      case 4:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        String launchPackage = view.getLaunchPackage();
        callback.invoke(viewId, i, launchPackage);
        break; }
      case 5:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        ((DisplayAttachCallback) callback).invoke(viewId, i, view);
        break; }
      case 6:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        String launchPackage = view.getLaunchPackage();
        callback.invoke(viewId, i, launchPackage);
        break; }
      case 7:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        ((DisplayAttachCallback) callback).invoke(viewId, i, view);
        break; }
      default:  {
        PlatformViewWrapper view = (PlatformViewWrapper) arg;
        Integer viewId = view.getViewId();
        String launchPackage = view.getLaunchPackage();
        callback.invoke(viewId, i, launchPackage);
        break; }
    }
    return result;
  }
}
