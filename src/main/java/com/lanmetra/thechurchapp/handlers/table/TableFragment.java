/*
 * Fragment that shows a table handler's rows in a list and navigates when a row is tapped.
 * initializeContent applies the background and title, binds the rows through setupTableRowAdapter
 * and only then restores the scroll position. The adapter is reused on phones, recreated on
 * tablets and dropped on destroy; a list made only of note rows gets a note-specific adapter.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListAdapter;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.glide.GlideApp;

public class TableFragment extends HandlerListFragment
{
	// Fields
	private static final String TAG = "TableFragment";
	private TableRowAdapter adapter = null;
	protected ViewGroup containerView;

	// Constructors
	@SuppressLint("ValidFragment")
	public TableFragment(NavigationHandler handler)
	{
		super(handler);
	}
	/**
	 * No-argument form the framework uses when it re-creates the fragment.
	 */
	public TableFragment()
	{

	}

	// Properties
	@Override public int getLayoutResourceId()
	{
		return R.layout.table_plain;
	}
	@Override public int getRowLayoutResourceId()
	{
		return R.layout.table_row_plain;
	}
	@Override public int getBackgroundResourceId()
	{
		return R.color.plain_background;
	}

	@Override public void onClick(View v)
	{
		if (this.canClickItem(v))
		{
			// Row views carry their TableRow as the view tag.
			TableRow tableRow = (TableRow) v.getTag();
			NavigationHandler.navigate(tableRow, getActivity());
		}
	}
	
	@Override public void initializeContent()
	{	
		NavigationHandler navigationHandler = this.handler;
		
		if (navigationHandler != null)
		{
			// Throws ClassCastException if the handler is not a TableHandler.
			TableHandler handler = (TableHandler)navigationHandler; 
			updateBackground();
			setTitle(handler.getHeaderTitle());
			setupTableRowAdapter();
			loadScrollPosition();
			
			showContent();
		}
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();
		
		this.adapter = null;
	}
	
	protected void setupTableRowAdapter()
	{
		TableHandler tableHandler = (TableHandler) this.handler;
		// With no rows, the existing adapter and list are left untouched.
		if (tableHandler.tableRows != null)
		{
			if (DeviceUtils.isTablet(getActivity()))
			{
				// Always recreate the adapter on tablets.
				this.adapter = null;
			}

			if (this.adapter != null)
			{
				((TableRowAdapter) this.adapter).setHeader(tableHandler.header);
				((TableRowAdapter) this.adapter).setItems(tableHandler.tableRows);
			}
			else if (hasNoteRows(tableHandler))
			{
				// Note lists always use the plain row layout rather than getRowLayoutResourceId,
				// and take the whole handler instead of the rows and header.
				this.adapter = new NoteListAdapter<>(getActivity(), this, GlideApp.with(this), R.layout.table_row_plain, tableHandler);
			}
			else
			{
				this.adapter = new TableRowAdapter<>(getActivity(), this, GlideApp.with(this), getRowLayoutResourceId(), tableHandler.tableRows, tableHandler.header);
			}
			
			setRecyclerViewAdapter(this.adapter);
		}
	}

	/** A list of a user's notes: every row opens a note. */
	protected static boolean hasNoteRows(TableHandler tableHandler)
	{
		// A missing or empty row list counts as not a note list, so a table with no rows never
		// gets the note adapter.
		if (tableHandler.tableRows == null || tableHandler.tableRows.isEmpty())
		{
			return false;
		}
		for (TableRow row : tableHandler.tableRows)
		{
			if (!(row.getHandler() instanceof NoteHandler))
			{
				return false;
			}
		}
		return true;
	}
}
