package com.lanmetra.thechurchapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.resources.R;

/**
 * Activity that hosts views related to the Auth workflow
 *
 */
public class AuthActivity extends FragmentHostActivity {
    /**
     * Fragments hosted by AuthActivity can receive activity results through an AuthActivity Listener
     * if one is present.
     */
    public interface ActivityResultListener {
        /**
         * Method to deliver an activity result to the listener
         *
         * @param requestCode The integer request code originally supplied to
         *                    startActivityForResult(), allowing you to identify who this
         *                    result came from.
         * @param resultCode The integer result code returned by the child activity
         *                   through its setResult().
         * @param data An Intent, which can return result data to the caller
         *               (various data can be attached to Intent "extras").
         * @return true if the result was consumed, false if not.
         */
        boolean deliverResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * AuthActivity Listener. A single listener can be attached to the AuthActivity. Any fragment
     * hosted by the activity can set itself as the active listener.
     */
    public ActivityResultListener resultListener = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultListener != null) {
            resultListener.deliverResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.auth_activity, menu);
        return result;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

}
