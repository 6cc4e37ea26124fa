package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Prompts from triggers: the setup's triggers are dispatched once the app has started; the one naming the
 * side menu shows its showcase prompt once the app menu button (the toolbar's drawer toggle) is there, the one naming
 * chat (not enabled) shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerPromptTest {

    @Test
    public void sideMenuTriggerShowsItsPrompt() throws Exception {
        AppHost.start("/prompt/setup");
        MainActivity app = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // Triggers are dispatched only after the start, so the prompt shows up later than
        // MainActivity.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Toolbar toolbar = app.findViewById(R.id.main_toolbar);
        // The side menu prompt needs the app menu button. That button shows the same drawable as
        // the toolbar's navigation icon.
        assertSame(toolbar.getNavigationIcon(), ((ImageButton) app.findViewById(R.id.app_menu_button)).getDrawable());

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // One dialog only: the chat trigger must show nothing, since chat is not enabled.
        assertEquals(1, shown.size());
        Dialog prompt = shown.get(0);
        assertEquals(ShowcaseDialogFragment.class, prompt.getClass());
        // The prompt's content holds the title at child 0 and the text at child 1.
        ViewGroup content = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Find more in the menu", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("Ministries and events are one tap away.", ((TextView) content.getChildAt(1)).getText().toString());
    }
}
