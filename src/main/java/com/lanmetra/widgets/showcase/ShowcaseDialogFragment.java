/*
 * Dialog that builds its layout in code from a ShowcaseContentHandler. It is a vertical, centered
 * column with 24dp padding, holding the image, title and body when each is non-null, then one
 * full-width button per navigation item. A button dismisses the dialog and then navigates through
 * its item's handler with the given context. Touching outside cancels the dialog, and each
 * dismissal clears the root instance's active showcase handler.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

/**
 * Dialog presenting a showcase (prompt): image, title, body and one button per action item.
 */
public class ShowcaseDialogFragment extends AppCompatDialog {

    public ShowcaseDialogFragment(final Context context, ShowcaseContentHandler showcaseHandler) {
        super(context);

        // dpToPx converts 24dp to pixels for this device; the title and body use half of it as top
        // spacing.
        int padding = ViewUtils.dpToPx(24);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        if (showcaseHandler.bitmap != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(showcaseHandler.bitmap);
            content.addView(image);
        }

        if (showcaseHandler.title != null) {
            TextView title = new TextView(context);
            title.setText(showcaseHandler.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // With a single argument, setTextSize takes scaled pixels, so this is 20sp.
            title.setTextSize(20);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, padding / 2, 0, 0);
            content.addView(title);
        }

        if (showcaseHandler.body != null) {
            TextView body = new TextView(context);
            body.setText(showcaseHandler.body);
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, padding / 2, 0, 0);
            content.addView(body);
        }

        if (showcaseHandler.items != null) {
            for (NavigationItem item : showcaseHandler.items) {
                // The handler is read into a final local for each item so that each button's
                // listener keeps its own handler; with a null handler the button only closes the
                // dialog.
                final NavigationHandler handler = item.getNavigationHandler();
                Button button = new Button(context);
                button.setText(item.getName());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (handler != null) {
                            handler.navigate(context);
                        }
                    }
                });
                content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        setContentView(content);
        setCanceledOnTouchOutside(true);

        // the showcase is done once the dialog goes away
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for button presses, back presses and outside touches alike, since each of
                // them dismisses the dialog.
                ApplicationInstance.getRootInstance().activeShowcaseHandler = null;
            }
        });
    }
}
