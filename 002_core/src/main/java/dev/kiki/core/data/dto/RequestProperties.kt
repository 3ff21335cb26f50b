package dev.kiki.core.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Describes the client in every update request; built once when the ServiceLocator starts.
 */
data class RequestProperties(
    @SerializedName("clientId")
    val clientId: String,
    @SerializedName("applicationVersionCode")
    val applicationVersionCode: Long,
    @SerializedName("osApi")
    val osApi: Int,
    @SerializedName("protocolVersion")
    val protocolVersion: String,
    @SerializedName("osLanguage")
    val osLanguage: String,
    @SerializedName("deviceInfo")
    val deviceInfo: String
)
