package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app detail screen: an appdetail link shows the app's title, texts and other-field rows; a phone row
 * dials and Start launches the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailScreenTest {

    @Test
    public void appDetailShowsTheAppAndItsFields() throws Exception {
        MainActivity main = AppHost.link("{\"handler\":\"appdetail\",\"url\":\"{{base}}/appdetail.xml\"}");
        FragmentHostActivity detail = AppHost.next(main, FragmentHostActivity.class);
        TextView title = detail.findViewById(R.id.app_detail_title);
        // The detail feed loads after the screen starts, so the title stays empty until it
        // arrives.
        AppHost.waitFor(() -> title.getText().length() > 0);

        assertEquals("Grace Youth", title.getText().toString());
        assertEquals("The youth group's own app", ((TextView) detail.findViewById(R.id.app_detail_description)).getText().toString());
        assertEquals("Grace Church", ((TextView) detail.findViewById(R.id.app_detail_alt2)).getText().toString());
        ListView fields = detail.findViewById(android.R.id.list);
        assertEquals(2, fields.getAdapter().getCount());
        android.view.View phone = fields.getAdapter().getView(0, null, fields);
        assertEquals("5550100", ((TextView) phone.findViewById(R.id.row_value)).getText().toString());

        phone.performClick();
        // getNextStartedActivity takes each intent off the queue, so the Start check below reads
        // only its own launch.
        Intent dial = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        detail.findViewById(R.id.app_detail_start).performClick();
        Intent start = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("YOUTH1", start.getStringExtra("appKey"));
    }
}
