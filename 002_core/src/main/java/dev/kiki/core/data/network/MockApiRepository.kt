/*
 * Decides which APIs get mocked by matching a name exactly, and case-sensitively, against a fixed
 * list.
 */
package dev.kiki.core.data.network

class MockApiRepository {
    fun isMockApiEnable(apiName: String): Boolean = apiName in mockApiNames

    companion object {
        private val mockApiNames = listOf(
            "GetAppUpdateInfoRequest",
            "GetAppDownloadInfoRequest"
        )
    }
}
