/*
 * Maps a handler name to the screen or action class that serves it. It starts that screen through
 * an Intent that carries the handler itself as a Parcelable. CreateHandler picks a subclass by the
 * first word of the name and records the name and feed uri. navigate asks getIntent for an intent
 * and starts it, falling back to an error toast. createParceledHandler recreates the subclass from
 * the name and url at the start of a parcel before readFromParcel restores the rest, and the
 * deep-link helpers decode handlers from sap or lanmetra uris and intents.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.PromptHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of every screen or action handler: built by handler name, it presents itself through an Intent to its target activity.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {

    public static final String TAG = "NavigationHandler";

    /**
     * Intent extra key under which getIntent stores this handler for the target activity.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    private static final String EXTRA_ASSOCIATED_APPKEY = "associated_appkey";
    private static final String EXTRA_ASSOCIATED_CHAT = "associated_chat";
    private static final String EXTRA_ACTIONS = "actions";

    /**
     * Set by withType for names that share a class, e.g. TableHandler as Grid or Table. It isn't
     * written by writeToParcel, so after parcelling it comes back only through CreateHandler on
     * the same name.
     */
    protected HandlerType type = HandlerType.Undefined;

    @Expose
    public Header header;

    @Expose
    public TopBarStyle topBarStyle = TopBarStyle.DEFAULT;

    /**
     * String extras that are copied onto the Intent in getIntent and into the parcel. This is a
     * HashMap, so their order isn't kept.
     */
    protected Map<String, String> extras = new HashMap<>();

    /**
     * Kept in memory only, since the parcel methods here don't write it.
     */
    private String navigationTitle;
    private String shortUrl;
    /**
     * Set by forceExternal and read only by getIntent, for an internal browser handler.
     */
    private boolean forcedExternal = false;

    public NavigationHandler() {
        super();
    }

    //region Factory
    public static NavigationHandler CreateHandler(JsonObject json) {
        // Reads the handler name and the url from the JSON keys that ActionHandler defines.
        return CreateHandler(StringUtils.getJsonString(json, JSON_KEY_HANDLER), StringUtils.getJsonString(json, JSON_KEY_URL));
    }

    public static NavigationHandler CreateHandler(String handlerName, String url) {
        return CreateHandler(handlerName, url != null ? StringUtils.parseUri(TAG, url) : null);
    }

    public static NavigationHandler CreateHandler(String handlerName, URL url) {
        return CreateHandler(handlerName, url != null ? Uri.parse(url.toString()) : null);
    }

    /**
     * Creates the handler for a handler name; the first word of the name selects the handler, the rest are modifiers.
     *
     * @return the handler, or null if the name is not supported
     */
    public static NavigationHandler CreateHandler(String handlerName, Uri url) {
        if (handlerName == null || handlerName.trim().isEmpty()) {
            return null;
        }

        // Only the first whitespace-separated word, lower-cased, picks the class. Example: " Grid
        // large " trims to "Grid  large" and splits into "Grid" and "large", and the key "grid"
        // gives a TableHandler in Grid style.
        final String key = handlerName.trim().split("\\s+")[0].toLowerCase(Locale.US);
        final NavigationHandler handler = newHandler(key);
        if (handler == null) {
            return null;
        }

        // The full name, including its modifiers, is stored, not just the key.
        handler.setHandlerName(handlerName);
        // A null url leaves feedUri null.
        handler.feedUri = url;

        return handler;
    }

    private static NavigationHandler newHandler(String key) {
        // Names not listed return null, which makes CreateHandler return null. Several names share
        // one class, e.g. "rss" and "rsslist".
        switch (key) {
            case "app":
                return new AppHandler();
            case "appdetail":
                return new AppDetailHandler();
            case "appuser":
                return new AppUserHandler();
            case "audio":
            case "playaudio":
                return new PlaylistHandler(HandlerType.PlayAudio);
            case "authbrowser":
                return new AuthBrowserHandler();
            case "authlogin":
                return new AuthLoginHandler();
            case "bible":
                return new BibleHandler();
            case "blockpage":
                return new BlockPageHandler();
            case "browser":
                return new BrowserHandler();
            case "carousel":
            case "carouseltable":
                return new CarouselTableHandler();
            case "chat":
                return new ChatHandler();
            case "dev":
                return withType(new AuthDebugHandler(), HandlerType.Dev);
            case "email":
                return new EmailHandler();
            case "eventdetail":
                return new EventDetailHandler();
            case "externalbrowser":
                return new ExternalBrowserHandler();
            case "feedback":
                return new FeedbackHandler();
            case "grid":
                return withType(new TableHandler(DisplayOptions.Style.Grid), HandlerType.Grid);
            case "stacked":
                return withType(new TableHandler(DisplayOptions.Style.Stacked), HandlerType.Table);
            case "rows":
                return withType(new TableHandler(DisplayOptions.Style.Rows), HandlerType.Table);
            case "home":
            case "structure":
                return new ApplicationStructure();
            case "inbox":
                return new InboxHandler();
            case "inboxdetail":
                return new InboxDetailHandler();
            case "internalbrowser":
                return new InternalBrowserHandler();
            case "list":
            case "table":
                return new TableHandler();
            case "locations":
                return new LocationsHandler();
            case "mediadetail":
                return new MediaDetailHandler();
            case "mediadownloads":
                return new MediaDownloadsHandler();
            case "more":
            case "moreinfo":
                return new MoreHandler();
            case "note":
                return new NoteHandler();
            case "nohandler":
                return withType(new NavigationHandler(), HandlerType.NoHandler);
            case "pdf":
                return new PDFHandler();
            case "phone":
                return new PhoneHandler();
            case "prompt":
                return new PromptHandler();
            case "reader":
                return new ReaderHandler();
            case "rss":
            case "rsslist":
                return new RssHandler();
            case "search":
                return new SearchHandler();
            case "settings":
                return new SettingsHandler();
            case "share":
            case "defaultshare":
                return withType(new ShareHandler(ShareHandler.ShareStyle.DEFAULT_SHARE), HandlerType.Share);
            case "htmlshare":
                return withType(new ShareHandler(ShareHandler.ShareStyle.HTML_SHARE), HandlerType.Share);
            case "streamvideo":
                return new PlaylistHandler(HandlerType.StreamVideo);
            case "subtabs":
                return new SubtabsHandler();
            case "video":
            case "playvideo":
                return new PlaylistHandler(HandlerType.PlayVideo);
            default:
                return null;
        }
    }

    /**
     * Sets type after construction for classes built for more than one name, so the name still
     * decides the type.
     */
    private static NavigationHandler withType(NavigationHandler handler, HandlerType type) {
        handler.type = type;
        return handler;
    }
    //endregion

    //region Navigation
    public static void navigate(String handlerName, String url, Context context) {
        navigate(CreateHandler(handlerName, url), context);
    }

    public static void navigate(NavigationHandler handler, Context context) {
        if (handler != null) {
            handler.navigate(context);
        }
    }

    /**
     * Only the first action that is a NavigationHandler navigates, and a row without actions does
     * nothing.
     */
    public static void navigate(TableRow row, Context context) {
        if (row == null || row.getActions() == null) {
            return;
        }

        for (ActionHandler action : row.getActions()) {
            if (action instanceof NavigationHandler) {
                ((NavigationHandler) action).navigate(context);
                return;
            }
        }
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * Navigates to the handler, or shows the error page when there is no handler.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorId, int intentFlags) {
        if (handler != null) {
            handler.navigate(context, errorId, intentFlags);
            return;
        }

        // With no handler there is nothing to navigate to, so the error screen opens with the
        // given message id instead.
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(ErrorFragment.KEY_ERROR_TEXT_ID, errorId);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that isn't
        // an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The caller's flags are added afterwards, so they combine with NEW_TASK rather than
        // replacing it.
        intent.addFlags(intentFlags);
        context.startActivity(intent);
    }

    public static void loadHandler(String tag, NavigationHandler handler, Context context) {
        if (handler == null) {
            Log.w(tag, "No handler to load");
            return;
        }

        Log.d(tag, "Loading handler " + handler.getHandlerName());
        handler.navigate(context);
    }

    public static boolean isPDF(Uri uri) {
        // Checks only the path, case-insensitively. "/media/Guide.PDF" gives true, while
        // "/view?file=a.pdf" gives false because the query isn't part of the path.
        return uri != null && uri.getPath() != null && uri.getPath().toLowerCase(Locale.US).endsWith(".pdf");
    }

    public void navigate(Context context) {
        navigate(context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * Starts the handler's intent, showing the error message if it cannot be started.
     */
    public void navigate(Context context, int errorId, int intentFlags) {
        // A null intent and an ActivityNotFoundException both end at the toast below.
        Intent intent = getIntent(context);

        if (intent != null) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.addFlags(intentFlags);

            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Unable to navigate to " + getHandlerName(), e);
            }
        }

        // An errorId of 0 means the failure is silent.
        if (errorId != 0) {
            AppUtil.showToast(context, context.getString(errorId));
        }
    }

    public Intent getIntent(Context context) {
        // The forced-external flag only takes effect for a handler of type InternalBrowser with a
        // feed uri. That uri then goes to whichever app handles ACTION_VIEW.
        if (forcedExternal && type == HandlerType.InternalBrowser && feedUri != null) {
            return new Intent(Intent.ACTION_VIEW, feedUri);
        }

        // A share handler opens the system chooser with a share intent built from this handler,
        // instead of a target activity.
        if (this instanceof ShareHandler) {
            SharingData sharingData = new SharingData();
            sharingData.applyFromHandler((ShareHandler) this);
            return Intent.createChooser(sharingData.createShareIntent(), "Share via");
        }

        Class<?> targetActivityClass = getTargetActivityClass();
        // A null target class means there is no intent, so navigate shows its error toast.
        if (targetActivityClass == null) {
            return null;
        }

        Intent intent = new Intent(context, targetActivityClass);
        // The handler itself travels in the Intent as a Parcelable, written through writeToParcel,
        // followed by its extras as separate string extras.
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }

        return intent;
    }

    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    public HandlerFragment getFragment() {
        return null;
    }

    public void resetFragment() {
    }

    /** The handler's screen shows its content once the feed is parsed. */
    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        HandlerFragment fragment = getFragment();
        // A fragment that isn't attached to an activity is left alone, so a parse that finishes
        // after the screen is gone doesn't touch its views.
        if (fragment != null && fragment.getActivity() != null) {
            fragment.initializeContent();
        }
    }

    /** The handler's screen shows the error view when the feed fails to load. */
    @Override
    public void loadDataFailed(FailureReason failureReason) {
        super.loadDataFailed(failureReason);
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getActivity() != null) {
            fragment.showError(failureReason);
        }
    }
    //endregion

    //region Deep links
    public static List<ActionHandler> getSapHandlersFromUri(Uri uri) {
        final List<ActionHandler> handlers = new ArrayList<>();
        // A null uri or any other scheme gives an empty list, never null.
        if (uri == null || !(HttpStatus.isSapScheme(uri) || HttpStatus.isLanmetraScheme(uri))) {
            return handlers;
        }

        for (String encodedHandler : uri.getPathSegments()) {
            String json;
            try {
                // Each path segment holds one handler, Base64-encoded with the URL-safe alphabet.
                // A segment that doesn't decode is skipped rather than aborting the whole uri.
                json = new String(Base64.decode(encodedHandler, Base64.URL_SAFE)).trim();
            } catch (IllegalArgumentException e) {
                continue;
            }

            // ActionHandler.CreateHandler expects a JSON array, so a single object is wrapped: a
            // segment that decodes to {...} is passed as [{...}].
            ActionHandler handler = ActionHandler.CreateHandler(json.startsWith("[") ? json : String.format("[%s]", json));
            // Results that aren't NavigationHandlers, null included, are dropped.
            if (handler instanceof NavigationHandler) {
                handlers.add(handler);
            }
        }

        return handlers;
    }

    public static ActionHandler getSapHandlerFromIntent(Intent intent) {
        final String actions = intent != null ? intent.getStringExtra(EXTRA_ACTIONS) : null;
        // An absent or empty actions extra gives null.
        return StringUtils.isNotEmpty(actions) ? ActionHandler.CreateHandler(actions) : null;
    }

    public static void queueSapHandler(ActionHandler handler) {
        // Appends to the shared TheChurchApp.handlers list, and nothing here runs the handler.
        TheChurchApp.handlers.add(handler);
    }

    public static void queueSapHandlers(List<ActionHandler> handlers) {
        TheChurchApp.handlers.addAll(handlers);
    }
    //endregion

    //region Properties
    public String getTitle() {
        return navigationTitle;
    }

    public void setTitle(String title) {
        this.navigationTitle = title;
    }

    public Header.HeaderStyle getHeaderStyle() {
        return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    public void setExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setExtraWithRootAppAssociation() {
        // Stores the root instance's app key as a string extra, so it reaches the target activity
        // in the Intent.
        setExtra(EXTRA_ASSOCIATED_APPKEY, ApplicationInstance.getRootInstance().getAppKey());
    }

    public void setExtraWithChatAssociation() {
        setExtra(EXTRA_ASSOCIATED_CHAT, ApplicationInstance.getChatProviderInstance().getAppKey());
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    /**
     * Makes an internal browser link open in the device's browser.
     */
    public void forceExternal() {
        forcedExternal = true;
    }

    public boolean supportsActionItem(int viewId) {
        return false;
    }

    public void onActionItemClicked(int viewId) {
    }

    /**
     * @return a new handler of the same kind with the same parceled state
     */
    public NavigationHandler copy() {
        // Copies by writing to a Parcel and reading it back through CREATOR. The copy is a new
        // instance of the subclass chosen by name, carrying only the state the parcel methods
        // write. The parcel is rewound to 0 before reading and recycled even if reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String toString() {
        return getHandlerName();
    }
    //endregion

    //region Parcelable
    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);

        // Reads in exactly the order writeToParcel writes: top bar style name, short url,
        // forced-external as 1 or 0, then the extras count and its pairs. A name that isn't a
        // TopBarStyle constant makes Enum.valueOf throw IllegalArgumentException.
        topBarStyle = Enum.valueOf(TopBarStyle.class, parcel.readString());
        shortUrl = parcel.readString();
        forcedExternal = parcel.readInt() == 1;

        // Cleared so extras already on the handler don't mix with the parcelled ones.
        extras.clear();
        final int extraCount = parcel.readInt();
        for (int i = 0; i < extraCount; i++) {
            extras.put(parcel.readString(), parcel.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Written after ActionHandler's own state, so super.readFromParcel must consume exactly
        // what super.writeToParcel wrote.
        out.writeString(topBarStyle.name());
        out.writeString(shortUrl);
        out.writeInt(forcedExternal ? 1 : 0);

        out.writeInt(extras.size());
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            out.writeString(extra.getKey());
            out.writeString(extra.getValue());
        }
    }

    public static NavigationHandler createParceledHandler(Parcel in) {
        // Expects the parcel to begin with the handler name and url as strings. CreateHandler
        // rebuilds the matching subclass, and its type, before readFromParcel reads the rest, so
        // the name must be one that newHandler supports.
        String handlerName = in.readString();
        String url = in.readString();
        NavigationHandler handler = CreateHandler(handlerName, url);

        handler.readFromParcel(in);
        return handler;
    }

    public static class HandlerCreator implements Parcelable.Creator<NavigationHandler> {

        @Override
        public NavigationHandler createFromParcel(Parcel source) {
            return createParceledHandler(source);
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }

    /**
     * The Creator used by copy, and by Android whenever it reads a parcelled NavigationHandler.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();
    //endregion
}
