/*
 * Shows one button per enabled provider of its AuthLoginHandler and starts the chosen provider's
 * login through the auth manager. A click passes the provider stored in the button's tag, with the
 * handler's provider id and sapId, to startLogin, which records them as the pending login. A local
 * receiver on "authProviderEvent" closes the host activity once a FINISHED or LOADING event
 * arrives, and marks the session as resolved. If destruction comes first, onDestroy calls
 * setLoggedIn with false for the handler's provider, which reports a failed finish on it.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.BottomBarTheme;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.KitButton;

public class AuthLoginFragment extends HandlerFragment implements View.OnClickListener {
    private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

    // if set to true this means that no success or failed event was recieved from the webview and
    // the auth session can be canceled.
    private boolean isAuthCanceledOnDestroy = true;
    private AuthLoginHandler authLoginHandler = null;

    /**
     * LOADING closes this screen as well as FINISHED, while any other event type leaves the cancel
     * flag set.
     */
    private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType)intent.getSerializableExtra("eventType");
            switch (eventType) {
                case FINISHED:
                case LOADING:
                    isAuthCanceledOnDestroy = false;
                    if (AuthLoginFragment.this.getActivity() != null) {
                        AuthLoginFragment.this.getActivity().finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public AuthLoginFragment() {}

    /**
     * The handler must be an AuthLoginHandler, or the cast throws. The no-argument constructor
     * leaves authLoginHandler null.
     */
    public AuthLoginFragment(NavigationHandler handler) {
        super(handler);
        authLoginHandler = (AuthLoginHandler)handler;
    }

    private void registerProviderReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    private void unregisterProviderReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
    }

    @Override
    protected void addMenuItems(Menu menu) {
        //This disables chromecast
        castIconEnabled = false;
        super.addMenuItems(menu);
    }

    @Override
    public BottomBarTheme.BottomBarThemeBuilder getThemeBuilderForTopBar() {
        return super.getThemeBuilderForTopBar()
                .setBackground(null)
                .setIconColor(Color.WHITE)
                .setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View v) {
        // The tag was set to this button's provider when onCreateView built it.
        AuthProvider provider = (AuthProvider)v.getTag();
        ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().startLogin(getActivity(), handler.authProviderId, authLoginHandler.sapId, provider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated fragment restores the flag and closes its activity at once instead of
            // rebuilding the login screen, and it does not register the receiver.
            isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
            getActivity().finish();
        } else {
            registerProviderReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle options) {
        View v = inflater.inflate(R.layout.auth_login, null);
        v.setBackgroundResource(getBackgroundResourceId());

        // Without a handler, as after the no-argument constructor, only the bare background layout
        // is returned.
        if (authLoginHandler == null) {
            return v;
        }

        LinearLayout buttonContainer = (LinearLayout)v.findViewById(R.id.button_container);
        // Turning off clipping lets the buttons draw outside the container's padding and their own
        // bounds.
        buttonContainer.setClipToPadding(false);
        buttonContainer.setClipChildren(false);

        // One LayoutParams object is shared by every button. It sets full width, plus a height and
        // bottom margin taken from dimension resources and cut down to whole pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.auth_login_button_height));
        lp.bottomMargin = (int)getResources().getDimension(R.dimen.auth_login_button_margin);

        for (AuthProvider provider : authLoginHandler.getEnabledProviders()) {
            String title = provider.loginTitle;
            // A provider without its own loginTitle gets the shared format string filled in with
            // its title.
            if (!StringUtils.isNotEmpty(title)) {
                title = String.format(getResources().getString(R.string.auth_login_button_format), provider.title);
            }

            KitButton button = new KitButton(getContext());
            button.setText(title);
            button.setContentDescription(title);
            // provider.color must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // any other text throws.
            button.setBackgroundColor(Color.parseColor(provider.color));
            button.setTag(provider);
            button.setOnClickListener(this);

            String iconName = provider.icon;
            if (iconName != null) {
                // An icon value of "x" looks up the drawable named icon_account_x. getIdentifier
                // returns 0 when no such drawable exists.
                String iconNameString = String.format("icon_account_%s", iconName);
                int icon = TheChurchApp.getAppContext().getResources().getIdentifier(iconNameString, "drawable", TheChurchApp.getAppContext().getPackageName());
                button.setImage(icon);
            }
            buttonContainer.addView(button, lp);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        unregisterProviderReceiver();

        // broadcast login cancelled if the provider didn't broadcast any finished event
        if (isAuthCanceledOnDestroy && handler != null) {
            // setLoggedIn with false calls broadcastFinished(false) on the provider when the
            // manager finds it.
            ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().setLoggedIn(handler.authProviderId, false);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is saved so that onCreate in a recreated fragment knows whether an event had
        // already arrived.
        outState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
        super.onSaveInstanceState(outState);
    }
}
