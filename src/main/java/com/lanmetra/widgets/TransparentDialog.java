/*
 * Title-less dialog with a transparent window background that does not dim the activity behind it;
 * the caller decides whether it can be canceled.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen dialog with a transparent, undimmed window.
 */
public class TransparentDialog extends Dialog {

    public TransparentDialog(Activity activity, boolean cancelable) {
        super(activity);

        // Window features must be requested before any content is set on the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(cancelable);
    }
}
