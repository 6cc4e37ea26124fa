/*
 * Signs in and starts from SplashActivity until MainActivity shows its two rows. It then selects
 * the toolbar's chat item through onOptionsItemSelected and reads the props of the Chat root
 * hosted by ChatActivity. The props mix setup values, such as the chat and token URLs under the
 * server base, the app keys and the brand color, with session values: the SAP token, provider id,
 * bearer token and guest token.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.handlers.chat.ChatActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat: with chat_url in the setup, the toolbar's chat icon opens ChatActivity hosting the React Native
 * component "Chat" with the props the code builds from the setup and the signed-in session.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void chatIconOpensTheChatComponentWithTheSessionsProps() throws Exception {
        AppHost.signIn();
        MainActivity main = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // The chat item is selected only after the main screen has loaded its two rows.
        AppHost.waitFor(() -> AppHost.rows(main).size() == 2);
        MenuItem chatIcon = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menuitem_chat);
        // Calls the menu handler directly instead of tapping the toolbar view.
        main.onOptionsItemSelected(chatIcon);
        ChatActivity chat = AppHost.next(main, ChatActivity.class);

        ReactRootView root = (ReactRootView) chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Chat", root.getJSModuleName());
        Bundle props = root.getAppProperties();
        // Provides the base URL that the chat and token URLs are compared against.
        String base = AppHost.start().getBaseUrl();
        assertEquals(base + "/chat", props.getString("url"));
        assertEquals("3DD475", props.getString("appKey"));
        assertEquals("3DD475", props.getString("rootAppKey"));
        assertEquals("sap-token-1", props.getString("sapToken"));
        assertEquals("church", props.getString("authProviderId"));
        assertEquals(base + "/token", props.getString("tokenUrl"));
        assertEquals("Bearer church-token", props.getString("accessToken"));
        assertEquals("guest-token-1", props.getString("guestToken"));
        assertEquals("#8A1538", props.getString("brandColor"));
    }
}
