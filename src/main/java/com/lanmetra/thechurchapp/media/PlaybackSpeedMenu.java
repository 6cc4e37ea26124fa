/*
 * Bottom sheet listing fixed playback speeds as single-choice rows. Showing it checks the row
 * equal to the player's current speed, and tapping a row sets that speed and closes the sheet.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.widgets.PlayerBottomSheetDialog;

import java.util.ArrayList;

/**
 * Bottom sheet for picking the playback speed.
 */
public class PlaybackSpeedMenu extends PlayerBottomSheetDialog implements AdapterView.OnItemClickListener {

    /**
     * List positions index this array, so the titles built from it stay in the same order.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};

    private ListView listView;

    public PlaybackSpeedMenu(Context context) {
        super(context);
        setContentView(R.layout.bottom_sheet);

        ArrayList<String> titles = new ArrayList<>();
        for (float speed : SPEEDS) {
            titles.add(DateFormatter.formatSpeed(speed));
        }
        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void show() {
        float currentSpeed = MediaPlaybackManager.getInstance().getPlaybackSpeed();
        for (int i = 0; i < SPEEDS.length; i++) {
            // Exact float comparison: a current speed not in the list, such as 1.1, leaves no row
            // checked, while speeds set through this menu match their row.
            listView.setItemChecked(i, SPEEDS[i] == currentSpeed);
        }
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaPlaybackManager.getInstance().setPlaybackSpeed(SPEEDS[position]);
        dismiss();
    }

    /**
     * Detaches the click listener so that later taps can't change the speed, then closes the
     * sheet.
     */
    public void release() {
        listView.setOnItemClickListener(null);
        dismiss();
    }
}
