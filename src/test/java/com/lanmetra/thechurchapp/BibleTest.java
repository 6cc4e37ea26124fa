/*
 * Signs in, then opens a bible handler whose URLs use the {{base}} placeholder. It reads back the
 * props of the React root view in the full-screen activity's fragment container. Each
 * reading_plan_* key appears under its camelCase name, with {{base}} replaced by the server's base
 * URL. Sign-in adds the provider id and bearer token.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bible: a bible action opens the React Native component "Bible" full screen, with the feed's reading plan
 * and the default sign-in provider's token among its props.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleTest {

    @Test
    public void bibleActionOpensTheBibleComponentWithItsReadingPlan() throws Exception {
        AppHost.signIn();
        FullscreenFragmentActivity bible = AppHost.open("{\"handler\":\"bible\",\"url\":\"{{base}}/bible\",\"reading_plan_id\":\"plan-7\","
                + "\"reading_plan_url\":\"{{base}}/plans/7\",\"reading_plan_start_date\":\"2025-01-05\",\"reading_plan_title\":\"Psalms in 30 days\"}",
                FullscreenFragmentActivity.class);

        // The root view is reached through the fragment in fragment_container. The cast fails if
        // that fragment's view is not a ReactRootView.
        ReactRootView root = (ReactRootView) bible.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Bible", root.getJSModuleName());
        Bundle props = root.getAppProperties();
        // Supplies the base URL that the expanded placeholders are compared against.
        String base = AppHost.start().getBaseUrl();
        assertEquals(base + "/bible", props.getString("url"));
        assertEquals("plan-7", props.getString("readingPlanId"));
        assertEquals(base + "/plans/7", props.getString("readingPlanUrl"));
        assertEquals("2025-01-05", props.getString("readingPlanStartDate"));
        assertEquals("Psalms in 30 days", props.getString("readingPlanTitle"));
        // Neither value is in the handler JSON, so both come from the signed-in provider.
        assertEquals("church", props.getString("authProviderId"));
        assertEquals("Bearer church-token", props.getString("accessToken"));
    }
}
