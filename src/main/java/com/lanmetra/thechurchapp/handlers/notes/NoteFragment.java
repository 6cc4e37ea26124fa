package com.lanmetra.thechurchapp.handlers.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsBridge;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.RichTextToolbar;
import com.lanmetra.widgets.TCAShareActionProvider;

public class NoteFragment extends BrowserFragment {

    /**
     * Set only by the handler constructor. With the no-argument constructor it stays null, and
     * sharing, menu actions, the page title and uploads are all skipped.
     */
    private NoteHandler noteHandler = null;
    /**
     * Holds the page's last reported input state. While it is true, scrolling neither hides nor
     * shows the action bar.
     */
    private boolean inputActive = false;

    /**
     * Interface name that tags save results, so onResult can tell them apart from other script
     * results.
     */
    private static final String RESULT_TYPE_EDITED_DATA = "editedData";

    /**
     * Delay in milliseconds, as postDelayed expects.
     */
    private static final int STATE_SAVE_DELAY = 5000;   // 5 seconds

    /**
     * Created with the fragment, so its Runnables run on that thread's Looper. onDestroyView sets
     * it to null to stop later scheduling.
     */
    private Handler stateSaveHandler = new Handler();
    private Runnable stateSaveRunnable = null;

    /**
     * Debounces saves by cancelling any pending run before reposting, so callbacks at 0 s and 3 s
     * lead to a single processEdits at 8 s. The Runnable is created once and reused, which lets
     * removeCallbacks find it.
     */
    private void dispatchStateSaveHandler() {
        if (stateSaveHandler == null) {
            return;
        }

        if (stateSaveRunnable != null) {
            stateSaveHandler.removeCallbacks(stateSaveRunnable);
        } else {
            stateSaveRunnable = new Runnable() {

                @Override
                public void run() {
                    processEdits();
                }
            };
        }

        stateSaveHandler.postDelayed(stateSaveRunnable, STATE_SAVE_DELAY);
    }

    /**
     * Returns null when there is no handler or when title and markdown are both null. Otherwise a
     * "# title" heading line is prepended when the title is non-empty: title "Week 1" with
     * markdown "Notes" gives "# Week 1\nNotes".
     */
    private SharingData getSharingData() {
        if (noteHandler == null || noteHandler.currentTitle == null && noteHandler.currentMarkdown == null) {
            return null;
        }

        CharSequence sharingText = noteHandler.currentMarkdown != null ? noteHandler.currentMarkdown : "";
        if (!StringUtils.isEmpty(noteHandler.currentTitle)) {
            sharingText = String.format("# %s\n%s", noteHandler.currentTitle, sharingText);
        }

        // HTML is produced only while the text is still a Spanned, which means no heading was
        // prepended, because String.format returns a plain String.
        String htmlText = null;
        if (sharingText instanceof Spanned) {
            htmlText = Html.toHtml((Spanned) sharingText);
        }

        return new SharingData(sharingText.toString(), null, htmlText);
    }

    /**
     * Shows an editor formatting state on the matching toolbar button. NONE, a null value and
     * feature types with no mapped button are ignored.
     */
    private void handleCallbackWithSetting(NoteHandler.Setting setting) {
        if (setting == null || setting.featureType == NoteHandler.Setting.FeatureType.NONE || setting.value == null) {
            return;
        }

        // figure out what view this callback refers to
        int callbackRefId = -1;
        switch (setting.featureType) {
            case EMPHASIS:
                callbackRefId = R.id.button_italic;
                break;
            case STRONG:
                callbackRefId = R.id.button_bold;
                break;
            case UNORDERED_LIST:
                callbackRefId = R.id.button_bulletedlist;
                break;
            case ORDERED_LIST:
                callbackRefId = R.id.button_numberedlist;
                break;
        }

        if (callbackRefId == -1) {
            return;
        }

        RichTextToolbar toolbar = (RichTextToolbar) findViewById(R.id.richTextToolbar);
        if (toolbar == null) {
            return;
        }

        toolbar.setButtonChecked(callbackRefId, setting.value);
    }

    /**
     * The edit script's result is passed unchanged to the handler for upload, or ignored when
     * there is no handler.
     */
    private void processEditedData(String newEditedData) {
        NoteHandler handler = noteHandler;
        if (handler == null) {
            return;
        }

        handler.uploadEditedData(newEditedData);
    }

    /**
     * The script evaluates to (function(){ var json = { "title" : markdownEditor.getTitle(),
     * "markdown" : markdownEditor.getMarkdown() }; return JSON.stringify(json); })(). Its string
     * comes back through the listener from getJSManagerCompatDelegate, tagged
     * RESULT_TYPE_EDITED_DATA, rather than being returned here.
     */
    private void processEdits() {
        // fill in the variables and return them in a json string
        String scriptTitle = "title";
        String scriptMarkdown = "markdown";

        String stateScript = String.format("(function(){ var json = { %s, %s }; return JSON.stringify(json); })()",
                String.format("\"%s\" : markdownEditor.getTitle()", scriptTitle),
                String.format("\"%s\" : markdownEditor.getMarkdown()", scriptMarkdown));

        jsManagerCompat.evaluate(stateScript, RESULT_TYPE_EDITED_DATA);
    }

    /**
     * The handler must be a NoteHandler, or this cast throws.
     */
    public NoteFragment(NavigationHandler handler) {
        super(handler);
        noteHandler = (NoteHandler) handler;
    }

    public NoteFragment() {
        super();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.note;
    }

    @Override
    public boolean onBackKeyPressed() {
        return false;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // handle edit toolbar
        RichTextToolbar toolbar = (RichTextToolbar) findViewById(R.id.richTextToolbar);
        if (toolbar == null) {
            return;
        }

        // Each button maps to one editor toggle command, and any other id returns without running
        // a script. No result listener is named for these commands.
        RichTextToolbar.ToolbarDelegate delegate = new RichTextToolbar.ToolbarDelegate() {

            @Override
            public void onToolbarButtonClick(int buttonId) {
                String scriptToPerform = null;
                switch (buttonId) {
                    case R.id.button_bold:
                        scriptToPerform = "markdownEditor.toggleBold()";
                        break;
                    case R.id.button_italic:
                        scriptToPerform = "markdownEditor.toggleItalic()";
                        break;
                    case R.id.button_bulletedlist:
                        scriptToPerform = "markdownEditor.toggleBulletedList()";
                        break;
                    case R.id.button_numberedlist:
                        scriptToPerform = "markdownEditor.toggleNumberedList()";
                        break;
                    default:
                        return;
                }

                jsManagerCompat.evaluate(scriptToPerform, null);
            }
        };

        toolbar.setDelegate(delegate);
    }

    @Override
    protected void refreshToolbar() {
        // not showing toolbar
    }

    @Override
    public void initializeContent() {
        //We'll make it known that we're supressing it, to be less confusing.
        suppressWebViewTitle = true;

        // The flag above is set before this call, so it is already in place when the base
        // initialization runs.
        super.initializeContent();

        // show/hide toolbar stuff
        refreshOptionsMenu();

        //Our title is not a web view title.
        //We handle that by adjusting our special title text.
        FadingTextView actionBarTitle = (FadingTextView) getActivity().findViewById(R.id.actionbar_title);
        if (actionBarTitle != null) {
            actionBarTitle.setTextSize(ViewUtils.getDimension(getActivity(), R.dimen.note_title_text_size));
            actionBarTitle.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Returns the base result when that result is false or the content is not note-specific. For
     * note content, it returns false when no callback items arrive and true once the items are
     * applied and a save is scheduled.
     */
    @Override
    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent callbackContent) {
        boolean retval = super.handleCallbackWithContent(callbackContent);
        if (!retval) {
            return retval;
        }

        if (!(callbackContent instanceof NoteHandler.CallbackContent)) {
            return retval;
        }

        NoteHandler.CallbackContent noteCallbackContent = (NoteHandler.CallbackContent) callbackContent;

        // show/hide rich text editing
        ViewUtils.setVisible(findViewById(R.id.richTextToolbar), noteCallbackContent.richFormattingEnabled);

        // keep track of the input active state for later; show the action bar while input is active
        inputActive = noteCallbackContent.inputActive;
        FragmentHostActivity fragmentHostActivity = (FragmentHostActivity) getActivity();
        // This only shows the action bar and never hides it here; once input ends, scrolling
        // decides again.
        if (inputActive && fragmentHostActivity != null && !fragmentHostActivity.getSupportActionBar().isShowing()) {
            fragmentHostActivity.setActionBarShown(true);
        }

        // handle the callback items
        if (noteCallbackContent.callbackItems == null || noteCallbackContent.callbackItems.size() <= 0) {
            return false;
        }

        // we say that the edit state has changed whenever callback items arrive
        for (NoteHandler.CallbackItem callbackItem : noteCallbackContent.callbackItems) {
            handleCallbackWithSetting(callbackItem.setting);
        }

        // Restarts the five-second timer on every batch, so the save follows the last batch rather
        // than the first.
        dispatchStateSaveHandler();

        return true;
    }

    @Override
    public void onContentScrollVertical(boolean scrollingUpHint) {
        super.onContentScrollVertical(scrollingUpHint);

        // don't show/hide actionbar based on scroll if inputActive
        if (inputActive) {
            return;
        }

        FragmentHostActivity fragmentHostActivity = (FragmentHostActivity) getActivity();
        fragmentHostActivity.setActionBarShown(scrollingUpHint);
    }

    @Override
    protected void addMenuItems(Menu menu) {
        // Cleared before the base menu is built, so the cast icon is already disabled when the
        // base runs.
        castIconEnabled = false;
        super.addMenuItems(menu);

        NoteHandler handler = noteHandler;
        if (handler == null || !handler.actionsEnabled()) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.note_actions_overflow, menu);

        MenuItem menuItemDelete = menu.findItem(R.id.menuitem_delete);
        menuItemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder.setMessage(R.string.note_delete_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the note, confirms with a short toast, then finishes the
                                // host activity.
                                noteHandler.deleteItem();

                                Resources resources = getActivity().getResources();
                                Toast.makeText(getActivity(), resources.getString(R.string.notes_delete_one), Toast.LENGTH_SHORT)
                                        .show();
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                dialog.show();
                return true;
            }
        });

        MenuItem menuItemShare = menu.findItem(R.id.menuitem_share);

        SharingData sharingData = getSharingData();
        // Share is hidden when there is no sharing data or it has no content. The share provider
        // is set up only when the item is shown.
        boolean shouldShowSharingItemAndMenu = sharingData != null && sharingData.hasContent();

        if (shouldShowSharingItemAndMenu) {
            TCAShareActionProvider.setupMenuItem(getActivity(), menuItemShare, sharingData, null);
        }

        menuItemShare.setVisible(shouldShowSharingItemAndMenu);
    }

    @Override
    protected Class getCallbackClass(Uri uri) {
        if (uri != null && "note".equals(uri.getScheme()) && "callback".equals(uri.getHost())) {
            return NoteHandler.CallbackContent.class;
        }

        return super.getCallbackClass(uri);
    }

    @Override
    public void onPause() {
        // Requests a save immediately instead of waiting for a pending timer.
        processEdits();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Clean the timers up
        if (stateSaveHandler != null && stateSaveRunnable != null) {
            stateSaveHandler.removeCallbacks(stateSaveRunnable);
        }
        stateSaveHandler = null;
        stateSaveRunnable = null;
    }

    /**
     * Returns null when there is no handler or created date, or when the note is being created.
     * Otherwise the created format is used when both dates are equal and the edited format when
     * they differ, each filled with the formatted updated date.
     */
    @Override
    protected String currentPageTitle() {
        // If the command was to create a note, we don't show a title.
        if (noteHandler == null || noteHandler.createdDate == null || "create".equals(noteHandler.command)) {
            return null;
        } else {
            int resId = R.string.note_title_format_edited;
            if (noteHandler.createdDate.equals(noteHandler.updatedDate)) {
                resId = R.string.note_title_format_created;
            }
            String suffixString = TheChurchApp.getAppContext().getResources().getString(resId);
            String prettyDate = DateFormatter.format(noteHandler.updatedDate, !DeviceUtils.isTablet());
            return String.format(suffixString, prettyDate);
        }
    }

    /**
     * Registers only the editedData interface; results under any other name are ignored.
     */
    @Override
    protected JsBridge.JsResultListener getJSManagerCompatDelegate() {
        return new JsBridge.JsResultListener() {

            @Override
            public String[] getInterfaceNames() {
                return new String[]{RESULT_TYPE_EDITED_DATA};
            }

            @Override
            public void onResult(String string, String interfaceName) {
                if (RESULT_TYPE_EDITED_DATA.equals(interfaceName)) {
                    processEditedData(string);
                }
            }
        };
    }
}
