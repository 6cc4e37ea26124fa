package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * Used internally for handling app-wide user actions, such as logging out or retrying an auth action
 * with a code returned from an auth redirect.
 */
public class AppUserHandler extends NavigationHandler
{
    public  static final String EVENT_LOGOUT = "logout"; //broadcast when user logs out
    public  static final String EVENT_TAG = "AppUserHandlerEvent";

    private static final String COMMAND_RETRYAUTHACTION = "retryAuthAction";
    private static final String COMMAND_LOGOUT = "logOut";

    /**
     * creator used for building handler from parcel
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();
    private String sapToken;

    /**
     * The code passed along in the token request when retrying an auth action.
     */
    @Expose
    public String code;

    /**
     * Settings carried along with the handler.  They are only parceled here, not otherwise used by the AppUserHandler.
     */
    @Expose
    public List<Setting> settings;

    /**
     * Read from JSON but never written back to JSON. It still survives parceling through
     * writeToParcel and readFromParcel.
     */
    @Expose(serialize = false) private String updateUrl;


    /**
     * Replays the handler stored in AuthManager.handlerJson once a retried auth finishes
     * successfully.
     */
    private BroadcastReceiver RETRY_AUTH_ACTION_RECEIVER = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType)intent.getSerializableExtra("eventType");

            if (eventType != AuthProvider.AuthEventType.FINISHED)
            {
                return;
            }

            // Unregistered only once a FINISHED event arrives, so earlier provider events leave
            // the receiver registered. This runs before the success check, so a failed auth also
            // detaches it.
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(RETRY_AUTH_ACTION_RECEIVER);

            if (intent.getBooleanExtra("success", false))
            {
                ActionHandler handler = null;
                // The stored handler JSON is wrapped in brackets so CreateHandler gets a
                // one-element JSON array. Any parse failure leaves handler null, and nothing is
                // replayed.
                try { handler = ActionHandler.CreateHandler(String.format("[%s]", AuthManager.handlerJson)); }
                catch (Exception e) { /* swallow */ }
                // Only navigation handlers are replayed after a successful re-auth; other
                // ActionHandler types are dropped.
                if (handler != null && handler instanceof NavigationHandler)
                {
                    ((NavigationHandler)handler).navigate(context);
                }
            }
        }
    };


    /**
     * Static creation method for AppUserHandler
     * @param json  The json representation of the handler
     * @return  AppUserHandler object constructed from the json
     */
    public static AppUserHandler createWithJson(String json)
    {
       // The Setting factory is needed so the settings list deserializes into Setting instances.
       return new GsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY).create().fromJson(json, AppUserHandler.class);
    }

    /**
     * Registers an additional type adapter for handling type conversions of our settings list
     * @return  The default gsonBuilder with added type adapters
     */
    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }

    /**
     * Retrieves the SAP token, falling back to the value stored in preferences
     * @return  The SAP token (can be null)
     */
    public String getSapToken()
    {
        // An empty in-memory token falls back to the "sap_token" preference. A value found there
        // is cached in the field, so later calls skip the lookup.
        if (StringUtils.isEmpty(sapToken))
        {
            SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
            if (prefs.contains("sap_token"))
            {
                sapToken = prefs.getString("sap_token", null);
            }
        }

        return sapToken;
    }

    /**
     * Executes the navigation method for the handler.
     * First detects which commands the handler is attempting to use (logout, retry auth, etc).  Then executes appropriate procedure for those commands
     * For retryAuth, requires appUserHandler.code and appUserHandler.authProviderId to reflect the provider we're re-authing with to work properly
     * @param context   The context in which the action is invoked
     * @param flags   Navigation flags.  Not used
     * @param requestCode   Potential request code used when opening activities for result.  Not used
     */
    @Override
    public void navigate(Context context, int flags, int requestCode)
    {
        if (COMMAND_LOGOUT.equals(command))
        {
            Intent intent = new Intent(EVENT_LOGOUT);

            // Read the access token before clearSessions below, so the logout broadcast can still
            // carry it. A failure anywhere in this lookup chain just sends the broadcast without
            // the extra.
            try { intent.putExtra("accessToken", ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getDefaultProvider().getAuthorization()); }
            catch (Exception e) { /* swallow */ }

            // Sessions are cleared before the broadcast goes out, so logout receivers already see
            // the cleared state.
            ServiceLocator.INSTANCE.getCallbacks().clearSessions();

            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);

            AppUtil.updateChatBadge(0);

            Toast.makeText(TheChurchApp.getCurrentActivity(), R.string.logged_out, Toast.LENGTH_SHORT).show();
            NavigationHandler.navigate("home", (String) null, TheChurchApp.getAppContext());
        }
        else if (COMMAND_RETRYAUTHACTION.equals(command) && authProviderId != null)
        {
            AuthProvider provider = ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().getProvider(authProviderId);
            if (provider != null)
            {
                if (context instanceof MainActivity && StringUtils.isNotEmpty(AuthManager.handlerJson))
                {
                    // The receiver is registered only from MainActivity and only when a handler is
                    // stored to replay. Otherwise the token request still runs, but nothing
                    // navigates afterwards.
                    LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(RETRY_AUTH_ACTION_RECEIVER, new IntentFilter("authProviderEvent"));
                }

                // An already pending provider id is kept; authProviderId is set only when none is
                // pending.
                if (!StringUtils.isNotEmpty(ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().pendingProviderId))
                {
                    ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().pendingProviderId = authProviderId;
                }

                // The code is formatted in as-is; a null code becomes the text "code=null".
                provider.postTokenRequest(String.format("code=%s", code));
            }
        }
    }

    /**
     * Pulls the variation of data as read from a parcel and parses into our serialized fields
     * @param in    Parcel to read data from
     */
    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);

        // The read order must mirror writeToParcel exactly: parent data, command, settings JSON,
        // updateUrl.
        command = in.readString();

        String settingsJson = in.readString();
        // Settings travel through the parcel as one JSON string, so the same Gson setup reads them
        // back as Setting objects.
        settings = createGsonBuilder().create().fromJson(settingsJson, new TypeToken<List<Setting>>(){}.getType());

        updateUrl = in.readString();
    }

    /**
     * Sets the SAP token and stores or clears it in preferences
     * @param token Value of the SAP token
     */
    public void setSapToken(String token)
    {
        sapToken = token;

        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();

        // A null or empty token removes the key instead of storing "", so getSapToken never caches
        // an empty preference value.
        if (StringUtils.isNotEmpty(sapToken))
        {
            editor.putString("sap_token", sapToken);
        }
        else
        {
            editor.remove("sap_token");
        }

        // commit writes synchronously, so the preference is on disk when this method returns.
        editor.commit();
    }

    /**
     * Puts handler data onto a parcel.  Used for parceling purposes
     * @param out   Parcel to place data on
     * @param flags Flags passed on to the parent implementation
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);

        out.writeString(command);
        out.writeString(createGsonBuilder().create().toJson(settings));
        out.writeString(updateUrl);
    }
}
