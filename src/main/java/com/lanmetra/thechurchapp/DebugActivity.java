/*
 * Shows a list of debug entries from ApiClient and lets the user copy or email the debug text.
 * Each title/subtitle pair is inflated as a row into the debugContent container, while
 * ApiClient.debugInfoString supplies the text the buttons act on. Two button grids each carry a
 * copy and an email button, and all four share one listener that tells them apart by view id.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity
{
    /**
     * The text is captured once when the listener is made, so the buttons act on the string taken
     * when the screen was built.
     */
    private View.OnClickListener createCopyOrEmailListener(final String text) {
        final DebugActivity debugActivity = this;
        View.OnClickListener androidLoggerListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks from views with any other id do nothing.
                switch(v.getId()) {
                    case R.id.debugCopy: {
                        // Let ClipboardActivity do the actual copying.
                        Intent intent = new Intent(debugActivity, ClipboardActivity.class);
                        intent.putExtra("textToCopy", text);
                        debugActivity.startActivity(intent);
                        break;
                    }
                    case R.id.debugEmail: {
                        // The text goes in the body with a fixed recipient and subject, and the
                        // chooser lets the user pick the mail app.
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("plain/text");
                        debugActivity.startActivity(Intent.createChooser(intent, debugActivity.getString(R.string.email_chooser)));
                        break;
                    }
                }
            }
        };
        return androidLoggerListener;
    }

    private void populateDebugContent()
    {
        ViewGroup content = (ViewGroup) findViewById(R.id.debugContent);

        ArrayList<Pair<String,String>> table = ApiClient.collectDebugInfo();
        String debugInfo = ApiClient.debugInfoString();
        for(Pair<String,String> item : table) {
            // Inflating with a null parent drops the layout params of the row's XML root; addView
            // then gives the row the container's defaults.
            View view = getLayoutInflater().inflate(R.layout.debug_item, null);
            ViewUtils.setText(view, R.id.title, item.first, false);
            ViewUtils.setText(view, R.id.subtitle, item.second, false);
            content.addView(view);
        }

        View viewTop = findViewById(R.id.debugOverlay_buttonGrid1);
        View viewBottom = findViewById(R.id.debugOverlay_buttonGrid2);
        View.OnClickListener buttonAction = createCopyOrEmailListener(debugInfo);
        // Both grids use the same child ids, so each lookup is scoped to its grid to reach both
        // pairs.
        viewTop.findViewById(R.id.debugCopy).setOnClickListener(buttonAction);
        viewTop.findViewById(R.id.debugEmail).setOnClickListener(buttonAction);
        viewBottom.findViewById(R.id.debugCopy).setOnClickListener(buttonAction);
        viewBottom.findViewById(R.id.debugEmail).setOnClickListener(buttonAction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // The layout must be set before populateDebugContent looks up its views.
        setContentView(R.layout.debug);

        populateDebugContent();
    }
}
