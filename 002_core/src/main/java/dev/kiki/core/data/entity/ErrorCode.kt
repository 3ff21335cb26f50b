/*
 * Pairs each error kind with an Int code, mostly HTTP statuses. 601, 602 and 0 are not HTTP
 * statuses.
 */
package dev.kiki.core.data.entity

enum class ErrorCode(val value: Int) {
    NOT_FOUND(404),
    RATE_LIMIT_EXCEEDED(429),
    INTERNAL_SERVER_ERROR(500),
    FORBIDDEN(403),
    UNVERIFIED_ACCOUNT(601),
    TOO_MANY_DEVICES(602),
    CLIENT_ERROR(400),
    UNKNOWN(0),
}
