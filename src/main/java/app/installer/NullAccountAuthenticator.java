/*
 * Account authenticator that supports no operations. Each request method returns null, and
 * hasFeatures reports that the account lacks the features asked for.
 */
package app.installer;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

public final class NullAccountAuthenticator extends AbstractAccountAuthenticator {

  public NullAccountAuthenticator(Context context) {super(context);}

  public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
    return null;
  }

  public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
    return null;
  }

  public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
    return null;
  }

  /**
   * Gives no label for any token type.
   */
  public final String getAuthTokenLabel(String authTokenType) {
    return null;
  }

  public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
    return null;
  }

  public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    return null;
  }

  public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
    // The answer is false under KEY_BOOLEAN_RESULT whatever the account or feature list, so every
    // feature check on this authenticator's accounts comes back negative.
    Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }
}
