/*
 * Connects a BottomNavigationView menu and a ViewPager2 to the tab list kept by
 * FragmentTabAdapter. When tabs change, onTabsUpdated resizes the menu to match the tab count, up
 * to five, and then fills each menu item's title, content description and icon. Icons are loaded
 * from a remote URL through Glide when there is one, and otherwise come from bundled drawables.
 * Choosing a menu item turns its id into a tab index and calls selectTab. The activateTab override
 * then moves the pager and sets the host activity's title before the base class activates the tab.
 */
package com.lanmetra.thechurchapp

import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.glide.GlideApp
import com.lanmetra.util.glide.GlideUtil
import java.lang.ref.WeakReference

class BottomTabAdapter(hostActivity: MainActivity, contentView: View) : FragmentTabAdapter(hostActivity),
    NavigationBarView.OnItemSelectedListener {

    companion object {
        /**
         * Computed once from the application context, then used as both width and height when
         * asking each item for its best icon URL.
         */
        private val tabIconSize = TheChurchApp.getAppContext().resources.getDimension(R.dimen.bottom_tab_icon_size).toInt()
    }

    /**
     * Held weakly so the adapter does not keep the activity alive. Each use calls get() and skips
     * its work when the activity is gone.
     */
    private val activityRef = WeakReference(hostActivity)
    val bottomTabBar: BottomNavigationView? = contentView.findViewById(R.id.bottom_tabbar)
    private val viewPager: ViewPager2? = contentView.findViewById(R.id.viewPager)

    init {
        bottomTabBar?.setOnItemSelectedListener(this)
        viewPager?.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        viewPager?.adapter = this
        // Swiping is turned off, so pages change only through menu selection and activateTab.
        viewPager?.isUserInputEnabled = false
    }


    /**
     * Looks up a drawable named "icon_tabbar_" plus the name, for example "home" gives
     * icon_tabbar_home. getIdentifier returns 0 when there is no such drawable, so a missing name
     * or a null name falls back to the blank icon. Returns null once the activity is gone.
     */
    private fun getTabIcon(name: String?): Drawable? {
        val activity = activityRef.get() ?: return null

        var iconResourceId = R.drawable.icon_tabbar_blank
        if (name != null) {
            val id = activity.resources.getIdentifier("icon_tabbar_${name}","drawable", activity.packageName)
            if (id != 0) {
                iconResourceId = id
            }
        }
        return ContextCompat.getDrawable(activity, iconResourceId)
    }

    /**
     * Adds or removes menu items until the menu has as many items as there are tabs. Example: a
     * 5-item menu and 3 tabs give diffCount 2, so items 4 and then 3 are removed. A 2-item menu
     * and 4 tabs give diffCount -2, so items at indexes 2 and 3 are added.
     */
    private fun syncMenuItemCount() {
        if (viewPager == null || bottomTabBar == null || items == null) {
            return
        }
        val menu = bottomTabBar.menu
        val menuItemCount = menu.size()
        val itemCount = items?.size ?: menu.size()
        val diffCount = menuItemCount - itemCount
        if (diffCount > 0) {
            val menuSize = menu.size() - 1
            for (i in menuSize downTo  menuSize - diffCount + 1) {
                menu.removeItem(i)
            }
        } else if (diffCount < 0) {
            val endingMenuIndex = menu.size() + -(diffCount) - 1
            for (index in menu.size()..endingMenuIndex) {
                if (index >= 5) {
                    break
                }
                // Each added item uses its index as both its id and its order, which lets
                // onNavigationItemSelected treat the id as the tab index.
                menu.add(0, index, index, "").setIcon(R.drawable.icon_tabbar_blank)
            }
        }
    }

    private fun updateMenuItems() {
        if (viewPager == null || bottomTabBar == null || items == null) {
            return
        }

        val items = items ?: return
        for ((index, itemDef) in items.withIndex()) {
            // Stops at five, matching the cap in syncMenuItemCount and in the pager's item count.
            if (index >= 5) {
                break
            }

            val iconTarget = IconTarget(menuItem = bottomTabBar.menu.getItem(index))
            val iconMenuItem = iconTarget.menuItem
            MenuItemCompat.setContentDescription(iconMenuItem, itemDef.name)
            iconMenuItem.title = itemDef.name
            // A null URL means the item has no image that fits, so the bundled icon named by
            // itemDef.icon is used instead.
            val iconUrl: String? = itemDef.images?.getOptimalUrlString(tabIconSize, tabIconSize, null)

            val context = activityRef.get()
            if (iconUrl != null && context != null) {
                GlideUtil.load(iconUrl, GlideApp.with(context))
                    .placeholder(R.drawable.icon_tabbar_blank)
                    .into(iconTarget)
            } else {
                iconTarget.menuItem.setIcon(getTabIcon(itemDef.icon))
            }
        }
    }

    /**
     * Jumps the pager straight to the page with no animation. The title is set only while the
     * bottom bar is shown, and it is empty when the index has no item.
     */
    override fun activateTab(index: Int) {
        viewPager?.setCurrentItem(index, false)

        if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            val activity = activityRef.get()
            if (activity != null) {
                val title = items?.get(index)?.name ?: ""
                activity.setTitle(title)
            }
        }

        val fragAdapter = items?.get(index)?.navigationHandler
        if (fragAdapter != null) {
            // The title is clickable only when the tab's handler supports the action bar title
            // item. When there is no handler, the title's clickable state is left as it was.
            activityRef.get()?.setTitleClickable(fragAdapter.supportsActionItem(R.id.actionbar_title))
        }

        super.activateTab(index)
    }

    /**
     * setTabs calls this before it clamps the selection and reconciles handlers, so the menu is
     * built from the new item list.
     */
    override fun onTabsUpdated() {
        super.onTabsUpdated()
        if (items != null && ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            syncMenuItemCount()
            updateMenuItems()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (items == null) {
            return false
        }

        // Menu items added by syncMenuItemCount have an id equal to their position, so the id is
        // used directly as the tab index.
        val index = item.itemId
        selectTab(index)
        return true
    }

    /**
     * Glide target tied to one menu item. It shows the placeholder and then the loaded drawable,
     * and goes back to the blank icon when the load is cleared.
     */
    private class IconTarget(val menuItem: MenuItem) : CustomTarget<Drawable>() {

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            menuItem.setIcon(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            menuItem.setIcon(R.drawable.icon_tabbar_blank)
        }
    }
}
