/*
 * Lets the user type an app code and opens that app. The code is uppercased, stored in default
 * preferences under "apputility_last_code" and handed to MainActivity.launchApp, and the next
 * visit prefills the field with it. onCreate must inflate the layout before the setup methods run,
 * since each of them looks up its views by id. When no ApplicationInstance exists, it starts
 * loading the built-in app with this activity as listener, though the listener callbacks do
 * nothing. If TheChurchApp.handlers already holds entries, the prefilled code is submitted at once
 * without user input.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;

import java.util.Calendar;

public class AppUtilityActivity extends BaseActivity implements AppLoadListener
{
    private void setupInputField()
    {
        getInputField().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's Send action reuses the button's click path, so both routes end in
                // submitCode.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    getSubmitButton().performClick();
                }

                // Returning true for every action id consumes the event even when it was not Send.
                return true;
            }
        });

        // Empty on first use, since getLastCode falls back to "".
        getInputField().setText(getLastCode());
    }

    private void setupSubmitButton()
    {
        getSubmitButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitCode();
            }
        });
    }

    private void bindVersionText()
    {
        TextView versionText = (TextView) findViewById(R.id.utility_version);
        // Layouts without this view are skipped instead of failing.
        if (versionText == null)
            return;

        Resources resources = getResources();
        versionText.setText(String.format(resources.getString(R.string.utility_version), "5.16.0"));
    }

    private void bindCopyrightText()
    {
        TextView copyrightText = (TextView) findViewById(R.id.utility_copyright);
        if (copyrightText == null)
            return;

        Resources resources = getResources();
        // The year comes from the device clock at bind time.
        copyrightText.setText(String.format(resources.getString(R.string.utility_copyright), Calendar.getInstance().get(Calendar.YEAR)));
    }

    private EditText getInputField()
    {
        return (EditText) findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton()
    {
        return (ImageButton) findViewById(R.id.utility_submit);
    }

    private String getLastCode()
    {
        return TheChurchApp.getDefaultPreferences().getString("apputility_last_code", "");
    }

    private void submitCode()
    {
        TheChurchApp.onSessionStart(this);

        // Uppercasing makes "ab12" and "AB12" the same key; an empty field passes on as "".
        String appKey = getInputField().getText().toString().toUpperCase();

        saveLastCode(appKey);

        // exit to the MainActivity on the given app
        MainActivity.launchApp(appKey, this, 0);
    }

    private void hideSoftKeyboard()
    {
        AppUtil.showKeyboard(getInputField(), this);
    }

    private void saveLastCode(String code)
    {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putString("apputility_last_code", code);
        // commit writes synchronously, so the code is stored before launchApp runs.
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // phones stay in portrait
        if (!DeviceUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (ApplicationInstance.getInstanceCount() <= 0)
        {
            // no app instance exists yet, so load the built-in app
            ApiClient.getInstance().loadApp("3DD475", this);
        }

        // Must come before the setup calls below, which would otherwise get null views from
        // findViewById.
        setContentView(R.layout.utility);

        hideSoftKeyboard();

        setupSubmitButton();
        setupInputField();
        bindVersionText();
        bindCopyrightText();

        ImageLoader.init();

        TheChurchApp.incrementLaunchCount();
        // A pending handler (CastActivity queues one when it starts as task root) triggers an
        // automatic launch with the code already in the field.
        if (TheChurchApp.handlers.size() > 0)
            submitCode();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pops the instance only when the activity is really going away, not when a rotation
        // recreates it.
        if(isFinishing())
            ApplicationInstance.popInstance();
    }

    @Override
    public void onLoadStarted(ApplicationInstance instance) {}

    @Override
    public void onLoadComplete(ApplicationInstance instance) {}

    @Override
    public void onLoadError(ApplicationInstance instance, AppLoadContext failReason, Exception e) {}
}
