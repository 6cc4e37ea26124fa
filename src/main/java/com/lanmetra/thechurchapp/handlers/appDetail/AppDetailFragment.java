/*
 * Shows the detail screen for one app described by an AppDetailHandler: title, artwork,
 * description, alternative texts, a list of extra fields and a start button that launches the app.
 * initializeContent fills each view from the handler's app data and the theme palette, then calls
 * showContent. onCreateView colours the background and the field card and keeps the ListView,
 * which the adapter and height-fitting steps rely on later. When extra fields exist they replace
 * the description, and the list is stretched to its full content height.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Field;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BetterImageView;

import java.util.List;

public class AppDetailFragment extends HandlerFragment {

    private static final String TAG = "AppDetailFragment";

    private static final double CORNER_RADIUS = 15;

    private static final boolean SCALE_IMAGE = true;
    private static final boolean CACHE_IMAGE = true;

    /**
     * Set only by the handler-taking constructor; the no-argument constructor leaves it null, yet
     * every content step reads through it.
     */
    private AppDetailHandler appDetail = null;
    private ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();

    /**
     * Assigned in onCreateView from the android.R.id.list view and null until then.
     */
    protected ListView listView;

    public AppDetailFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public AppDetailFragment(AppDetailHandler appDetail) {
        super(appDetail);
        this.appDetail = appDetail;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.app_detail;
    }

    @Override
    protected void updateLoadingView(DisplayOptions displayOptions) {
        // Always use the display options of the instance used for theming.
        super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
    }

    /**
     * Other fields are handled after the description text is set, because a non-empty field list
     * hides that description; showContent runs last, once the views are filled.
     */
    @Override
    public void initializeContent() {
        this.setAppTitle();
        this.setupPreRenderedImage();

        this.downloadImage();
        this.setStartButton();

        this.setDescriptionText();
        this.setAlternativeText();
        this.setOtherFields();

        this.showContent();
    }

    private void setAppTitle() {
        TextView appTItle = (TextView) findViewById(R.id.app_detail_title);
        appTItle.setText(appDetail.app.title);
        ViewUtils.setTextColor(appTItle, ApplicationInstance.getThemePalette().primaryAccent);
    }

    private void setupPreRenderedImage() {
        Log.d(TAG, "App Detail Icon Pre-rendered: " + Boolean.toString(appDetail.iconPreRendered));

        // A pre-rendered icon gets neither the shadow nor the shine overlay, so both are removed
        // from layout with GONE.
        if (appDetail.iconPreRendered) {
            ImageView imageViewShadow = (ImageView) findViewById(R.id.app_detail_artwork_shadow);
            ImageView imageViewShine = (ImageView) findViewById(R.id.app_detail_artwork_shine);

            imageViewShadow.setVisibility(View.GONE);
            imageViewShine.setVisibility(View.GONE);
        }
    }

    private void downloadImage() {
        BetterImageView appImage = (BetterImageView) findViewById(R.id.app_detail_artwork);
        appImage.setCornerRadius(CORNER_RADIUS);

        // Loads from the app's image URL into the rounded view, with caching and scaling both
        // switched on by the constants above.
        ImageLoader.loadImage(appImage, appDetail.app.imageUrl, CACHE_IMAGE, SCALE_IMAGE);
    }

    private void setStartButton() {
        Button startButton = (Button) findViewById(R.id.app_detail_start);

        // The click passes the app key and the host activity to MainActivity.launchApp through
        // launchNetworkApp, with 0 as the last argument.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNetworkApp();
            }
        });
    }

    private void launchNetworkApp() {
        MainActivity.launchApp(appDetail.app.appKey, getActivity(), 0);
    }

    private void setDescriptionText() {
        TextView appDescription = (TextView) findViewById(R.id.app_detail_description);
        appDescription.setText(appDetail.app.description);

        ViewUtils.setTextColor(appDescription, ApplicationInstance.getThemePalette().secondaryAccent);

    }

    private void setAlternativeText() {
        TextView appAlt1 = (TextView) findViewById(R.id.app_detail_alt1);
        TextView appAlt2 = (TextView) findViewById(R.id.app_detail_alt2);

        appAlt1.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));
        appAlt2.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));

        // Populate AlternateTexts array
        if (appDetail.app.alternateTexts.size() == 1) {
            // With exactly one text it goes in the second view and the first is blanked, e.g.
            // ["Weekly"] shows "" then "Weekly"; an empty list sets neither text.
            appAlt1.setText("");
            appAlt2.setText(appDetail.app.alternateTexts.get(0));
        } else if (appDetail.app.alternateTexts.size() >= 2) {
            // Two or more texts fill both views in order; entries after index 1 are not shown.
            appAlt1.setText(appDetail.app.alternateTexts.get(0));
            appAlt2.setText(appDetail.app.alternateTexts.get(1));
        }
    }



    private void setOtherFields() {
        // Without other fields hide the list, otherwise show the list in place of the description
        if (appDetail.app.otherFields == null || appDetail.app.otherFields.size() == 0) {
            this.hideOtherFields();
        } else {
            this.hideDescription();
            // The adapter must be in place first, since the resize step measures rows through the
            // list's adapter and returns early without one.
            this.setListAdapter(new OtherFieldsAdapter(getActivity(), appDetail.app.otherFields));
            setListViewHeightBasedOnChildren(this.getListView());
        }
    }

    private void hideOtherFields() {
        ListView otherFieldsListView = this.getListView();
        otherFieldsListView.setVisibility(View.GONE);
    }

    private void hideDescription() {
        TextView appDescription = (TextView) findViewById(R.id.app_detail_description);
        appDescription.setVisibility(View.GONE);
    }

    private void setCorrectTitle() {
        if (appDetail.title == null || appDetail.title.equals("")) {
            this.getActivity().setTitle("Info");
        } else {
            this.getActivity().setTitle(appDetail.title);
        }
    }

    /**** ListView Related ****/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class supplies the root view; both lookups below search inside it, so its
        // layout must hold android.R.id.list and the otherfields card.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));

        // Find our listView
        this.listView = (ListView) view.findViewById(android.R.id.list);

        //Color otherFields card view
        CardView cardView = (CardView) view.findViewById(R.id.otherfields_cardview);
        cardView.setCardBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));

        return view;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Does nothing when called before onCreateView has set listView.
     */
    public void setListAdapter(ListAdapter adapter) {
        if (listView != null)
            listView.setAdapter(adapter);
    }

    /**
     * Resizes the list view's height to fit all of its items
     *
     * @param listView - the listviewElement to resize
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        // Rows are measured at most as wide as the list's current measured width; a height spec of
        // 0 is MeasureSpec UNSPECIFIED, letting each row take its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView asks the adapter for a row per position without handing it a
            // recycled view.
            view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        int cardViewMargin = 3;
        // Row heights plus a 3-pixel card margin plus one divider between each pair of rows: three
        // 40 px rows with a 2 px divider give 120 + 3 + 2 × 2 = 127.
        params.height = totalHeight + cardViewMargin + listView.getDividerHeight() * (listAdapter.getCount() - 1);

        listView.setLayoutParams(params);
        // requestLayout makes the new height apply on the next layout pass.
        listView.requestLayout();
    }

}
