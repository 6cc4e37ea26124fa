/*
 * Hosts one map provider view, Google or Amazon, chosen at construction, and forwards pins, camera
 * moves, selection and lifecycle calls to it. When no provider applies, provider stays null, every
 * forwarding call does nothing, and getVisibility reports GONE. setLocationPins also records the
 * pins' padded bounding box for zoomToBounds. keepPinInBounds pans the map so a pin stays inside
 * one of the given screen rectangles, with margins derived from the pin size. The container can
 * also clip itself to rounded corners and size one dimension from the other by a ratio.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.cache.LocalCache;

import androidx.core.content.ContextCompat;

import java.util.List;

public class MapContainer extends FrameLayout {

    /**
     * Receives the index of a tapped pin, or -1 when a tap clears the selection (as AmazonMapView
     * reports it).
     */
    public interface SelectionListener {
        void onPinSelected(int index);
    }

    /**
     * Contract each provider view implements; zoom values use the Google scale, which providers
     * convert as needed.
     */
    public interface MapProviderView {
        boolean isReady();
        void setCenter(double latitude, double longitude, float zoom);
        CameraPosition getRetainedMapViewOptions();
        void setLocationPins(List<Location> locations);
        void selectPin(int index);
        Point getPinPoint(int index);
        void zoomToBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude);
        void panBy(int xDiff, int yDiff);
        void onResume();
        void setOnSelectionChangedListener(SelectionListener listener);

    }

    protected MapProviderView provider = null;

    /**
     * These start inverted so the first location replaces each value. An empty list leaves them
     * inverted; after padding, minLatitude 79.995 sits above maxLatitude -79.995.
     */
    protected double minLatitude = 80;
    protected double minLongitude = 180;
    protected double maxLatitude = -80;
    protected double maxLongitude = -180;

    /**
     * Pixel margins kept between a pin and a rectangle edge in keepPinInBounds, set from the pin
     * drawable's intrinsic size.
     */
    protected int pinBottomInset = 0;
    protected int pinSideInset = 0;
    protected int pinTopInset = 0;

    /**
     * At most one ratio is positive, because each setter zeroes the other.
     */
    protected float heightRatio = 0.f;
    protected float widthRatio = 0.f;

    public MapContainer(Context context, CameraPosition options) {
        super(context);
        createProvider(options);
    }

    private void createProvider(CameraPosition options) {
        // options must not be null. A missing pin is replaced here by the default pin, written
        // into the caller's options so the provider built below receives it.
        if (options.pinDrawable == null) {
            options.pinDrawable = createDefaultPin();
        }

        if (options.pinDrawable != null) {
            // Example: a 30 by 40 pin gives a bottom inset of 20, a top inset of 60 and a side
            // inset of 60.
            pinBottomInset = (int)(options.pinDrawable.getIntrinsicHeight() * 0.5);
            pinTopInset = (int)(options.pinDrawable.getIntrinsicHeight() * 1.5);
            pinSideInset = options.pinDrawable.getIntrinsicWidth() * 2;
        }

        LocationHelper.MapProvider mapProvider = getValidMapProvider();

        if (mapProvider == LocationHelper.MapProvider.GOOGLE) {
            provider = new GoogleMapView(getContext(), options);
        } else if (mapProvider == LocationHelper.MapProvider.AMAZON) {
            provider = new AmazonMapView(getContext(), options);
        }

        // The provider view starts with the container's current enabled and clickable state; later
        // changes reach it through setEnabled and setClickable.
        if (provider != null) {
            final View providerView = (View) provider;
            providerView.setEnabled(this.isEnabled());
            providerView.setClickable(this.isClickable());
            addView(providerView);
        }
    }

    private LocationHelper.MapProvider getValidMapProvider() {
        LocationHelper.MapProvider mapProvider = LocationHelper.getMapProvider();

        // Amazon is used only inside a HandlerActivity; otherwise NONE means no provider is
        // created.
        if (mapProvider == LocationHelper.MapProvider.AMAZON && !(getContext() instanceof HandlerActivity))
            mapProvider = LocationHelper.MapProvider.NONE;

        return mapProvider;
    }

    private void setupMapBounds(List<Location> locations) {
        // A null list keeps the previous bounds. Each side is padded by 0.005 degrees so edge pins
        // are not at the map border.
        if (locations != null) {
            minLatitude = 80;
            minLongitude = 180;
            maxLatitude = -80;
            maxLongitude = -180;
            for (Location location : locations) {
                minLatitude = Math.min(minLatitude, location.getLatitude());
                maxLatitude = Math.max(maxLatitude, location.getLatitude());
                minLongitude = Math.min(minLongitude, location.getLongitude());
                maxLongitude = Math.max(maxLongitude, location.getLongitude());
            }
            minLatitude -= 0.005;
            maxLatitude += 0.005;
            minLongitude -= 0.005;
            maxLongitude += 0.005;
        }
    }

    /**
     * Builds a two-state pin, a focused image and a default one, each a pin bitmap with a cached
     * logo drawn into it. Returns null only when the logo is missing and at least one of the two
     * pin bitmaps is also missing.
     */
    public Drawable createDefaultPin() {

        Resources res = TheChurchApp.getAppContext().getResources();

        StateListDrawable selector = new StateListDrawable();

        Drawable pinDrawable = ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.icon_map_pin);
        Drawable focusedDrawable = ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.icon_map_pin_selected);

        // Size the foreground bitmap proportionate to the size of the pin.
        final int width = pinDrawable.getIntrinsicWidth();
        final int height = pinDrawable.getIntrinsicHeight();
        // The logo is scaled to 0.6154 of the pin size, so a 52 by 78 pin gets a 32 by 48 logo.
        Bitmap foreground = BitmapUtils.Companion.scaleBitmap(LocalCache.getCachedBitmap("logo_loader", (int)(width * 0.6154f)), (int)(width * 0.6154f), (int)(height * 0.6154f), true);
        Bitmap background = BitmapUtils.Companion.drawableToBitmap(pinDrawable, -1, -1,false);
        Bitmap focused = BitmapUtils.Companion.drawableToBitmap(focusedDrawable, -1, -1, false);
        if (foreground == null && (background == null || focused == null)) {
            return null;
        }

        // Draw the foreground bitmap onto the pin bitmap, in the position that the pin's graphic puts it.
        if (foreground != null) {
            final int fWidth = foreground.getWidth();
            final int fHeight = foreground.getHeight();
            final int fLeft = (width - fWidth) / 2;
            // The logo is centered horizontally, and its top offset is the smaller of about a
            // fifth of the pin height and the side margin. For a 52 by 78 pin that is min(14, 10)
            // = 10.
            final int fTop = Math.min((int)(height * 0.38459998f * 0.5), fLeft);
            final Rect dest = new Rect(fLeft, fTop, fLeft + fWidth, fTop + fHeight);
            background = BitmapUtils.Companion.overlayBitmap(background, foreground, dest, 0x90ffffff);
            focused = BitmapUtils.Companion.overlayBitmap(focused, foreground, dest, 0xffffffff);
        }

        Drawable nonFocusedDrawable = new BitmapDrawable(res, background);
        Drawable finalDrawable = new BitmapDrawable(res, focused);

        // StateListDrawable uses the first matching entry, so the focused entry comes first and
        // the wildcard, which matches any state, comes last.
        int[] focusedState = {android.R.attr.state_focused};
        selector.addState(focusedState, finalDrawable);
        int[] emptyState = StateSet.WILD_CARD;
        selector.addState(emptyState, nonFocusedDrawable);
        return selector;
    }

    /**
     * For each rectangle, computes how far the pin must move to sit inside it after the insets:
     * positive when left of or above, negative when right of or below, zero when inside. The
     * rectangle needing the smallest total move wins, and the map pans by the negated amounts.
     * Example: a bound from 0 to 400 with side inset 60 and pin x 30 gives min(30, 310) = 30; pin
     * x 380 gives min(0, -40) = -40.
     */
    public void keepPinInBounds(int index, List<Rect> bounds) {
        if (provider != null && bounds != null) {
            Point pin = provider.getPinPoint(index);
            if (pin != null) {
                int bestOverageX = 0;
                int bestOverageY = 0;
                int bestDistance = Integer.MAX_VALUE;
                for (Rect bound : bounds) {
                    int overageX = Math.min(Math.max(0, bound.left + pinSideInset - pin.x),
                            bound.right - pinSideInset - pin.x);
                    int overageY = Math.min(Math.max(0, bound.top + pinTopInset - pin.y),
                            bound.bottom - pinBottomInset - pin.y);
                    int distance = Math.abs(overageX) + Math.abs(overageY);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestOverageX = overageX;
                        bestOverageY = overageY;
                    }
                    Log.d("TCAMapView", "pX=" + pin.x + " pY=" + pin.y + " rect=" + bound.toString() + " overageX=" + overageX + " overageY=" + overageY);
                }
                // No pan happens when the pin already fits, or when the list is empty.
                if (bestOverageX != 0 || bestOverageY != 0) {
                    provider.panBy(-bestOverageX, -bestOverageY);
                }
            }
        }
    }

    public boolean isMapReady() {
        return provider != null && provider.isReady();
    }

    public void moveCamera(double latitude, double longitude, float zoom) {
        if (provider != null) {
            provider.setCenter(latitude, longitude, zoom);
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        // Google-only lifecycle calls check the configured provider; the cast relies on
        // createProvider having built a GoogleMapView under that same setting.
        if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE && provider != null) {
            GoogleMapView googleMapView = (GoogleMapView)provider;
            googleMapView.onCreate(savedInstanceState);
        }
    }

    public void onDestroy() {

        if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE && provider != null) {
            GoogleMapView googleMapView = (GoogleMapView)provider;
            googleMapView.onDestroy();
        }

    }

    public CameraPosition getRetainedMapViewOptions() {
        if (provider != null) {
            return provider.getRetainedMapViewOptions();
        }
        return null;
    }

    @Override
    public int getVisibility() {
        // Reports GONE whenever no provider exists, whatever visibility was set.
        int visibility = GONE;
        if (provider != null) {
            visibility = super.getVisibility();
        }

        return visibility;
    }

    public void onLowMemory() {
        if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE && provider != null) {
            GoogleMapView googleMapView = (GoogleMapView)provider;
            googleMapView.onLowMemory();
        }
    }

    public void onPause() {
        if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE && provider != null) {
            GoogleMapView googleMapView = (GoogleMapView)provider;
            googleMapView.onPause();
        }
    }

    /**
     * Unlike the Google-only calls, resume reaches either provider.
     */
    public void onResume() {
        if (provider != null) {
            provider.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (LocationHelper.getMapProvider() == LocationHelper.MapProvider.GOOGLE && provider != null) {
            GoogleMapView googleMapView = (GoogleMapView)provider;
            googleMapView.onSaveInstanceState(outState);
        }
    }

    public void selectPin(int index) {
        if (provider != null) {
            provider.selectPin(index);
        }
    }

    public void zoomToBounds() {
        if (provider != null) {
            provider.zoomToBounds(minLatitude, minLongitude, maxLatitude, maxLongitude);
        }
    }

    private float cornerRadius;
    @Override
    protected void onDraw(Canvas canvas) {
        // Clips the canvas to a rounded rectangle of the container's size. If clipping throws, the
        // error is printed and drawing continues unclipped.
        try {
            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(path);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive heightRatio fixes the height from the width: width 300 at ratio 0.5 forces an
        // exact height of 150. Otherwise, a positive widthRatio fixes the width from the height.
        if (heightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * heightRatio), MeasureSpec.EXACTLY);
        } else if (widthRatio > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * widthRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        if (provider != null) {
            View providerView = (View)provider;
            providerView.setClickable(clickable);
        }
    }

    public void setCornerRadius(float radius) {
        // onDraw, and so the clipping, runs only for a positive radius.
        setWillNotDraw(radius <= 0);
        cornerRadius = radius;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (provider != null) {
            View providerView = (View)provider;
            providerView.setEnabled(enabled);
        }
    }

    public void setHeightRatio(float heightRatio) {
        // Negative ratios clamp to 0, which turns ratio sizing off.
        this.heightRatio = Math.max(heightRatio, 0.f);
        this.widthRatio = 0.f;
    }

    public void setLocationPins(List<Location> locations) {
        setupMapBounds(locations);
        if (provider != null) {
            provider.setLocationPins(locations);
        }
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        if (provider != null) {
            provider.setOnSelectionChangedListener(listener);
        }
    }

    public void setWidthRatio(float widthRatio) {
        this.heightRatio = 0.f;
        this.widthRatio = Math.max(widthRatio, 0.f);
    }
}
