/*
 * Package delete observer that answers a Flutter method-channel call with true when deletion
 * returns DELETE_SUCCEEDED, and false for any other return code.
 */
package app.installer;

import android.content.Intent;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodChannel;

public final class PackageDeleteCallback extends IPackageDeleteObserver2.Stub {
  public final MethodChannel.Result callback;

  public PackageDeleteCallback(MethodChannel.Result callback) {
    this.callback = callback;
  }

  public final void onUserActionRequired(Intent intent) {
  }

  public final void onPackageDeleted(String packageName, int returnCode, String msg) {
    callback.success(returnCode == PackageManager.DELETE_SUCCEEDED);
  }
}
