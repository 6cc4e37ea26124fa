/*
 * Keeps a note list whose rows can be multi-selected by long-pressing them, and deletes the
 * selected notes. A long press calls toggleSelection, which flips the row's flag in the inherited
 * selection list, repaints that row and starts, refreshes or ends the action mode. The action
 * mode's delete item calls deleteSelectedItems, which queues one DELETE upload per selected row
 * and removes the row. setItems resizes and clears the selection whenever the row count changes,
 * so selection indices stay aligned with the adapter's rows.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import java.util.ArrayList;
import java.util.List;

import com.lanmetra.util.glide.GlideRequests;

public class NoteListAdapter<T> extends InboxAdapter<T> implements View.OnLongClickListener {

  public NoteListAdapter(Context context, View.OnClickListener itemClickListener, GlideRequests glideRequests, int rowResId, TableHandler handler) {
    super(context, itemClickListener, glideRequests, rowResId, handler);
    // The selection list starts with one flag per table row the handler already holds.
    setSelectionSize(handler.tableRows.size());
  }

  /**
   * Updates the selection state of the row based on the selection array.
   */
  private void updateRowSelection(View view, TableRow row) {
    View container = view.findViewById(R.id.row_container);
    // A row not found in the adapter gives a negative position and is drawn as unselected instead
    // of indexing the selection.
    int position = getPosition((T) row);
    boolean isSelected = position >= 0 ? selection.get(position) : false;

    if (container != null) {
      // Resource 0 clears the background, so a deselected row loses the highlight it had when
      // selected.
      container.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
    }
  }

  public void deleteSelectedItems() {
    ArrayList<TableRow> rowsToRemove = new ArrayList<>();
    // Rows are gathered before any is removed, so each getItem(i) reads the list as the selection
    // indexed it. Walking backwards puts the highest-indexed row first.
    for (int i = selection.size() - 1; i >= 0; i--) {
      if (selection.get(i)) {
        rowsToRemove.add((TableRow) getItem(i));
      }
    }

    for (TableRow row : rowsToRemove) {
      AsyncDataUploader.UploadItem queueItem = new AsyncDataUploader.UploadItem();
      queueItem.authProviderId = row.getHandler().authProviderId;
      queueItem.url = row.getHandler().getFeedSource();
      queueItem.method = "DELETE";
      // Note rows are deleted by their sapId; any other row uses its feed URL as the item id.
      queueItem.itemId = row.getHandler() instanceof NoteHandler ? ((NoteHandler) row.getHandler()).sapId : queueItem.url;
      queueItem.isDelete = true;
      AsyncDataUploader.getInstance().queueItem(queueItem);
      removeItem((T) row);
      // Only note rows also get a NoteDeleteTask; other rows rely on the queued upload alone.
      if (row.getHandler() instanceof NoteHandler) {
        new NoteDeleteTask((NoteHandler) row.getHandler(), queueItem).execute();
      }
    }

    // Sends everything queued in one pass, after all deletions are queued.
    AsyncDataUploader.transmitQueuedItems();

    Resources resources = getContext().getResources();
    String message = null;
    int count = rowsToRemove.size();
    // No rows selected gives count 0, so no toast is shown; for 3 rows the plural string is
    // formatted with 3.
    if (count == 1) {
      message = resources.getString(R.string.notes_delete_one);
    } else if (count > 1) {
      message = String.format(resources.getString(R.string.notes_delete_multiple), count);
    }

    if (message != null) {
      Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
  }

  public void toggleSelection(View view) {
    if (view != null && view.getTag() != null) {
      // The row is read from the view's tag, so a view without a TableRow tag is ignored.
      TableRow row = (TableRow) view.getTag();
      int position = getPosition((T) row);

      if (position >= 0 && position < selection.size()) {
        selection.set(position, !selection.get(position));
        updateRowSelection(view, row);

        if (countSelected() > 0) {
          // The first selected row starts the action mode, and only when the context is a
          // FragmentHostActivity; later toggles invalidate it so onPrepareActionMode refreshes the
          // count in the title.
          if (actionMode == null && getContext() instanceof FragmentHostActivity) {
            FragmentHostActivity hostActivity = (FragmentHostActivity) getContext();
            actionMode = hostActivity.startSupportActionMode(new ActionModeCallback(this));
          } else if (actionMode != null) {
            actionMode.invalidate();
          }
        } else {
          // Deselecting the last row leaves nothing selected, so the selection is cleared.
          clearSelection();
        }
      }
    }
  }

  @Override
  protected void bindItemView(int positionInt, View view, T item) {
    super.bindItemView(positionInt, view, item);
    // The long-click listener is attached before the type check, so every bound row can be
    // long-pressed.
    view.setOnLongClickListener(this);

    if (!(item instanceof TableRow)) {
      return;
    }

    TableRow tableRow = (TableRow) item;

    updateRowSelection(view, tableRow);

    TextView title = view.findViewById(R.id.row_name);
    if (title != null) {
      ViewUtils.applyTextAppearance(title, R.style.NoteListRowTitle);
      title.setSingleLine();
    }

    TextView alt = view.findViewById(R.id.row_alt);
    if (alt != null) {
      ViewUtils.applyTextAppearance(alt, R.style.NoteListRowAlt);
      // A row with both a name and a date gives the alt text 2 lines; otherwise it may use 3.
      int maxLines = StringUtils.isNotEmpty(tableRow.getName()) && tableRow.getDate() != null ? 2 : 3;
      alt.setSingleLine(false);
      alt.setMaxLines(maxLines);
    }

    ViewUtils.applyTextAppearance(view.findViewById(R.id.row_date), R.style.NoteListRowDate);
  }

  @Override
  public boolean onLongClick(View view) {
    toggleSelection(view);
    return true;
  }

  @Override
  protected int getThumbnailHeight() {
    return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
  }

  @Override
  protected int getThumbnailWidth() {
    return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
  }

  @Override
  public void setItems(List<T> data, boolean animate) {
    // update the selection size if it has changed and clear the selection
    if (data != null && selection.size() != data.size()) {
      setSelectionSize(data.size());
      clearSelection();
    }
    super.setItems(data, animate);
  }

  private class ActionModeCallback implements ActionMode.Callback {
    private NoteListAdapter adapter;

    public ActionModeCallback(NoteListAdapter adapter) {
      this.adapter = adapter;
    }

    private void updateTitle(ActionMode mode) {
      FadingTextView titleView = (FadingTextView) mode.getCustomView();
      if (titleView != null) {
        // For example, 2 selected rows show "2 Selected".
        titleView.setText(String.format("%d Selected", adapter.countSelected()));
      }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menuitem_delete:
          adapter.deleteSelectedItems();
          return true;
        default:
          return false;
      }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Closing the action mode by any route drops the whole selection.
      adapter.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      updateTitle(mode);
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The inflated title view becomes the mode's custom view, which updateTitle later reads back
      // and casts.
      FadingTextView titleView = (FadingTextView) ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
      mode.setCustomView(titleView);
      mode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);
      updateTitle(mode);
      return true;
    }
  }
}
