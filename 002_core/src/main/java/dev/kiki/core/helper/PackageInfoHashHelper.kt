/*
 * Collects file-name and hash pairs for the installed app's split APKs and its expansion (OBB)
 * files. Both methods read the app Context lazily from the service locator's map, keyed by the
 * Context class name, so that entry must be registered before either method is first called. Split
 * hashes come from the package's split source directories, and OBB hashes from two candidate files
 * supplied by AppObbStorageBehaviour.
 */
package dev.kiki.core.helper

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.core.extension.hash
import dev.kiki.core.model.ObbInfo
import dev.kiki.core.model.SplitInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import java.io.File

object PackageInfoHashHelper {

    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSplitApkHash(): List<SplitInfo>? {
        // Returns null rather than an empty list when applicationInfo or its split directories are
        // absent.
        return PackageManager.getPackageInfo(context)
            .applicationInfo?.splitPublicSourceDirs?.map {
                File(it)
            }?.map {
                SplitInfo(it.name, "${it.hash()}")
            }
    }

    fun getObbApkHash(): List<ObbInfo> {
        // Two lookups with different flag combinations. Either may return null.
        val expansionPackFileList = listOf(
            AppObbStorageBehaviour().getExternalExpansionPackFile(context, true, false),
            AppObbStorageBehaviour().getExternalExpansionPackFile(context, false, false),
        )

        val result = arrayListOf<ObbInfo>()
        for (item in expansionPackFileList) {
            // Missing files and files whose hash is null are skipped, so the result can be empty.
            if (item != null && item.exists()) {
                val obbHash = item.hash()
                if (obbHash != null)
                    result.add(ObbInfo(item.name, "$obbHash"))
            }
        }

        return result
    }

}
