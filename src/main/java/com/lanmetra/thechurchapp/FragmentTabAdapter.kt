/*
 * Holds the list of navigation items for a ViewPager2, along with the selected index, and serves
 * each page's fragment from its item's navigationHandler. setTabs swaps in the new list and lets
 * subclasses react through onTabsUpdated. It then clamps the requested selection, carries handlers
 * over from the old list, refreshes the pager and selects the clamped tab, in that order.
 * selectTab tells the previously selected HandlerFragment it is inactive before activateTab loads
 * the new handler's data and marks its fragment active.
 */
package com.lanmetra.thechurchapp

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationItem

open class FragmentTabAdapter : FragmentStateAdapter {

    companion object {
        private const val MAX_SINGLE_ADAPTER_TAB_COUNT = 5
    }

    private var tabs: MutableList<NavigationItem>? = null
    /**
     * Non-null only while setTabs runs, where it holds a copy of the old list for
     * reconcileHandlers.
     */
    private var previousTabs: MutableList<NavigationItem>? = null

    val items: List<NavigationItem>?
        get() = tabs

    /**
     * One entry per index shared by the old and new lists, telling whether that index kept its
     * previous handler. It is rebuilt by each reconcileHandlers call.
     */
    private val reusedHandlers = mutableListOf<Boolean>()

    /**
     * -1 means nothing is selected, and selectedItem then returns null.
     */
    private var selectedIndex: Int = -1

    val selectedItem: NavigationItem?
        get() = if (selectedIndex >= 0) tabs?.get(selectedIndex) else null
    val selectedPosition: Int
        get() = selectedIndex


    constructor(activity: FragmentActivity) : super(activity)
    constructor(fragment: Fragment) : super(fragment)


    private fun deactivateTab(position: Int) {
        val fragment = getFragment(position)
        if (fragment is HandlerFragment) {
            fragment.onTabActive(false)
        }
    }

    /**
     * Example with 3 tabs: -3 becomes 0, 7 becomes 2 and 1 stays 1.
     */
    private fun clampIndex(index: Int): Int {
        val last = tabs
        return when {
            index < 0 -> 0
            last != null && index >= last.size -> last.size - 1
            else -> index
        }
    }

    fun selectTab(index: Int) {
        val previousIndex = selectedIndex
        // Picking the tab that is already selected skips deactivation and simply activates it
        // again.
        if (previousIndex >= 0 && previousIndex != index) {
            deactivateTab(previousIndex)
        }
        applySelection(index)
    }

    /**
     * Handlers are compared with ==. An equal handler at the same index is replaced by the
     * previous instance, so that instance and its fragment carry over to the new list.
     */
    private fun reconcileHandlers() {
        val current = tabs
        val previous = previousTabs
        reusedHandlers.clear()

        if (previous == null || current == null) {
            return
        }

        val overlap = minOf(previous.size, current.size)

        // First pass: keep the previous handler where the item at the same index has an equal one.
        for (i in 0..<overlap) {
            val previousTab = previous[i]
            val nextTab = current[i]
            val previousHandler = previousTab.navigationHandler
            val nextHandler = nextTab.navigationHandler

            val reused = previousHandler != null && previousHandler == nextHandler
            if (reused) {
                nextTab.navigationHandler = previousHandler
            }
            reusedHandlers.add(reused)
        }

        // Second pass: give previous items whose handler was not kept a fresh copy of it.
        for (i in previous.size - 1 downTo 0) {
            val previousTab = previous[i]
            val previousHandler = previousTab.navigationHandler
            if (previousHandler?.fragment != null) {
                // Indexes past the shared part have no entry, so old items beyond the new list's
                // length keep their handler without a copy.
                if (i < reusedHandlers.size && !reusedHandlers[i]) {
                    val copyHandler = previousHandler.copy()
                    previousTab.navigationHandler = copyHandler
                }
            }
        }
    }

    /**
     * Does not clamp the index itself, so callers pass one already checked, as setTabs does.
     */
    private fun applySelection(selectedIndex: Int) {
        tabs ?: return

        this.selectedIndex = selectedIndex
        activateTab(selectedIndex)
    }


    open fun activateTab(index: Int) {
        val items = tabs ?: return
        if (index < 0) {
            return
        }

        // An index past the end loads nothing. getFragment then returns an ErrorFragment, which is
        // not a HandlerFragment and is not notified.
        val tab = if (items.size > index) items[index] else null
        tab?.navigationHandler?.loadData()

        val fragment = getFragment(index)
        if (fragment is HandlerFragment) {
            fragment.onTabActive(true)
        }
    }

    /**
     * Destroys the handlers in both lists and drops the lists. selectedIndex is left as it is.
     */
    open fun releaseTabs() {
        val current = tabs
        val previous = previousTabs
        current?.forEach { it.navigationHandler?.destroy() }
        previous?.forEach { it.navigationHandler?.destroy() }
        tabs = null
        previousTabs = null
    }

    /**
     * Returns an ErrorFragment when there are no tabs, the index is past the end, or the item has
     * no handler. With newFragment set to true, the handler resets its fragment before that
     * fragment is returned.
     */
    fun getFragment(index: Int, newFragment: Boolean? = false): Fragment {
        val items = tabs ?: return ErrorFragment()

        Log.d("FragmentTabAdapter", "getFragment($index)")

        val tab = if (items.size > index) items[index] else null
        val handler = tab?.navigationHandler
        if (newFragment == true && handler != null) {
            handler.resetFragment()
        }
        return if (handler != null) handler.fragment else ErrorFragment()
    }

    open fun onTabsUpdated() { }

    fun setTabs(tabs: List<NavigationItem>?, selectedItemIndex: Int) {
        this.previousTabs = this.tabs?.toMutableList()
        this.tabs = tabs?.toMutableList()
        onTabsUpdated()

        val validatedIndex = clampIndex(selectedItemIndex)
        reconcileHandlers()

        // Notifies the pager before applySelection, so the pager already knows the new page count
        // when it moves to the selected page.
        notifyDataSetChanged()
        applySelection(validatedIndex)
        previousTabs = null
    }


    override fun getItemCount(): Int {
        // Example: 7 tabs give 5 pages.
        return minOf(tabs?.size ?: 0, MAX_SINGLE_ADAPTER_TAB_COUNT)
    }

    /**
     * The pager asks for a page here, and the handler's fragment is reset before it is handed
     * over.
     */
    override fun createFragment(position: Int): Fragment = getFragment(position, newFragment = true)
}
