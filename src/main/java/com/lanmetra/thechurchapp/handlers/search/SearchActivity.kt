/*
 * Search host activity whose options menu is always shown, skipping the parent's preparation.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class SearchActivity : FragmentHostActivity() {
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
