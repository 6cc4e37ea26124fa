package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search: a search action opens SearchActivity hosting the React Native component "Search" with the base
 * props; a search action inside it is sent to the running component as a module command, not as a new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchActionOpensTheSearchComponent() throws Exception {
        AppHost.signIn();
        SearchActivity search = AppHost.open("{\"handler\":\"search\",\"url\":\"{{base}}/search\"}", SearchActivity.class);

        // The fragment's root view is the ReactRootView, so the component name and props are read
        // from it.
        ReactRootView root = (ReactRootView) search.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Search", root.getJSModuleName());
        Bundle props = root.getAppProperties();
        // The token props below depend on the signIn above.
        assertEquals(AppHost.start().getBaseUrl() + "/search", props.getString("url"));
        assertEquals("3DD475", props.getString("appKey"));
        assertEquals("church", props.getString("authProviderId"));
        assertEquals("Bearer church-token", props.getString("accessToken"));
        assertEquals("guest-token-1", props.getString("guestToken"));

        ((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\":\"search\",\"moduleCommand\":{\"query\":\"grace\"}}]")).navigate(search);
        // The navigate call above, made from inside SearchActivity, sends the query to the running
        // component, so no second screen is started.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
