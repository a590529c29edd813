// Stand-in for a profile-installer remnant (its write lambdas, merged into one class and renamed);
// only the members the app calls.
package app.profile;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the app's baseline profile (the asset dexopt/baseline.prof) to the app's current ART
 * profile. Kind 0 starts the write on a background thread; any other kind writes right away.
 * Without the asset, or without write access to the profile, nothing is written.
 */
public final class ProfileWriteTask implements Runnable {
  private static final String PROFILE_ASSET = "dexopt/baseline.prof";
  private static final String PROFILE_DIR = "/data/misc/profiles/cur/0/";
  private static final String PROFILE_FILE = "primary.prof";

  private final Context context;
  private final int kind;

  public ProfileWriteTask(Context context, int kind) {
    this.context = context;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 0) {
      new Thread(new ProfileWriteTask(context, 1), "ProfileWriter").start();
      return;
    }
    File target = new File(PROFILE_DIR + context.getPackageName(), PROFILE_FILE);
    try (InputStream in = context.getAssets().open(PROFILE_ASSET);
        OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      // No profile shipped or no access: the app runs without it.
    }
  }
}
