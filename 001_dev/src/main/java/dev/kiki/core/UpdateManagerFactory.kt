package dev.kiki.core

import android.content.Context
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.update.AppUpdateManager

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
        // Built on the first call and reused afterwards; the services live as long as the
        // application, so they keep its context, whichever Context is given.
        if (instance == null) {
            ServiceLocator.initialize(context.applicationContext)
            instance = AppUpdateManager()
        }
        return instance!!
    }
}
