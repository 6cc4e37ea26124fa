package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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

    private GoogleApiClient googleApiClient = null;

    /*
    Start the google sign in activity flow
     */
    private void startSignIn(Context ctx) {
        if (googleApiClient != null && googleApiClient.l()) {
            Auth.GoogleSignInApi.c(googleApiClient);
            AuthActivity authActivity = (AuthActivity) ctx;
            authActivity.resultListener = this;
            Intent signInIntent = Auth.GoogleSignInApi.a(googleApiClient);
            b.d_2 toolbarActivity = (b.d_2) ctx;
            toolbarActivity.startActivityForResult(signInIntent, 9001);
        }
    }

    /*
    Extract google auth result code
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.d() && result.a().I() != null) {
            // perform the token exchange
            String urlString = String.format("%s=%s", "code", result.a().I());
            postTokenRequest(urlString);
        } else {
            broadcastFinished(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult != null && connectionResult.s() == 13) {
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
        return false;
    }


    @Override
    public void startLogin(final Context context) {
        final b.d_2 activity = (context instanceof b.d_2) ? (b.d_2) context : null;
        if (activity == null) {
            return;
        }

        if (googleApiClient != null) {
            if (googleApiClient.j() instanceof b.d_2) {
                googleApiClient.q((b.d_2) googleApiClient.j());
            }
            googleApiClient.e();
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.u)
                .e(TheChurchApp.getAppContext().getResources().getString(R.string.default_web_client_id))
                .a();

        googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(activity, this)
                .build();

        googleApiClient.o(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int cause) {
                googleApiClient.r(this);
            }

            @Override
            public void onConnected(Bundle bundle) {
                googleApiClient.r(this);
                startSignIn(context);
            }
        });
        googleApiClient.c();
    }

}
