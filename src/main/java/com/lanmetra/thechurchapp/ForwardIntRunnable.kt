/*
 * When run, passes the stored value to AppUtil.updateChatBadge.
 */
package com.lanmetra.thechurchapp

import com.lanmetra.util.AppUtil

internal class ForwardIntRunnable(private val value: Int) : Runnable {
    override fun run() {
        AppUtil.updateChatBadge(value)
    }
}
