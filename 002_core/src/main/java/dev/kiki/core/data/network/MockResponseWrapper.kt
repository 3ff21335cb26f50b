/*
 * Pairs an HTTP status code with the response text for a mocked reply.
 */
package dev.kiki.core.data.network

data class MockResponseWrapper(
    val httpCode: Int,
    val response: String?
)
