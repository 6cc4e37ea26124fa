package com.lanmetra.thechurchapp.handlers.blockPage

import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.resources.R

class ModalBlockPageActivity : FullscreenFragmentActivity() {
    protected override val layoutId: Int
        get() = R.layout.modal_fragment_host_activity
}
