/*
 * Wraps one message sender as both a framework Person and an AndroidX Person, built from the same
 * name and optional bitmap. pushShortcut publishes a long-lived dynamic shortcut tied to that
 * sender and returns its id.
 */
package com.lanmetra.thechurchapp.handlers.notification

import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.core.app.Person as CompatPerson
import androidx.core.graphics.drawable.IconCompat

class SenderShortcut(private val id: String, private val name: String, senderName: String, bitmap: Bitmap?) {
    private val sender: Person = Person.Builder().setName(senderName)
            .setIcon(if (bitmap != null) Icon.createWithBitmap(bitmap) else null)
            .build()
    val compatSender: CompatPerson = CompatPerson.Builder().setName(senderName)
            .setIcon(if (bitmap != null) IconCompat.createWithBitmap(bitmap) else null)
            .build()

    fun pushShortcut(context: Context, intent: Intent): String {
        var builder = ShortcutInfo.Builder(context, id)
                .setLongLived(true)
                .setIntent(intent)
                .setPerson(sender)
                .setShortLabel(name)

        // sender.icon is null when no bitmap was given, so the icon is set only when one exists.
        if (sender.icon != null) {
            builder = builder
                    .setIcon(sender.icon)
        }

        val shortcut = builder
                .build()
        val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        shortcutManager.pushDynamicShortcut(shortcut)
        // This is the id passed to the constructor, since ShortcutInfo keeps the id it was built
        // with.
        return shortcut.id
    }
}
