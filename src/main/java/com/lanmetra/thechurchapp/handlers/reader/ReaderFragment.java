/*
 * Shows the reader rows held by the shared ReaderHandler in a recycler list and opens a tapped row
 * through navigation. The handler passed to the constructor supplies the rows, read marks and
 * copies. The adapter is reused on phones but rebuilt on tablets, and read state is saved when the
 * activity finishes.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DeviceUtils;

import com.lanmetra.util.glide.GlideApp;

public class ReaderFragment extends TableFragment
{
	public static final String TAG = "ReaderFragment";
	
	private ReaderAdapter adapter = null;
	private ReaderHandler readerHandler = null;
	
	@SuppressLint("ValidFragment")
	public ReaderFragment(NavigationHandler handler)
	{
		super(handler);
		// The cast assumes the navigation handler is a ReaderHandler; the no-argument constructor
		// leaves this field null, which onPause checks for.
		this.readerHandler = (ReaderHandler)this.handler;
	}
	
	public ReaderFragment()
	{
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return R.layout.reader_table;
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return R.color.reader_feed_background;
	}
	
    @Override
	protected void setupTableRowAdapter()
	{
		if (this.readerHandler.tableRows != null)
		{
			// force re-creation of adapter if device is tablet
			if (DeviceUtils.isTablet(getActivity()))
			{
				this.adapter = null;
			}
			
			// recycle adapter
			if (this.adapter != null)
			{
				this.adapter.setItems(this.readerHandler.tableRows);
			}
			// create new adapter
			else
			{
				this.adapter = new ReaderAdapter<>(getActivity(), getRecyclerView(), this, GlideApp.with(this), getRowLayoutResourceId(), this.readerHandler.tableRows);
			}
			
			this.setRecyclerViewAdapter(this.adapter);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (canClickItem(v))
		{
			TableRow item = (TableRow) v.getTag();
			FragmentActivity activity = getActivity();

			// mark row read
			this.readerHandler.setItemRead(item);

			// create a copy of our table handler and set the selected index
			// based on the clicked row's data
			TableHandler copy = (ReaderHandler)this.readerHandler.copy();
			// The copy receives the clicked row's position in the original list, so navigation
			// opens that row; indexOf returns -1 if the row is absent.
			int index = this.readerHandler.tableRows.indexOf(item);
			copy.selectedIndex = index;

			// navigate
			NavigationHandler.navigate(copy, activity);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the adapter makes the next setup build a new one rather than reuse one bound to
		// the destroyed recycler view.
		this.adapter = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// save read state if finishing activity
		if (this.getActivity().isFinishing() && this.readerHandler != null)
		{
			this.readerHandler.saveReadState();
		}
	}
}
