/*
 * Runs a Google sign-in and turns the returned server auth code into a token request. startLogin
 * discards any previous client, builds a new one bound to the activity that asks for a server auth
 * code, and connects it. When the client connects, a one-shot callback calls startSignIn, which
 * launches the sign-in screen under request code 9001 and makes this object the activity's result
 * listener. deliverResult passes the matching result to handleSignInResult, which either posts
 * "code=<auth code>" through postTokenRequest or reports failure with broadcastFinished(false).
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.resources.R;

/**
 * Google specific auth handler
 */
public class GoogleAuthProvider extends AuthProvider implements AuthActivity.ActivityResultListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Replaced on every startLogin and null until the first login, so startSignIn checks it before
     * use.
     */
    private GoogleApiClient googleApiClient = null;

    /*
    Start the google sign in activity flow
     */
    private void startSignIn(Context ctx) {
        // Does nothing unless the client is connected; the casts below need ctx to be an
        // AuthActivity, while startLogin only checks for AppCompatActivity.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
            AuthActivity authActivity = (AuthActivity) ctx;
            // This registration is what routes the activity's result back to deliverResult.
            authActivity.resultListener = this;
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            AppCompatActivity toolbarActivity = (AppCompatActivity) ctx;
            toolbarActivity.startActivityForResult(signInIntent, 9001);
        }
    }

    /*
    Extract google auth result code
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A successful result without a server auth code counts as a failure, because the token
        // exchange needs that code.
        if (result != null && result.isSuccess() && result.getSignInAccount().getServerAuthCode() != null) {
            // perform the token exchange
            String urlString = String.format("%s=%s", "code", result.getSignInAccount().getServerAuthCode());
            postTokenRequest(urlString);
        } else {
            broadcastFinished(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // For error code 13 the failure is broadcast only when selected is set; any other result,
        // including null, is always broadcast.
        if (connectionResult != null && connectionResult.getErrorCode() == 13) {
            if (selected) {
                broadcastFinished(false);
            }
        } else {
            broadcastFinished(false);
        }
    }

    // AuthActivity.ActivityResultListener

    @Override
    public boolean deliverResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            GoogleSignInResult googleResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(googleResult);
        }
        // Returns false for every request code, including 9001.
        return false;
    }


    @Override
    public void startLogin(final Context context) {
        final AppCompatActivity activity = (context instanceof AppCompatActivity) ? (AppCompatActivity) context : null;
        if (activity == null) {
            return;
        }

        // Releases the previous client's activity binding before the new client auto-manages the
        // activity.
        if (googleApiClient != null) {
            if (googleApiClient.getContext() instanceof AppCompatActivity) {
                googleApiClient.stopAutoManage((AppCompatActivity) googleApiClient.getContext());
            }
            googleApiClient.disconnect();
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(TheChurchApp.getAppContext().getResources().getString(R.string.default_web_client_id))
                .build();

        googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(activity, this)
                .build();

        // Each callback unregisters itself, so sign-in starts once per connect and a suspension
        // does not trigger it again.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int cause) {
                googleApiClient.unregisterConnectionCallbacks(this);
            }

            @Override
            public void onConnected(Bundle bundle) {
                googleApiClient.unregisterConnectionCallbacks(this);
                startSignIn(context);
            }
        });
        googleApiClient.connect();
    }

}
