/*
 * Intercepts OkHttp calls in debug builds and, for API names that MockApiRepository enables,
 * replies with JSON read from the app's assets instead of the server's data. The last URL path
 * segment names the API and its folder under mock. That folder's config.json names a field in the
 * request body, and the field's integer value picks which numbered JSON file to serve. The chosen
 * file can set the status code, a delay and the body, while the real endpoint is still called to
 * supply the rest of the response.
 */
package dev.kiki.core.data.network.interceptor

import android.content.Context

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import dev.kiki.core.data.network.MockApiRepository
import dev.kiki.core.data.network.MockResponseWrapper
import dev.kiki.core.extension.readAsString
import dev.kiki.core.extension.safeGet
import dev.kiki.core.extension.toJsonObject
import dev.kiki.core.helper.BuildInfo

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

class MockInterceptor(
    private val context: Context,
    private val mockApiRepository: MockApiRepository,
    private val buildInfo: BuildInfo
) : Interceptor {

    // region Get Mock Data
    private fun readAssetAsString(address: String): String {
        return context.assets.open(address).use { it.readAsString() }
    }

    /**
     * Example: offset 3 for GetAppUpdateInfoRequest serves mock/GetAppUpdateInfoRequest/3.json if
     * it is listed, else 0.json. It fails with IllegalStateException if neither file exists or the
     * API folder is absent.
     */
    private fun readMockResponse(api: String, offset: Int): String {
        val assetList = context.assets.list(mockFolder)
        if (assetList?.contains(api) != true) {
            error("getJsonMockForAPI Folder not found for mock api: $api in the assets.")
        }

        return when {
            hasMockFile(api, offset.toString()) -> readAssetAsString(getMockFilePath(api, offset.toString()))
            hasMockFile(api, "0") -> readAssetAsString(getMockFilePath(api, "0"))
            else -> error("You have not provide a json for default offset for mock api: $api in assets/$mockFolder/$api .")
        }
    }

    private fun getConfigJson(api: String): JsonObject {
        return if (hasConfigFile(api)) {
            readAssetAsString(getConfigPath(api)).toJsonObject()
        } else {
            error("config.json not found for mock api:$api in the assets/$api folder.")
        }
    }

    private fun getApiFolderPath(api: String): String {
        return "$mockFolder/$api"
    }

    private fun getMockFilePath(api: String, fileName: String, fileSuffix: String = jsonSuffix): String {
        return "${getApiFolderPath(api)}/$fileName.$fileSuffix"
    }

    private fun getConfigPath(api: String): String {
        return "${getApiFolderPath(api)}/$configFile"
    }

    /**
     * Checks the folder listing instead of opening the file, so a missing mock is found without an
     * exception; a null listing counts as absent.
     */
    private fun hasMockFile(api: String, fileName: String, fileSuffix: String = jsonSuffix): Boolean {
        val file = "$fileName.$fileSuffix"
        val list = context.assets.list(getApiFolderPath(api))

        return list?.contains(file) == true
    }

    private fun hasConfigFile(api: String): Boolean {
        val list = context.assets.list(getApiFolderPath(api))

        return list?.contains(configFile) == true
    }
    // endregion

    // region Configure Offset
    private fun isMockApiEnabled(apiName: String): Boolean {
        return mockApiRepository.isMockApiEnable(apiName)
    }

    /**
     * Expects a body shaped like {"singleRequest": {"<apiName>": {...}}} and returns the inner
     * object, passing empty objects to safeGet as fallbacks at each level.
     */
    private fun getApiRequestJsonObject(requestString: String, apiName: String): JsonObject {
        return requestString.toJsonObject()
            .safeGet("singleRequest", JsonObject(), JsonElement::getAsJsonObject)
            .safeGet(apiName, JsonObject(), JsonElement::getAsJsonObject)
    }

    private fun getRequestOffsetKeyword(configJson: JsonObject): String {
        return configJson.safeGet(offsetKeyword, "", JsonElement::getAsString)
    }

    /**
     * Example: config {"offsetKeyword": "page"} with request object {"page": 2} gives offset 2. 0
     * is the fallback passed to safeGet, which leads readMockResponse to 0.json.
     */
    private fun getRequestOffset(apiMockConfigJsonObject: JsonObject, requestJsonObject: JsonObject): Int {
        return requestJsonObject.safeGet(getRequestOffsetKeyword(apiMockConfigJsonObject), 0, JsonElement::getAsInt)
    }
    // endregion

    // region Delay
    private fun handleDelay(mockResponseJsonObject: JsonObject) {
        if (mockResponseJsonObject.has(delayKey)) {
            // Blocks the interceptor's thread for the given milliseconds before the real call is
            // made, so the delay adds to network time.
            Thread.sleep(mockResponseJsonObject.safeGet(delayKey, 0L, JsonElement::getAsLong))
        }
    }
    // endregion

    override fun intercept(chain: Interceptor.Chain): Response {
        // Throws IllegalAccessError, an Error rather than an Exception, for every request in
        // non-debug builds, mocked or not.
        if (!buildInfo.isDebug()) {
            throw IllegalAccessError("MockInterceptor is only for testing and debugging and must be used only in DEBUG mode")
        }

        // A URL ending in .../GetAppUpdateInfoRequest selects that mock.
        val requestUrl = chain.request().url().pathSegments().last()
        return if (isMockApiEnabled(requestUrl)) {
            // Read first, so a missing config.json fails before the request body is read.
            val configJson = getConfigJson(requestUrl)
            val requestBuffer = Buffer()
            chain.request().newBuilder().build().body()?.writeTo(requestBuffer)
            val requestString = requestBuffer.readUtf8()
            val offset = getRequestOffset(configJson, getApiRequestJsonObject(requestString, requestUrl))
            val mockResponse = readMockResponse(requestUrl, offset)

            val mockJsonResponse = mockResponse.toJsonObject()
            // 200 is the fallback passed to safeGet when the mock has no httpCode.
            val httpCode = mockJsonResponse.safeGet(httpCodeKey, 200, JsonElement::getAsInt)

            handleDelay(mockJsonResponse)

            // This real call is made for every mocked request, so the endpoint must be reachable
            // even when mocking.
            val realResponseBody = chain.proceed(chain.request()).body()?.string()

            // Falls back to the real response body text when the mock has no "response" entry
            val responseJson = mockJsonResponse.safeGet<Any?>(
                responseKey,
                realResponseBody,
                JsonElement::getAsJsonObject
            )
            // Calling toString on a null Any? yields "null", so response is never null here and
            // the later !! calls do not throw.
            val response = MockResponseWrapper(
                httpCode = httpCode,
                response = responseJson.toString()
            )

            // A second real call supplies the Response to rebuild; code, message and body are
            // replaced with mock values, and its own body is closed.
            chain.proceed(chain.request())
                .also { it.body()?.close() }
                .newBuilder()
                .code(response.httpCode)
                .protocol(Protocol.HTTP_2)
                .message(response.response!!)
                .body(
                    ResponseBody.create(
                        MediaType.parse("application/json"),
                        response.response!!.toByteArray()
                    )
                )
                .addHeader("content-type", "application/json")
                .build()
        } else {
            chain.proceed(chain.request())
        }
    }

    companion object {
        private const val mockFolder = "mock"

        private const val configFile = "config.json"
        private const val jsonSuffix = "json"

        /**
         * Key inside config.json whose value names the request field that holds the offset.
         */
        private const val offsetKeyword = "offsetKeyword"

        private const val httpCodeKey = "httpCode"
        private const val responseKey = "response"
        private const val delayKey = "delay"
    }
}
