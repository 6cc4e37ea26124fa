/*
 * When run, stores the given sapToken, which may be null, on the app user of the current
 * application instance.
 */
package com.lanmetra.thechurchapp

import com.lanmetra.util.ApplicationInstance

internal class SetSapTokenRunnable(private val sapToken: String?) : Runnable {

    public override fun run() {
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken)
    }
}
