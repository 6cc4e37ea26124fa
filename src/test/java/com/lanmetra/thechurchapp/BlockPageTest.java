/*
 * Opens two blockPage handlers after signing in and checks each one's props through props, which
 * also asserts the component name. The first page is inside {{base}}, is marked modal, and lands
 * in ModalBlockPageActivity. The second is on another host with no presentationStyle and lands in
 * FullscreenFragmentActivity. A missing presentationStyle or topBarStyle comes back as default.
 * The access token is passed only to the page under the base URL.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.handlers.blockPage.ModalBlockPageActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Block page: a blockPage action opens the React Native component "BlockPage", modal or full screen as the
 * feed presents it, with the handler's JSON as data, its theme and top bar style, and the provider's token only for a
 * page inside the provider's content domain.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockPageTest {

    /**
     * Shared by both cases: finds the React root in fragment_container, checks that it runs
     * BlockPage and returns its app properties.
     */
    private static Bundle props(FragmentActivity page) {
        ReactRootView root = (ReactRootView) page.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("BlockPage", root.getJSModuleName());
        return root.getAppProperties();
    }

    @Test
    public void blockPagesOpenModalOrFullscreenWithTheirProps() throws Exception {
        AppHost.signIn();
        Bundle modal = props(AppHost.open("{\"handler\":\"blockPage\",\"url\":\"{{base}}/page\",\"authProviderId\":\"church\",\"title\":\"Welcome\","
                + "\"blocks\":[{\"type\":\"text\",\"text\":\"Hello\"}],\"theme\":\"dark\",\"presentationStyle\":\"modal\"}", ModalBlockPageActivity.class));
        // The data prop is a JSON string, so it is parsed before its title and first block's text
        // are compared.
        JsonObject data = JsonParser.parseString(modal.getString("data")).getAsJsonObject();
        assertEquals("Welcome", data.get("title").getAsString());
        assertEquals("Hello", data.getAsJsonArray("blocks").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("Bearer church-token", modal.getString("accessToken"));
        assertEquals("dark", modal.getString("theme"));
        assertEquals("modal", modal.getString("presentationStyle"));
        // topBarStyle was not in this handler, so the prop falls back to default.
        assertEquals("default", modal.getString("topBarStyle"));

        Bundle outside = props(AppHost.open("{\"handler\":\"blockPage\",\"url\":\"https://pages.example/page\",\"authProviderId\":\"church\","
                + "\"title\":\"Elsewhere\",\"blocks\":[],\"theme\":\"light\",\"topBarStyle\":\"transparent\"}", FullscreenFragmentActivity.class));
        // Uses the same authProviderId as the first page, but the URL is outside the base host, so
        // no token is passed.
        assertNull(outside.getString("accessToken"));
        assertEquals("light", outside.getString("theme"));
        // No presentationStyle was given, so default is expected and the page opens full screen,
        // not modal.
        assertEquals("default", outside.getString("presentationStyle"));
        assertEquals("transparent", outside.getString("topBarStyle"));
    }
}
