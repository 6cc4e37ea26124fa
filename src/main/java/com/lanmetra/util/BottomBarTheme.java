/*
 * Themes the activity's toolbar or bottom tab bar, plus optional menus and the action mode bar,
 * from explicit colours or a colour palette. Callers chain setters on the builder, many of them
 * aliases, and nothing changes on screen until apply or one of its alias names is called. apply
 * resolves a palette, derives background, text and icon colours, and passes them to applyTopBar or
 * applyBottomBar by gravity; both share applyBackground and applyPosition. Each apply reads the
 * builder's current fields, so a builder can be changed and applied again.
 */
package com.lanmetra.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.widgets.FadingTextView;

/**
 * Theming of the top toolbar and the bottom tab bar from colour palettes.
 */
public final class BottomBarTheme {

    /**
     * Not instantiable; only the nested builder is used.
     */
    private BottomBarTheme() {
    }

    /**
     * Fluent builder that themes a bar (by gravity: top toolbar or bottom tab bar) and, if given, a menu.
     */
    public static class BottomBarThemeBuilder {
        /**
         * Source for finding the toolbar, title, tab bar and action mode bar; with no activity,
         * apply does nothing.
         */
        private final Activity activity;

        /**
         * Palette key used when no explicit palette key is set.
         */
        private String tag;
        /**
         * Chooses the bar apply themes; the default NO_GRAVITY themes neither bar, leaving only
         * the menu and action mode steps.
         */
        private int gravity = Gravity.NO_GRAVITY;
        /**
         * Replaces the bar found by resource id, for whichever gravity is chosen.
         */
        private View targetView;
        private Menu menu;
        private ActionMode actionMode;

        /**
         * Null colour fields mean take the value from the palette or from the foreground colour,
         * as resolved in apply.
         */
        private Integer backgroundColor;
        private Integer foregroundColor;
        private Integer textColor;
        private Integer iconColor;
        private ColorPalette palette;
        private String paletteKey;

        private Drawable drawable;
        private Drawable icon;
        /**
         * These flags tell an explicit null icon or title, which clears it, apart from one never
         * set, which leaves the toolbar alone.
         */
        private boolean iconSet = false;
        private CharSequence title;
        private boolean titleSet = false;
        /**
         * Null leaves the bar's translation unchanged.
         */
        private Integer position;
        private boolean animated = false;

        public BottomBarThemeBuilder(Activity activity) {
            this.activity = activity;
        }

        //region Bar selection
        public BottomBarThemeBuilder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public BottomBarThemeBuilder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public BottomBarThemeBuilder setGravity(int gravity) {
            return withGravity(gravity);
        }

        public BottomBarThemeBuilder setStyle(int style) {
            return withGravity(style);
        }

        public BottomBarThemeBuilder withTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public BottomBarThemeBuilder setTargetView(View targetView) {
            return withTargetView(targetView);
        }

        public BottomBarThemeBuilder setBarView(BottomNavigationView barView) {
            return withTargetView(barView);
        }

        public BottomBarThemeBuilder withMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        public BottomBarThemeBuilder setMenu(Menu menu) {
            return withMenu(menu);
        }

        public BottomBarThemeBuilder withActionMode(ActionMode actionMode) {
            this.actionMode = actionMode;
            return this;
        }
        //endregion

        //region Colours
        public BottomBarThemeBuilder setBackgroundColor(Integer color) {
            this.backgroundColor = color;
            return this;
        }

        public BottomBarThemeBuilder withBackgroundColor(Integer color) {
            return setBackgroundColor(color);
        }

        public BottomBarThemeBuilder backgroundColor(Integer color) {
            return setBackgroundColor(color);
        }

        public BottomBarThemeBuilder setBackground(Integer color) {
            return setBackgroundColor(color);
        }

        /**
         * Colour of both the text and the icons.
         */
        public BottomBarThemeBuilder setForegroundColor(Integer color) {
            this.foregroundColor = color;
            return this;
        }

        public BottomBarThemeBuilder withForegroundColor(Integer color) {
            return setForegroundColor(color);
        }

        public BottomBarThemeBuilder accentColor(Integer color) {
            return setForegroundColor(color);
        }

        public BottomBarThemeBuilder setForeground(Integer color) {
            return setForegroundColor(color);
        }

        public BottomBarThemeBuilder setTextColor(Integer color) {
            this.textColor = color;
            return this;
        }

        public BottomBarThemeBuilder setIconColor(Integer color) {
            this.iconColor = color;
            return this;
        }

        public BottomBarThemeBuilder setTintColor(Integer color) {
            return setIconColor(color);
        }

        public BottomBarThemeBuilder setPalette(ColorPalette palette) {
            this.palette = palette;
            return this;
        }

        public BottomBarThemeBuilder palette(ColorPalette palette) {
            return setPalette(palette);
        }

        public BottomBarThemeBuilder setPaletteKey(String paletteKey) {
            this.paletteKey = paletteKey;
            return this;
        }

        public BottomBarThemeBuilder withPalette(String paletteKey) {
            return setPaletteKey(paletteKey);
        }

        public BottomBarThemeBuilder themeKey(String paletteKey) {
            return setPaletteKey(paletteKey);
        }
        //endregion

        //region Content
        public BottomBarThemeBuilder setDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public BottomBarThemeBuilder setIcon(Drawable icon) {
            this.icon = icon;
            this.iconSet = true;
            return this;
        }

        public BottomBarThemeBuilder setTitle(CharSequence title) {
            this.title = title;
            this.titleSet = true;
            return this;
        }

        /**
         * Vertical offset of the bar in pixels; 0 puts it in its laid out place.
         */
        public BottomBarThemeBuilder setPosition(int position) {
            this.position = position;
            return this;
        }

        /**
         * Whether the background colour change is animated.
         */
        public BottomBarThemeBuilder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }
        //endregion

        //region Applying
        public void apply() {
            if (activity == null) {
                return;
            }

            // Explicit colours beat the palette, and text and icon colours fall back to the
            // resolved foreground; with only a palette, the background is its primary colour and
            // text and icons share its primary accent.
            final ColorPalette resolvedPalette = resolvePalette();
            final Integer background = backgroundColor != null ? backgroundColor : (resolvedPalette != null ? resolvedPalette.getPrimaryColor() : null);
            final Integer foreground = foregroundColor != null ? foregroundColor : (resolvedPalette != null ? resolvedPalette.getPrimaryAccentColor() : null);
            final Integer text = textColor != null ? textColor : foreground;
            final Integer tint = iconColor != null ? iconColor : foreground;

            // Exact comparison, so combined flags such as TOP | START match neither branch.
            if (gravity == Gravity.TOP) {
                applyTopBar(background, text, tint);
            } else if (gravity == Gravity.BOTTOM) {
                applyBottomBar(resolvedPalette, background, foreground);
            }

            // Tints a menu given to the builder whatever the gravity, and skips it when no icon
            // colour was resolved.
            if (menu != null && tint != null) {
                tintMenu(menu, tint);
            }

            // An action mode only causes the action mode bar view, found by its AppCompat id, to
            // be recoloured; the ActionMode object itself is not used.
            if (actionMode != null && background != null) {
                View actionModeBar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
                if (actionModeBar != null) {
                    actionModeBar.setBackgroundColor(background);
                }
            }
        }

        public void applyTheme() {
            apply();
        }

        public void commit() {
            apply();
        }

        public void show() {
            apply();
        }

        /**
         * An explicit palette wins; otherwise the palette key, or failing that the tag, is looked
         * up in the theming instance's display options. No key or no instance yields null, leaving
         * only explicit colours.
         */
        private ColorPalette resolvePalette() {
            if (palette != null) {
                return palette;
            }

            final String key = paletteKey != null ? paletteKey : tag;
            final ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
            if (key == null || instance == null) {
                return null;
            }

            return instance.displayOptions.getPalette(key);
        }

        private void applyTopBar(Integer background, Integer text, Integer tint) {
            final View bar = targetView != null ? targetView : activity.findViewById(R.id.main_toolbar);
            if (bar == null) {
                return;
            }

            applyBackground(bar, background);
            applyPosition(bar);

            // When the target is not itself a Toolbar, title colour and icon tints still go to the
            // main toolbar found by id, so they may land on a different view than the background.
            final Toolbar toolbar = bar instanceof Toolbar ? (Toolbar) bar : (Toolbar) activity.findViewById(R.id.main_toolbar);
            // The title view is looked up in the activity regardless of targetView.
            final FadingTextView titleView = (FadingTextView) activity.findViewById(R.id.actionbar_title);

            if (titleSet && titleView != null) {
                // setTitle(null) clears the title text, since titleSet is true even for null.
                titleView.setText(title != null ? title.toString() : null);
            }

            if (text != null) {
                if (toolbar != null) {
                    toolbar.setTitleTextColor(text);
                }
                if (titleView != null) {
                    titleView.setForegroundColor(text);
                }
            }

            if (toolbar != null) {
                if (iconSet) {
                    // An explicit null icon removes the logo.
                    toolbar.setLogo(icon);
                }

                if (tint != null) {
                    // Navigation and overflow icons are mutated before tinting so the tint does
                    // not spill into other users of the same drawables.
                    tintDrawable(toolbar.getNavigationIcon(), tint);
                    tintDrawable(toolbar.getOverflowIcon(), tint);
                    tintMenu(toolbar.getMenu(), tint);
                }
            }
        }

        private void applyBottomBar(ColorPalette resolvedPalette, Integer background, Integer foreground) {
            final View bar = targetView != null ? targetView : activity.findViewById(R.id.bottom_tabbar);
            if (bar == null) {
                return;
            }

            applyBackground(bar, background);
            applyPosition(bar);

            if (bar instanceof BottomNavigationView && foreground != null) {
                // Unchecked tabs use the palette's secondary accent only when that field is set;
                // otherwise both states get the foreground colour.
                final int unselected = resolvedPalette != null && resolvedPalette.secondaryAccent != null ? resolvedPalette.getSecondaryAccentColor() : foreground;
                // A state list takes the first matching entry, so checked items match the first
                // row and every other state falls through to the empty set.
                final ColorStateList itemColors = new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                        new int[]{foreground, unselected});

                ((BottomNavigationView) bar).setItemIconTintList(itemColors);
                ((BottomNavigationView) bar).setItemTextColor(itemColors);
            }
        }

        private void applyBackground(final View bar, Integer background) {
            // A drawable replaces the colour background outright, ignoring animation and the
            // resolved colour.
            if (drawable != null) {
                bar.setBackground(drawable);
                return;
            }

            if (background == null) {
                return;
            }

            final Drawable current = bar.getBackground();
            // Animates only from a plain ColorDrawable of a different colour, since the start
            // value comes from it; any other background is set at once.
            if (animated && current instanceof ColorDrawable && ((ColorDrawable) current).getColor() != background) {
                // ofArgb interpolates each channel, so the colour passes through blends of the two
                // ends instead of jumping.
                ValueAnimator animator = ValueAnimator.ofArgb(((ColorDrawable) current).getColor(), background);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bar.setBackgroundColor((Integer) animation.getAnimatedValue());
                    }
                });
                animator.start();
            } else {
                bar.setBackgroundColor(background);
            }
        }

        private void applyPosition(View bar) {
            if (position != null) {
                bar.setTranslationY(position);
            }
        }

        /**
         * Each icon is mutated and wrapped before tinting so the colour stays on this item and
         * works through DrawableCompat, then set back so the item uses the wrapped copy; items
         * without icons are skipped.
         */
        private static void tintMenu(Menu menu, int color) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getIcon() != null) {
                    Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }

        /**
         * Null drawables are skipped, since a toolbar may have no navigation or overflow icon.
         */
        private static void tintDrawable(Drawable drawable, int color) {
            if (drawable != null) {
                DrawableCompat.setTint(drawable.mutate(), color);
            }
        }
        //endregion
    }
}
