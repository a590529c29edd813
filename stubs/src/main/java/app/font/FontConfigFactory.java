// Stand-in for an EmojiCompat remnant (the factory of the default emoji font config, renamed);
// only the members the app calls.
package app.font;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;
import app.text.FontConfig;
import app.text.FontMetadataLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the config that loads the emoji font from the device's emoji font provider: a content
 * provider of a system app that answers the LOAD_EMOJI_FONT action. Returns null when there is none.
 */
public final class FontConfigFactory {
  private static final String ACTION_LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";
  private static final String FONT_QUERY = "emojicompat-emoji-font";

  private FontConfigFactory() {}

  public static FontConfig create(Context context) {
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> providers =
        packageManager.queryIntentContentProviders(new Intent(ACTION_LOAD_EMOJI_FONT), 0);
    for (ResolveInfo resolveInfo : providers) {
      ProviderInfo provider = resolveInfo.providerInfo;
      if (provider == null || provider.applicationInfo == null
          || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
        continue;
      }
      try {
        Signature[] signatures = packageManager.getPackageInfo(
            provider.packageName, PackageManager.GET_SIGNATURES).signatures;
        List<byte[]> certificates = new ArrayList<>();
        if (signatures != null) {
          for (Signature signature : signatures) {
            certificates.add(signature.toByteArray());
          }
        }
        FontRequest request = new FontRequest(provider.authority, provider.packageName, FONT_QUERY,
            Collections.singletonList(certificates));
        return new FontConfig(new FontMetadataLoader(context, request));
      } catch (PackageManager.NameNotFoundException e) {
        // The provider's package went away meanwhile: try the next one.
      }
    }
    return null;
  }
}
