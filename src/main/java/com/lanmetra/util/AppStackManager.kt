/*
 * Keeps an ordered stack of ApplicationInstance objects where index 0 is the first instance and
 * currentInstanceIndex, normally the last index, marks the current one. Most getters reach the
 * current entry through currentInstanceOrCreate, which seeds an empty list and clamps a stale
 * index. Pop and set operations trim entries from the top. backupInstances snapshots the list so
 * that restoreBackup can later cut back to the first instance, re-append the snapshot above it,
 * and hand the new current instance to the foreground activity.
 */
package com.lanmetra.util

import android.util.Log
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.Lanmetra
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType
import java.lang.reflect.Type
import java.util.ArrayList

open class AppStackManager {
    private val instances = ArrayList<ApplicationInstance>()
    private var backupInstances: ArrayList<ApplicationInstance>? = null
    /**
     * -1 means unset; any value outside 0..size-1 is reset to the last index on the next
     * currentInstanceOrCreate access.
     */
    private var currentInstanceIndex = -1

    val activeInstance: ApplicationInstance
        get() {
            val instance = currentInstanceOrCreate
            // When StringUtils.isEmpty reports the current instance's providers as non-empty, the
            // first instance is returned instead of the current one.
            return if (!StringUtils.isEmpty(instance.authManager?.providers)) firstInstance else instance
        }

    val containerAppInstance: ApplicationInstance
        get() = if (Lanmetra.isAppUtility() && instances.size > 1) instances[1] else ApplicationInstance.getCurrentInstance()

    open fun getType(): Type = ApplicationInstance::class.java

    val currentInstanceOrCreate: ApplicationInstance
        get() {
            if (instances.size == 0)
                // An empty list is seeded with one instance for a fixed key, so this getter always
                // has an entry to return.
                instances.add(ServiceLocator.createApplicationInstance("3DD475"))

            // For example, with two instances and an index of -1 or 5, the index becomes 1.
            if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1)
                currentInstanceIndex = instances.size - 1

            return instances[currentInstanceIndex]
        }

    open val rootContainerInstance: ApplicationInstance
        get() = if ((Lanmetra.isAppUtility() || firstInstance.isContainerApp) && instances.size > 1) instances[1] else ApplicationInstance.getRootInstance()

    fun getAppInstance(appKey: String): ApplicationInstance {
        // Searching from the top means the newest match wins among duplicate keys; an unmatched
        // key appends a new instance without moving currentInstanceIndex.
        for (i in instances.size - 1 downTo 0) {
            val instance = instances[i]
            if (instance.appKey.equals(appKey, ignoreCase = true)) return instance
        }

        val instance = ServiceLocator.createApplicationInstance(appKey)
        instances.add(instance)
        return instance
    }

    fun getInstanceCount(): Int {
        return instances.size
    }

    fun getPreviousInstance(): ApplicationInstance? {
        return if (instances.size > 1) instances[instances.size - 2] else null
    }

    val firstInstance: ApplicationInstance
        get() = if (instances.size > 1) instances[0] else currentInstanceOrCreate

    val rootInstance: ApplicationInstance
        get() = if (Lanmetra.isAppUtility() && instances.size > 1) instances[1] else ApplicationInstance.getRootInstance()

    fun hasAppKey(appKey: String?): Boolean {
        if (appKey == null) return false

        for (instance in instances) {
            if (instance.appKey.equals(appKey, ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    fun clearSessions() {
        for (instance in instances) {
            // Every instance loses its token and logs out each provider; afterwards the apps
            // favorites list is refreshed when the root instance has favorites enabled.
            instance.appUser.setSapToken(null)
            if (instance.authManager?.providers != null) {
                for (provider in instance.authManager?.providers!!)
                    provider?.logout()
            }
        }

        if (ApplicationInstance.getRootInstance().isFavoritesEnabled) {
            FavoritesHandlers.instance!!.getHandler(FavoritesType.APPS)!!.refresh()
        }
    }

    fun popCurrentInstance(): ApplicationInstance? {
        var removed: ApplicationInstance? = null
        // Nothing is removed while the index is -1; decrementing makes the entry below the removed
        // one current.
        if (currentInstanceIndex >= 0) {
            removed = instances[currentInstanceIndex]
            Log.d("AppStackManager", "Removing instance " + removed.appKey)
            instances.removeAt(currentInstanceIndex)
            currentInstanceIndex--
        }

        return removed
    }

    fun popUntil(appInstance: ApplicationInstance) {
        if (currentInstanceOrCreate === appInstance) return

        while (currentInstanceOrCreate !== appInstance) popCurrentInstance()
    }

    fun clearBackup() {
        if (backupInstances != null)
            backupInstances!!.clear()
    }

    fun restoreBackup() {
        if (backupInstances != null && backupInstances!!.size > 0) {
            // With a backup [A,B,C] and a stack [A,D], D is popped, B and C are appended after A,
            // and the index becomes 2.
            popUntil(firstInstance)

            if (backupInstances!!.size > 1) {
                for (i in 1 until backupInstances!!.size) {
                    instances.add(backupInstances!![i])
                }
            }

            currentInstanceIndex = instances.size - 1
            clearBackup()

            // In app-utility mode, landing back on the root instance finishes the current
            // activity; otherwise a MainActivity applies the restored instance.
            if (Lanmetra.isAppUtility() && currentInstanceOrCreate === ApplicationInstance.getRootInstance()) {
                TheChurchApp.getCurrentActivity().finish()
            } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                (TheChurchApp.getCurrentActivity() as MainActivity).applyInstance(currentInstanceOrCreate)
            }
        }
    }

    fun backupInstances() {
        if (instances.size > 0) {
            if (backupInstances == null)
                backupInstances = ArrayList()

            // Only references are copied, so changes made to the instances themselves also appear
            // in the backup.
            backupInstances!!.clear()
            for (appInstance in instances)
                backupInstances!!.add(appInstance)
        }
    }

    fun setCurrentInstance(value: ApplicationInstance) {
        var instance: ApplicationInstance? = null
        // Entries above value are removed from the top down, so [A,B,C] with B becomes [A,B] with
        // index 1; if value is absent, every entry is removed and the index stays as it was.
        for (i in instances.size - 1 downTo 0) {
            instance = instances[i]
            if (instance === value) {
                currentInstanceIndex = i
                break
            } else {
                instances.removeAt(i)
                instance = null
            }
        }

        if (instance != null)
            Log.d("AppStackManager", String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", instance.appKey, instance.isSubApp))
    }

    companion object
}
