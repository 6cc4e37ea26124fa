/*
 * Drives a TabLayout and a ViewPager2 inside a SubtabsFragment from the tab list kept by
 * FragmentTabAdapter. A TabLayoutMediator labels each tab with its item's name. Selecting a tab
 * calls selectTab, and the activateTab override moves the pager with no animation before the base
 * class activates the tab. The bar's colors come from the theme's "subtabBar" palette. releaseTabs
 * destroys the handlers and then detaches the listener and the adapter.
 */
package com.lanmetra.thechurchapp

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ViewUtils

class SubtabsAdapter(hostFragment: SubtabsFragment): FragmentTabAdapter(hostFragment), TabLayout.OnTabSelectedListener {

    /**
     * The non-null cast throws if no tab_layout view is found, while the pager is allowed to be
     * missing.
     */
    private val tabLayout: TabLayout = hostFragment.findViewById(R.id.tab_layout) as TabLayout
    private val viewPager: ViewPager2? = hostFragment.findViewById(R.id.viewPager) as ViewPager2?

    init {
        viewPager?.adapter = this
        viewPager?.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        tabLayout.addOnTabSelectedListener(this)
        // Swiping is turned off, so only tab selection changes the page.
        viewPager?.isUserInputEnabled = false
        if (viewPager != null) {
            val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = items?.get(position)?.name
            }
            tabLayoutMediator.attach()
        }

        // Color the tab bar from the theme's subtab bar palette.
        val palette = ApplicationInstance.getInstanceForTheming()!!.displayOptions.getPalette("subtabBar")
        val backgroundColor = palette.primaryColor
        val selectedTextColor = palette.primaryAccentColor
        val textColor = palette.secondaryAccentColor
        tabLayout.setBackgroundColor(backgroundColor)
        // Unselected tabs use the secondary accent color, while the selected tab and its indicator
        // use the primary accent color.
        tabLayout.setTabTextColors(textColor, selectedTextColor)
        tabLayout.setSelectedTabIndicatorColor(selectedTextColor)
        ViewUtils.styleTabLayout(tabLayout, true)
    }


    override fun activateTab(index: Int) {
        viewPager?.setCurrentItem(index, false)
        super.activateTab(index)
    }

    override fun releaseTabs() {
        super.releaseTabs()
        tabLayout.removeOnTabSelectedListener(this)
        tabLayout.setupWithViewPager(null)
        viewPager?.adapter = null
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (items == null || tab == null) {
            return
        }

        // Tab positions line up with indexes in the item list, since the mediator builds one tab
        // per pager page.
        val tabIndex = tab.position
        selectTab(tabIndex)
    }

    /**
     * Nothing is needed here, because selectTab already deactivates the previously selected tab.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }
}
