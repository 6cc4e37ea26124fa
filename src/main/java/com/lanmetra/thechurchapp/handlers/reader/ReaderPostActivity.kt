/*
 * Reader post screen that pins its fragment container to the top of the parent after the base
 * layout update.
 */
package com.lanmetra.thechurchapp.handlers.reader

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.resources.R

class ReaderPostActivity : FullscreenFragmentActivity() {
    public override fun updateContentLayout() {
        super.updateContentLayout()
        val fragmentContainer = findViewById<View>(R.id.fragment_container)

        val layoutParams = fragmentContainer.layoutParams as? ConstraintLayout.LayoutParams
        // 0 is ConstraintLayout's parent id and -1 clears the old top-to-bottom link; if the
        // params are not ConstraintLayout params, nothing changes.
        layoutParams?.topToTop = 0
        layoutParams?.topToBottom = -1
        layoutParams?.let { fragmentContainer.layoutParams = it }
    }
}
