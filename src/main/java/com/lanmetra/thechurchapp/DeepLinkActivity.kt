/*
 * Relays incoming link intents to SplashActivity: setClass re-targets the same intent, keeping its
 * action, data and extras, and this activity then finishes. A first launch and onNewIntent both
 * take this path.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DeepLinkActivity : AppCompatActivity() {
    private fun forwardToSplash(intent: Intent?) {
        // A null intent forwards nothing and leaves this activity open.
        if (intent == null) {
            return
        }
        intent.setClass(this, SplashActivity::class.java)
        startActivity(intent)

        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        forwardToSplash(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        forwardToSplash(intent)
    }

    companion object
}
