package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

// Copies the text passed in the intent to the system clipboard and shows a toast.
public class ClipboardActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String textToCopy = getIntent().getStringExtra("textToCopy");

        // do not attempt to copy if textToCopy is null or empty
        if (StringUtils.isNotEmpty(textToCopy))
        {
            ClipboardManager manager = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(CLIPBOARD_SERVICE);
            // "link" is only the clip's label; the clip's content is textToCopy.
            ClipData clipData = ClipData.newPlainText("link", textToCopy);
            manager.setPrimaryClip(clipData);
        }

        String message = String.format("Copied %s", textToCopy);
        AppUtil.showToast(this, message);

        // Finish at once so this activity leaves no screen behind; it exists only to copy and show
        // the toast.
        finish();
    }
}
