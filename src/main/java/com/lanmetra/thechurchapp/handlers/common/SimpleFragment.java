/*
 * Fragment that inflates whichever layout id its arguments carry, as packed by createBundle, and
 * otherwise inflates the empty default layout.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.resources.R;

public class SimpleFragment extends Fragment {

    public static final String KEY_LAYOUT_ID = "layoutId";
    private static final int DEFAULT_LAYOUT_ID = R.layout.empty;

    public static Bundle createBundle(int layoutId) {
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutId);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both absent arguments and an absent key fall back to the default layout.
        int layoutId = args != null ? args.getInt(KEY_LAYOUT_ID, DEFAULT_LAYOUT_ID) : DEFAULT_LAYOUT_ID;

        // A null root leaves the view unattached and ignores the container's layout params for the
        // root element.
        View inflatedView = inflater.inflate(layoutId, null);

        return inflatedView;
    }
}
