/*
 * Builds an error page from arguments: a background image, a title and text resource, and an
 * optional retry button that relaunches the current app. populateErrorView is static, so other
 * views using the same layout ids can be filled the same way. It colors the page from the "theme"
 * palette of the theming instance and leaves the layout's colors when no palette is found. Any
 * resource id of 0 or less skips its part of the page.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.KitButton;

/**
 * ErrorFragment shows an error page with an optional retry button.
 */
public class ErrorFragment extends HandlerFragment
{
    /**
     * Argument keys, matched by the reads in onCreateView.
     */
    public static final String KEY_ERROR_TITLE_ID = "errorTitleId";
    public static final String KEY_ERROR_TEXT_ID = "errorTextId";
    public static final String KEY_ERROR_BACKGROUND_IMAGE = "errorBackgroundImage";
    public static final String KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION = "showDefaultRetryAction";


    public static void populateErrorView(View errorView, int errorBackgroundResourceId, int errorTitleId, int errorTextId)
    {
        // Without a listener the retry button is left as the layout defines it.
        populateErrorView(errorView, errorBackgroundResourceId, errorTitleId, errorTextId, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.error, null);

        Bundle args = getArguments();
        // With no arguments the bare layout is returned and the options-menu flag is left unset.
        if (args != null)
        {
            // Defaults apply per key, so a caller may set only the text and keep the default image
            // and title.
            int errorBackgroundResourceId = args.getInt(KEY_ERROR_BACKGROUND_IMAGE, R.drawable.graphic_lightning);
            int errorTitleId = args.getInt(KEY_ERROR_TITLE_ID, R.string.error_default_title);
            int errorTextId = args.getInt(KEY_ERROR_TEXT_ID, R.string.error_default_text);
            // Retry is opt-in: with the key absent, no button is set up.
            boolean showRetryAction = args.getBoolean(KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, false);

            View.OnClickListener tryAgainOnClickListener = null;

            if (showRetryAction)
            {
                tryAgainOnClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Relaunches the current app by its uppercased key; NEW_TASK with
                        // CLEAR_TASK clears the existing task first.
                        MainActivity.launchApp(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                };
            }

            ErrorFragment.populateErrorView(fragmentView, errorBackgroundResourceId, errorTitleId, errorTextId, tryAgainOnClickListener);

            setHasOptionsMenu(args.getBoolean("showOptionsMenu", true));
        }

        return fragmentView;
    }

    public static void populateErrorView(View errorView, int errorBackgroundResourceId, int errorTitleId, int errorTextId, View.OnClickListener tryAgainOnClickListener)
    {
        ColorPalette palette = null;

        //
        // customize colors
        //

        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        // A missing theming instance or missing display options both leave palette null, which
        // skips every color step below.
        if (instance != null && instance.displayOptions != null)
        {
            palette = instance.displayOptions.getPalette("theme");
        }

        if (palette != null)
        {
            //
            // base color
            //

            errorView.setBackgroundColor(palette.getPrimaryColor());
        }

        ImageView patternView = (ImageView) errorView.findViewById(R.id.error_background_image);

        // A non-positive id or a layout without the image view leaves the image as inflated; only
        // a valid image is made visible.
        if (errorBackgroundResourceId > 0 && patternView != null)
        {
            patternView.setImageResource(errorBackgroundResourceId);
            patternView.setVisibility(View.VISIBLE);

            if (palette != null)
            {
                // The image is tinted with the primary accent, over the primary-color background
                // set above.
                ViewUtils.setColorFilter(patternView, ColorUtils.toColor(palette.primaryAccent));
            }
        }

        //
        // title
        //

        if (errorTitleId > 0)
        {
            // Strings come from the application context, so the static method works without a
            // fragment or activity.
            ViewUtils.setText(errorView, R.id.error_title, TheChurchApp.getAppContext().getResources().getString(errorTitleId), true);

            if (palette != null)
            {
                ViewUtils.setTextColor(errorView, R.id.error_title, palette.getPrimaryAccentColor());
            }
        }

        //
        // text
        //

        if (errorTextId > 0)
        {
            ViewUtils.setText(errorView, R.id.error_text, TheChurchApp.getAppContext().getResources().getString(errorTextId), true);

            if (palette != null)
            {
                ViewUtils.setTextColor(errorView, R.id.error_text, palette.getSecondaryAccentColor());
            }
        }

        //
        // button
        //

        if (tryAgainOnClickListener != null)
        {
            // Once a listener is given, the layout must contain this button.
            KitButton tryAgainButton = (KitButton) errorView.findViewById(R.id.error_button);

            tryAgainButton.setVisibility(View.VISIBLE);
            tryAgainButton.setText(TheChurchApp.getAppContext().getResources().getString(R.string.error_try_again));
            tryAgainButton.setOnClickListener(tryAgainOnClickListener);

            if (palette != null)
            {
                // Block color fills the button and the primary accent colors its label, matching
                // the title.
                ViewUtils.setButtonBackgroundColor(tryAgainButton, palette.getBlockColor());
                ViewUtils.setButtonTextColor(tryAgainButton, palette.getPrimaryAccentColor());
            }
        }
    }
}
