/*
 * Shows a handler's subtabs in a fragment, filling a tab adapter only while the fragment is
 * started. onStart sets the ready flag, and onStop and onSaveInstanceState clear it, so
 * initializeContent does nothing outside that window. onCreateView restores the saved selected
 * index and builds the adapter; initializeContent then passes the handler's tabs and that index to
 * it. The index is saved in the state bundle under "selected_index". The adapter and its tabs are
 * released in onDestroyView except during a configuration change.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.FragmentTabAdapter
import com.lanmetra.thechurchapp.SubtabsAdapter
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

open class SubtabsFragment : HandlerFragment {

    /**
     * Set in onStart and cleared in onStop and onSaveInstanceState; initializeContent returns
     * early while it is false.
     */
    private var isReadyForContent = false
    private var selectedIndex = 0
    private var initializing = false
    protected var adapter: FragmentTabAdapter? = null
    private var errorFragment: ErrorFragment? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler): super(handler)
    constructor(): super()

    override fun getLayoutResourceId() : Int { return R.layout.fragment_subtabs }

    override fun initializeContent() {
        if (!isReadyForContent) return
        initializing = true
        if (handler != null) {
            // The cast assumes the handler is a SubtabsHandler, so any other handler type throws
            // ClassCastException here.
            val tabs = (handler as SubtabsHandler).tabs
            // Does nothing before onCreateView has built the adapter or after onDestroyView has
            // dropped it.
            adapter?.setTabs(tabs, selectedIndex)
        }
        showContent()
        initializing = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initializing = true
        if (savedInstanceState != null) {
            // Restores the tab chosen before the state was saved, so the next initializeContent
            // selects it again; without a bundle it stays 0.
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        val color = ColorUtils.toColor(ApplicationInstance.getThemePalette().primary)
        setBackgroundColor(color)

        this.adapter = SubtabsAdapter(this)

        return view
    }

    override fun onDestroyView() {
        val activity = activity
        // During a rotation or other configuration change the adapter is neither released nor
        // cleared; only a real teardown releases its tabs.
        if (activity != null && !activity.isChangingConfigurations()) {
            adapter?.releaseTabs()
            adapter = null
        }
        errorFragment = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reads the live selection from the adapter, falling back to 0 once the adapter is gone,
        // and keeps a copy in selectedIndex.
        selectedIndex = if (adapter != null) adapter!!.selectedPosition else 0
        outState.putInt("selected_index", selectedIndex)
        // Stops initializeContent from running after the state is saved, until the next onStart.
        isReadyForContent = false
    }

    override fun onStart() {
        isReadyForContent = true
        super.onStart()
    }

    override fun onStop() {
        isReadyForContent = false
        super.onStop()
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }

    override fun supportsConnectionBar(): Boolean {
        // The connection bar is allowed only for a handler with no content, and then only if the
        // base class allows it; with no handler it is never shown.
        return if (handler != null && !(handler as SubtabsHandler).hasContent()) {
            super.supportsConnectionBar()
        } else false
    }
}
