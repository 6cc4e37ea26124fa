/*
 * Click listener that restores the saved app stack on any click and ignores which view was
 * clicked.
 */
package com.lanmetra.thechurchapp

import android.view.View
import com.lanmetra.util.ApplicationInstance

internal object RestoreStackClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        ApplicationInstance.restoreSavedAppStack()
    }
}
