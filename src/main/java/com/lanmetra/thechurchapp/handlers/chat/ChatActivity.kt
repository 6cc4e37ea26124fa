/*
 * Activity that hosts the chat screen and shows its options menu without running the base
 * preparation.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class ChatActivity : FragmentHostActivity() {
    override fun onPrepareOptionsMenu(menu: Menu): Boolean = true
}
