/*
 * Static helpers that act directly on Android views: inflating layouts, showing or hiding views
 * with an optional fade, setting plain or HTML text, tinting images, backgrounds and controls,
 * converting dp to pixels, and releasing drawables from a view tree. Many public methods are other
 * names that forward to one implementation. Visibility changes end in changeVisibility, and
 * setTint ends in setImageTint or setBackgroundTint. Colours given as strings are parsed by
 * ColorUtils.parseColor before use.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.widgets.KitButton;

/**
 * View helpers for inflating, setting text, visibility (optionally animated), tinting and dp to px conversion.
 */
public class ViewUtils {

    public static View inflate(int layoutId, ViewGroup parent, Context context) {
        // With a non-null parent, the new view is attached and the parent is returned, not the
        // inflated view. With a null parent, the new layout's root is returned unattached.
        return LayoutInflater.from(context).inflate(layoutId, parent);
    }

    /**
     * inflateView, inflateLayout and inflateInto all forward to inflate with the same attach and
     * return rules.
     */
    public static View inflateView(int layoutId, ViewGroup parent, Context context) {
        return inflate(layoutId, parent, context);
    }

    public static View inflateLayout(int layoutId, ViewGroup parent, Context context) {
        return inflate(layoutId, parent, context);
    }

    public static View inflateInto(int layoutId, ViewGroup parent, Context context) {
        return inflate(layoutId, parent, context);
    }

    /**
     * Hidden means GONE, so the view also gives up its layout space; a null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setVisibility(View view, boolean visible) {
        setVisible(view, visible);
    }

    /**
     * Unlike the two-argument overload, which switches at once, this overload fades the change
     * using the given context.
     */
    public static void setVisible(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    public static void setVisibilityAnimated(View view, boolean visible, Context context) {
        changeVisibility(view, visible ? View.VISIBLE : View.GONE, context);
    }

    public static void setAnimatedVisibility(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    public static void animateVisibility(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    public static void setVisibleAnimated(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    public static void showPanel(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    /**
     * Changes visibility with a fade, exactly as setVisibilityAnimated does; it never touches the
     * view's enabled state.
     */
    public static void setEnabled(View view, boolean visible, Context context) {
        setVisibilityAnimated(view, visible, context);
    }

    /**
     * hiddenVisibility lets callers pick INVISIBLE to keep the layout space instead of GONE. When
     * animated is true, the fade uses the view's own context.
     */
    public static void updateVisibility(View view, boolean visible, int hiddenVisibility, boolean animated) {
        if (view != null) {
            changeVisibility(view, visible ? View.VISIBLE : hiddenVisibility, animated ? view.getContext() : null);
        }
    }

    public static void setVisibilityCompat(View view, boolean visible, int hiddenVisibility, boolean animated) {
        updateVisibility(view, visible, hiddenVisibility, animated);
    }

    /**
     * Returns early when the visibility already matches, so repeated calls don't restart the fade.
     * A null animationContext means the change happens with no animation.
     */
    private static void changeVisibility(View view, int visibility, Context animationContext) {
        if (view == null || view.getVisibility() == visibility) {
            return;
        }
        if (animationContext != null) {
            // Showing uses the platform fade_in; any hidden value, GONE or INVISIBLE, uses
            // fade_out.
            int animationId = (visibility == View.VISIBLE) ? android.R.anim.fade_in : android.R.anim.fade_out;
            view.startAnimation(AnimationUtils.loadAnimation(animationContext, animationId));
        }
        view.setVisibility(visibility);
    }

    /**
     * Does nothing when no TextView with that id exists under view.
     */
    public static void setText(View view, int textViewId, String text, boolean hideIfEmpty) {
        TextView textView = view.findViewById(textViewId);
        if (textView != null) {
            setTextOrHide(textView, text, hideIfEmpty);
        }
    }

    /**
     * The text is set even when it will be hidden. With hideIfEmpty, null or "" hides the view
     * (GONE) and anything else shows it, so a view hidden earlier is shown again.
     */
    public static void setTextOrHide(TextView textView, String text, boolean hideIfEmpty) {
        textView.setText(text);
        if (hideIfEmpty) {
            setVisible(textView, text != null && !text.isEmpty());
        }
    }

    public static void setHtmlText(View view, int textViewId, String html, boolean hideIfEmpty) {
        TextView textView = view.findViewById(textViewId);
        if (textView == null) {
            return;
        }
        boolean empty = html == null || html.isEmpty();
        // Empty or null HTML clears the text without parsing. Otherwise the legacy mode separates
        // block elements with blank lines.
        textView.setText(empty ? null : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        if (hideIfEmpty) {
            setVisible(textView, !empty);
        }
    }

    public static void setTextColor(TextView textView, String color) {
        textView.setTextColor(ColorUtils.parseColor(color));
    }

    public static void setTextColor(View view, int textViewId, String color) {
        // Parses the colour and then defers to the int overload, which ignores a missing id.
        setTextColor(view, textViewId, ColorUtils.parseColor(color));
    }

    public static void setTextColor(View view, int textViewId, int color) {
        TextView textView = view.findViewById(textViewId);
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Same as setTextColor(view, id, String).
     */
    public static void setChildTextColor(View view, int textViewId, String color) {
        setTextColor(view, textViewId, color);
    }

    public static void applyTextAppearance(TextView textView, int styleId) {
        TextViewCompat.setTextAppearance(textView, styleId);
    }

    /**
     * Centres the title vertically and keeps its horizontal gravity. It then hides (GONE) each
     * empty TextView sibling in the same parent. titleId must exist and its parent must be a
     * ViewGroup; non-empty siblings and non-TextView siblings are left as they are.
     */
    public static void applyTitleOnlyStyle(View view, int titleId) {
        TextView title = view.findViewById(titleId);
        // The mask keeps the horizontal bits, including start and end: TOP|START becomes
        // CENTER_VERTICAL|START.
        title.setGravity(Gravity.CENTER_VERTICAL | (title.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK));

        ViewGroup parent = (ViewGroup) title.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != title && child instanceof TextView && TextUtils.isEmpty(((TextView) child).getText())) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as applyTitleOnlyStyle.
     */
    public static void centerView(View view, int titleId) {
        applyTitleOnlyStyle(view, titleId);
    }

    public static void setTint(View view, String color) {
        setTint(view, ColorUtils.parseColor(color));
    }

    /**
     * An ImageView tints its image. Any other non-null view tints its background, and null is
     * ignored.
     */
    public static void setTint(View view, int color) {
        if (view instanceof ImageView) {
            setImageTint((ImageView) view, color);
        } else if (view != null) {
            setBackgroundTint(view, color);
        }
    }

    public static void setTintColor(View view, int color) {
        setTint(view, color);
    }

    public static void setImageTint(ImageView imageView, int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    public static void setBackgroundTint(View view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    /**
     * Applies the colour as a colour filter in the default SRC_ATOP mode, separately from any tint
     * list.
     */
    public static void setColorFilter(ImageView imageView, int color) {
        imageView.setColorFilter(color);
    }

    public static void setButtonTint(CheckBox checkBox, ColorStateList tint) {
        CompoundButtonCompat.setButtonTintList(checkBox, tint);
    }

    /**
     * The view must be a ProgressBar; only its indeterminate drawable is tinted.
     */
    public static void tintSpinner(View spinner, String color) {
        ((ProgressBar) spinner).setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.parseColor(color)));
    }

    /**
     * One colour is used for both the progress track and the thumb.
     */
    public static void setSeekBarColor(SeekBar seekBar, int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        seekBar.setProgressTintList(tint);
        seekBar.setThumbTintList(tint);
    }

    /**
     * A MaterialButton gets a 1 dp stroke through its own API. Another button gets one only if its
     * background is a GradientDrawable, which is mutated first so a drawable shared from resources
     * is not changed for other views. Any other background is left unchanged.
     */
    public static void setOutlineColor(Button button, String color) {
        int outlineColor = ColorUtils.parseColor(color);
        if (button instanceof MaterialButton) {
            MaterialButton materialButton = (MaterialButton) button;
            materialButton.setStrokeColor(ColorStateList.valueOf(outlineColor));
            materialButton.setStrokeWidth(dpToPx(1));
        } else {
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setStroke(dpToPx(1), outlineColor);
            }
        }
    }

    public static void applyTextColor(Button button, String color) {
        button.setTextColor(ColorUtils.parseColor(color));
    }

    public static void applyBackgroundColor(Button button, String color) {
        setBackgroundTint(button, ColorUtils.parseColor(color));
    }

    /**
     * The ripple has no content and no mask, uses the colour at 20% alpha, and replaces the
     * button's previous background.
     */
    public static void applyForegroundColor(Button button, int color) {
        // the button is an invisible click target over the title: its pressed highlight takes the colour
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ColorUtils.withAlpha(color, 0.2f)), null, null));
    }

    public static void applyClickable(Button button, boolean clickable) {
        button.setEnabled(clickable);
    }

    /**
     * Expects the KitButton to contain a TextView with id kit_button_text, and colours only that
     * label.
     */
    public static void setButtonTextColor(KitButton button, int color) {
        TextView text = button.findViewById(R.id.kit_button_text);
        text.setTextColor(color);
    }

    public static void setButtonBackgroundColor(KitButton button, int color) {
        button.setBackgroundColor(color);
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setViewAlpha(View view, float alpha) {
        setAlpha(view, alpha);
    }

    /**
     * Rounds to the nearest pixel: 1 dp at density 2.625 is 2.625 and gives 3 px. It uses the
     * app-wide display metrics, not a view's context.
     */
    public static int dpToPx(double dp) {
        return (int) Math.round(dp * DeviceUtils.getDisplayMetrics().density);
    }

    /**
     * Reads the raw resource value and unpacks it with complexToFloat, so no unit conversion is
     * applied: a 16dp dimension gives 16, not pixels.
     */
    public static float getDimension(Context context, int dimenId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(dimenId, value, true);
        return TypedValue.complexToFloat(value.data);
    }

    /**
     * The margin is a fraction of the shorter screen side: 0.05 on a 1080x2400 screen gives
     * (int)(1080 * 0.05) = 54 px on the left and right. It applies only when the root already has
     * margin layout params, and setLayoutParams is called again so layout picks up the change.
     */
    public static void applyMarginPercent(ViewDataBinding binding, int percentDimenId) {
        View root = binding.getRoot();
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        float percent = ResourcesCompat.getFloat(root.getResources(), percentDimenId);
        int margin = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * percent);
        if (root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            root.setLayoutParams(params);
        }
    }

    public static void styleTabLayout(TabLayout tabLayout, boolean scrollable) {
        tabLayout.setTabMode(scrollable ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
    }

    /**
     * Walks the whole tree depth first. It detaches each background's callback and clears
     * ImageView drawables so they stop referring to the views; the views themselves stay in place.
     */
    public static void recycleView(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleView(group.getChildAt(i));
            }
        }
    }
}
