package app.installer;

import android.content.Intent;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.PackageManager;

public final class PackageDeleteCallback extends IPackageDeleteObserver2.Stub {
  public final A1.o_2 callback;

  public PackageDeleteCallback(A1.o_2 callback) {
    this.callback = callback;
  }

  public final void onUserActionRequired(Intent intent) {
  }

  /**
   * Only DELETE_SUCCEEDED reports true. Every other return code reports false, and msg is not
   * passed on.
   */
  public final void onPackageDeleted(String packageName, int returnCode, String msg) {
    callback.success(returnCode == PackageManager.DELETE_SUCCEEDED);
  }
}
