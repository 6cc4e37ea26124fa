/*
 * Differs from FullscreenFragmentActivity only by returning the modal host layout id.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.resources.R

class ModalBlockPageActivity : FullscreenFragmentActivity() {
    override fun getLayoutId(): Int =
        R.layout.modal_fragment_host_activity
}
