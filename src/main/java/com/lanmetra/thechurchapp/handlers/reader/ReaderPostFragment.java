/*
 * Shows feed posts in a ViewPager, with the list of all posts in a drawer on the right, and keeps
 * both in step with the handler's selectedIndex. Tapping a row moves the pager, and paging moves
 * the list selection; both paths mark the item read and refresh the old and new rows. Scrolling
 * and tapping the content show or hide the action bar and the drawer menu button, and a handler of
 * delayed messages fades both out 3 seconds later unless the fade is rescheduled or cancelled. The
 * title and share data follow the selected item's content, and the options menu is rebuilt when
 * the share data changes.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.lang.ref.WeakReference;

import com.lanmetra.util.glide.GlideApp;

public class ReaderPostFragment extends ReaderFragment implements ReaderContentPagerAdapter.ContentListener, ReaderPostAdapter.ItemStateListener
{
	/**
	 * The drawer side; the same value is used to open it, to draw its shadow and to test whether
	 * it is open.
	 */
	private static final int GRAVITY = Gravity.RIGHT;
	
	/**
	 * Delay in milliseconds before queued fade-out messages fire.
	 */
	private static final int AUTO_FADE_WAIT_DURATION = 3000;
	private static final int AUTO_FADE_ACTION_BAR = 1;
	private static final int AUTO_FADE_MENU_BUTTON = 2;
	
    /**
     * The handler holds the fragment only weakly, so delayed messages still queued don't keep it
     * in memory.
     */
    private Handler autoFadeHandler = new AutoFadeHandler(this);
	
	private DrawerLayout drawerLayout = null;
	/**
	 * Kept across calls to initializeContent, so a drawer open before a rebuild is opened again.
	 */
	private boolean isDrawerOpen = false;
	private ReaderPostAdapter adapter = null;
	private ReaderHandler readerHandler = null;
	private SharingData sharingData = null;
	
	/**
	 * Once set by the share menu listener, onSelectedItemContentPageLoaded no longer hides the
	 * chrome.
	 */
	private boolean showsChromeOnPageLoaded = false;
	
	private static class AutoFadeHandler extends Handler
	{
		private final WeakReference<ReaderPostFragment> fragmentRef;
		
		AutoFadeHandler(ReaderPostFragment fragment)
		{
			this.fragmentRef = new WeakReference<ReaderPostFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final ReaderPostFragment fragment = this.fragmentRef.get();
			// The fragment was already collected, so the message is dropped.
			if (fragment == null)
			{
				return;
			}
			
			switch (msg.what)
			{
			case AUTO_FADE_ACTION_BAR:
				fragment.showActionBar(false);
				break;

			case AUTO_FADE_MENU_BUTTON:
				fragment.showFeedMenuButtonAnimated(false);
				break;
			}
		}
	}
	
	@SuppressLint("ValidFragment")
	public ReaderPostFragment(NavigationHandler handler)
	{
		super(handler);
		// The cast requires the handler to be a ReaderHandler; any other handler throws
		// ClassCastException here.
		this.readerHandler = (ReaderHandler)handler;
	}
	
	public ReaderPostFragment()
	{
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return R.layout.table_drawer;
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return R.color.table_drawer_background;
	}
	
    @Override
	protected void setupTableRowAdapter()
	{
		// With no rows, no adapter is created and the list stays empty.
		if (this.readerHandler.tableRows != null)
		{
			// create new adapter
			this.adapter = new ReaderPostAdapter(getActivity(), getRecyclerView(), this, GlideApp.with(this), getRowLayoutResourceId(), this.readerHandler.tableRows);
			this.adapter.setItemStateListener(this);
			
			this.setRecyclerViewAdapter(this.adapter);
		}
	}
	
	@Override
	protected void addMenuItems(Menu menu)
	{
		super.addMenuItems(menu);
		
		// add sharing menu items
		TCAShareActionProvider.setup(this.getActivity(), menu, this.sharingData, this.getOnPreparedShareMenuListener());
	}
	
	@Override
	public void initializeContent()
	{
		// set scroll position before main content initialization
		this.scrollPosition = this.readerHandler.selectedIndex;
		
		super.initializeContent();
		
		final ViewPager pager = (ViewPager)this.findViewById(R.id.viewPager);
		// On a rebuild the existing pager adapter is only notified, so the pager keeps its current
		// page.
		if (pager.getAdapter() != null)
		{
			pager.getAdapter().notifyDataSetChanged();
		}
		else
		{
			ReaderContentPagerAdapter adapter = new ReaderContentPagerAdapter(getActivity(), this.readerHandler);
			adapter.setItemListener(this);
			pager.setAdapter(adapter);
			// The pager jumps to the selected post without animation.
			pager.setCurrentItem(this.readerHandler.selectedIndex, false);
			pager.addOnPageChangeListener(getOnPageChangeListener());
		}
		
		// set listener on drawer menu button
		View v = this.findViewById(R.id.drawer_menu_button);
		if (v != null)
		{
			v.setOnClickListener(this);
		}
		
		// add listeners when using drawer
		if (this.contentRootView instanceof DrawerLayout)
		{
			this.drawerLayout = (DrawerLayout)this.contentRootView;
			// Locked closed, so swipes cannot open the drawer; it opens only through the calls to
			// openDrawer below and in onClick.
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
			this.drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
			this.drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, GRAVITY);
			
			// set listeners to toggle drawer lock mode
			this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public void onDrawerOpened(View drawer)
				{
					isDrawerOpen = true;
					// The app-level drawer is locked while this one is open, and unlocked again
					// when it closes.
					AppMenuController.setDrawerLocked(getActivity(), true);
				}
			
				@Override
				public void onDrawerClosed(View drawer)
				{
					isDrawerOpen = false;
					AppMenuController.setDrawerLocked(getActivity(), false);
				}
			});

			this.drawerLayout.setFocusableInTouchMode(false);
			
			// reopen drawer if it was open
			if (this.isDrawerOpen)
			{
				// The drawer is opened again after the views are rebuilt, for example after
				// rotation.
				this.drawerLayout.openDrawer(GRAVITY);
			}
		}
		else
		{
			this.drawerLayout = null;
		}
		
		// hide action bar in landscape orientation
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.showActionBar(false);
		}
	}
	
    @Override
    public boolean onBackKeyPressed()
    {
		// Returns true to consume the back press only when the drawer was open; otherwise the
		// caller handles it.
		if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GRAVITY))
		{
			this.drawerLayout.closeDrawers();
			return true;
		}
    	
    	return false;
    }
	
	@Override
	public void onClick(View v)
	{
		if (this.canClickItem(v))
		{
			TableRow item = (TableRow) v.getTag();
			// indexOf gives -1 if the tapped row is no longer in the list.
			int index = this.readerHandler.tableRows.indexOf(item);
	    	int oldIndex = this.readerHandler.selectedIndex;
			// Tapping the row that is already selected skips all updates and only closes the
			// drawer.
			if (index != oldIndex)
			{
				// set selected index
				this.readerHandler.selectedIndex = index;

				// mark as read
				this.readerHandler.setItemRead(item);
				
				if (this.getRecyclerView() != null)
				{
					// update rows that need refreshing
					RecyclerView.Adapter adapter = this.getRecyclerView().getAdapter();
					if (adapter != null)
					{
						// Refreshing both rows moves the selection highlight and redraws the newly
						// read row.
						adapter.notifyItemChanged(oldIndex);
						adapter.notifyItemChanged(this.readerHandler.selectedIndex);
					}
					
					this.getRecyclerView().scrollToPosition(index);
				}

				if (this.adapter != null)
				{
					// update PagerAdapter
					ViewPager pager = (ViewPager)this.findViewById(R.id.viewPager);
					if (pager != null)
					{
						// disable smooth scrolling if paging through more than 1 page
						if (Math.abs(this.readerHandler.selectedIndex - oldIndex) > 1)
						{
							pager.setCurrentItem(index, false);
						}
						else
						{
							pager.setCurrentItem(index);
						}
					}
					
					// reduce item click cooldown
					this.lastItemClickTimestamp -= 1500L;
				}
			}
			
			// close drawer
			if (this.drawerLayout != null)
			{
				this.drawerLayout.closeDrawers();
			}
		}
		else if (v.getId() == R.id.drawer_menu_button && this.drawerLayout != null)
		{
			// Pending fades are cancelled and the action bar hidden before the drawer opens, so no
			// queued message changes the chrome while the drawer is open.
			this.unscheduleAutoHideUI();
			this.showActionBar(false);
			this.drawerLayout.openDrawer(GRAVITY);
		}
	}
	
	@Override
	public void onContentScrollFast()
	{
		// show feed menu button; cancel any sort of auto-fading that may have been scheduled and schedule fade-out
		this.showFeedMenuButtonAnimated(true);
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentScrollVertical(boolean scrollingUp)
	{
		// show or fade-out chrome based on scroll direction
		this.showActionBar(scrollingUp);
		// Each scroll restarts the 3-second window, so the chrome fades only after scrolling
		// stops.
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentTapped()
	{
		// toggle action bar; cancel any sort of auto-fading that may have been scheduled and schedule fade-out
		boolean show = !this.isActionBarShowing();
		this.showActionBar(show);
		this.showFeedMenuButtonAnimated(show);
		
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onContentTouch(View v, MotionEvent event)
	{
	}
	
	/**
	 * Called after each page change, whether from swiping or from a row tap that moves the pager.
	 */
	public void onItemContentPaged()
	{
		// reset active hide chrome
		this.showActionBar(false);
		this.showFeedMenuButtonAnimated(true);
		this.scheduleAutoHideUI();
	}
	
	@Override
	public void onSelectedItemContentLoaded(TableRow item)
	{
		Object obj = item.getHandler();
		if (obj == null)
		{
			return;
		}
		
		// The cast assumes every item handler here is a BrowserContentHandler.
		BrowserContentHandler handler = (BrowserContentHandler)obj;
		
		// set title
		String title = (StringUtils.isNotEmpty(handler.title)) ? handler.title : "";
		this.setTitle(title);
		
		// update sharing data
		if (this.sharingData != handler.sharingData)
		{
			this.sharingData = handler.sharingData;
			this.refreshOptionsMenu();
		}
	}
	
	@Override
	public void onSelectedItemContentPageLoaded()
	{
		// only hide chrome if showing chrome has not been programmatically set (via touch/immediate chrome needs)
		if (this.showsChromeOnPageLoaded)
		{
			return;
		}
		
		this.showActionBar(false);
		this.showFeedMenuButtonAnimated(false);
	}
	
	public void scheduleAutoHideUI()
	{
		// unschedule auto hide
		this.unscheduleAutoHideUI();
		
		// queue chrome fade-out
		if (this.autoFadeHandler != null)
		{
			Message message = this.autoFadeHandler.obtainMessage(AUTO_FADE_ACTION_BAR);
			this.autoFadeHandler.sendMessageDelayed(message, AUTO_FADE_WAIT_DURATION);

			message = this.autoFadeHandler.obtainMessage(AUTO_FADE_MENU_BUTTON);
			// Both fades share the same delay, so the action bar and menu button disappear
			// together.
			this.autoFadeHandler.sendMessageDelayed(message, AUTO_FADE_WAIT_DURATION);
		}
	}

	@Override
	public void setupItemState(int index, View view, TableRow item)
	{
		// The row at selectedIndex is drawn as selected and is never dimmed as read.
		this.updateItemViewState(view, item, index == this.readerHandler.selectedIndex);
	}
	
	@Override
	protected boolean supportsConnectionBar()
	{
		return false;
	}
	
	public void showActionBar(boolean show)
	{
		if (getActivity() instanceof FullscreenFragmentActivity)
		{
			((FullscreenFragmentActivity)getActivity()).setActionBarShown(show);
		}
	}

	public void unscheduleAutoHideUI()
	{
		this.autoFadeHandler.removeMessages(AUTO_FADE_ACTION_BAR);
		this.autoFadeHandler.removeMessages(AUTO_FADE_MENU_BUTTON);
	}

	private boolean isActionBarShowing()
	{
		return ((getActivity() instanceof FullscreenFragmentActivity) && ((FullscreenFragmentActivity)getActivity()).isActionBarShowing());
	}
	
	private void showFeedMenuButtonAnimated(boolean show)
	{
		// Fades the drawer menu button in or out.
		ViewUtils.setVisibilityAnimated(this.findViewById(R.id.drawer_menu_button), show, getActivity());
	}

	private void updateItemViewState(View itemView, TableRow item, boolean selected)
	{
		// nothing to update without a view
		if (itemView == null)
		{
			return;
		}
		
		// dim read items unless selected
		boolean read = false;
		if (!selected)
		{
			read = this.readerHandler.isItemRead(item);
		}
		
		int[] viewIds = new int[] {R.id.row_name, R.id.row_date, R.id.row_alt};
		for (int viewId : viewIds)
		{
			View view = itemView.findViewById(viewId);
			// Read rows have their name, date and extra text at half opacity.
			ViewUtils.setAlpha(view, ((read) ? 0.5f : 1f));
		}
		
		itemView.setSelected(selected);
		
		// reset container alpha
		ViewUtils.setAlpha(itemView.findViewById(R.id.cell_container), 1f);
	}
	
	/**
	 * Internal listener for viewpager page change events.
	 */
	private ViewPager.SimpleOnPageChangeListener getOnPageChangeListener()
	{
		return new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// The old index is read before it is overwritten, so its row can be refreshed
				// below.
				int oldIndex = readerHandler.selectedIndex;
				// Position comes from the pager, whose pages follow tableRows, so it indexes the
				// same list.
				TableRow item = readerHandler.tableRows.get(position);
				
				// set selected index
				readerHandler.selectedIndex = position;
				
				// set selected item as read
				readerHandler.setItemRead(item);

				if (getRecyclerView() != null)
				{
					// update rows that need refreshing
					RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
					if (adapter != null)
					{
						adapter.notifyItemChanged(oldIndex);
						adapter.notifyItemChanged(readerHandler.selectedIndex);
					}
					
					// Keeps the drawer list scrolled to the post now shown in the pager.
					getRecyclerView().scrollToPosition(position);
				}
				
				onItemContentPaged();
			}
		};
	}
	
	private TCAShareActionProvider.OnPreparedSubMenuListener getOnPreparedShareMenuListener()
	{
		return new TCAShareActionProvider.OnPreparedSubMenuListener()
		{
			@Override
			public void onPrepared()
			{
				// show chrome until content page finishes loading
				showsChromeOnPageLoaded = true;
				unscheduleAutoHideUI();
			}
		};
	}
}
