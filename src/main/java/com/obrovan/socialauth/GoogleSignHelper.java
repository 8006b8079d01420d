/*
 * Runs Google sign-in and turns the chosen account into an OAuth access token for a SignListener.
 * signIn stores the listener, signs out of Firebase and revokes the earlier Google grant, and only
 * then starts the sign-in screen; the host activity must pass its onActivityResult here. A
 * successful result moves to a new thread, which asks GoogleAuthUtil for a token over the
 * account's granted scopes and reports it. One shared instance holds the listener, so a later
 * signIn replaces the earlier caller's listener.
 */
package com.obrovan.socialauth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.log.LogUtil;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignHelper {
    private static final GoogleSignHelper INSTANCE = new GoogleSignHelper();
    private static final String TAG = "GoogleSignHelper";
    /**
     * Request code matched in onActivityResult; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 0x874;
    private final GoogleSignInOptions mGoogleSignInOptions;
    /**
     * Set only in signIn, which must run before revokeAccess uses it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private final FirebaseAuth mFirebaseAuth;

    /**
     * A no-op listener until signIn, so a result arriving before any signIn reaches nobody.
     */
    private SignListener mSignListener = new SignListener() {
        @Override public void onSuccess(String token) {
        }

        @Override public void onError(String code, String message) {
        }
    };

    public static GoogleSignHelper getInstance() {
        return INSTANCE;
    }

    public GoogleSignHelper() {
        mFirebaseAuth = FirebaseAuth.getInstance();

        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .requestProfile()
            .build();
    }

    public boolean isSignedIn() {
        return mFirebaseAuth.getCurrentUser() != null;
    }

    public void signIn(Activity activity, SignListener listener) {
        mSignListener = listener;
        mGoogleSignInClient = GoogleSignIn.getClient(activity, mGoogleSignInOptions);
        // The sign-in intent is started from a complete listener, which fires whether the revoke
        // succeeded or failed, so sign-in always follows the revoke attempt.
        revokeAccess(activity, task -> activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN));
    }

    private void revokeAccess(Activity activity, OnCompleteListener<Void> listener) {
        // The Firebase sign-out is immediate; only the Google revoke is awaited, on the activity's
        // lifecycle.
        mFirebaseAuth.signOut();

        mGoogleSignInClient.revokeAccess()
            .addOnCompleteListener(activity, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_GOOGLE_SIGN_IN:
                // A cancelled result is reported at once without reading the intent data.
                if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.d(TAG, "[onActivityResult] user canceled");
                    mSignListener.onError(SignListener.ERROR_CODE_USER_CANCELED, SignListener.ERROR_MSG_USER_CANCELED);
                    return;
                }

                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    final GoogleSignInAccount account = task.getResult(ApiException.class);
                    // GoogleAuthUtil.getToken blocks on the network and may not run on the main
                    // thread, so the token is fetched on a new thread; the listener's onSuccess or
                    // onError is then called on that thread, not the main one.
                    new Thread() {
                        @Override public void run() {
                            firebaseAuthWithGoogle(account);
                        }
                    }.start();
                } catch (ApiException e) {
                    // Google Sign In failed, update UI appropriately
                    LogUtil.e(TAG, "[onActivityResult] exception", e);
                    String message = e.getStatusMessage();
                    // A status with no message is sent with its numeric code as both code and
                    // message.
                    mSignListener.onError(String.valueOf(e.getStatusCode()), message == null ? String.valueOf(e.getStatusCode()) : message);
                }
                break;
            default:
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        try {
            List<String> scopes = new ArrayList<>();
            // Only scopes whose string starts with "http" are kept, so short names such as
            // "openid" are left out of the token request.
            for (Scope scope : account.getGrantedScopes()) {
                String s = scope.toString();
                if (s.startsWith("http")) {
                    scopes.add(s);
                }
            }

            // The token is requested through an Android Account of type "com.google" built from
            // the signed-in email.
            Account currAccount = new Account(account.getEmail(), "com.google");
            String accessToken = GoogleAuthUtil.getToken(AppContext.getAppContext(), currAccount, scopesToString(scopes));
            LogUtil.i(TAG, "[firebaseAuthWithGoogle] success");

            mSignListener.onSuccess(accessToken);

        } catch (Exception e) {
            LogUtil.e(TAG, "[firebaseAuthWithGoogle] error", e);
            // Failures here carry an empty code; the message is the exception's localized text.
            mSignListener.onError("", e.getLocalizedMessage());
        }
    }

    /**
     * Builds the "oauth2:" scope string GoogleAuthUtil takes, space-separated: ["a","b"] gives
     * "oauth2:a b" once trim drops the trailing space, and an empty list gives just "oauth2:".
     */
    private static String scopesToString(List<String> list) {
        StringBuilder buffer = new StringBuilder("oauth2:");
        for (int i = 0; i < list.size(); i++) {
            buffer.append(list.get(i)).append(" ");
        }
        return buffer.toString().trim();
    }
}
