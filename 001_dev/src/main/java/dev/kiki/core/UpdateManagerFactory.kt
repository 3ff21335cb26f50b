package dev.kiki.core

import a.EmptyUpdateManager
import android.content.Context

/**
 * This class helps to create instance of type [UpdateManager]
 */
object UpdateManagerFactory {

    private var instance: UpdateManager? = null

    /**
     * returns the shared instance of [UpdateManager], creating it on first call
     * @param context application context
     * @return updateManager object
     */
    @JvmStatic
    fun create(context: Context): UpdateManager {
        // Built on the first call and reused afterwards; context is never read, so any Context
        // works.
        if (instance == null) {
            instance = EmptyUpdateManager()
        }
        return instance!!
    }
}
