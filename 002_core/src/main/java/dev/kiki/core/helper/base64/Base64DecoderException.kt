/*
 * Exception type used to report a failure while decoding Base64 input.
 */
package dev.kiki.core.helper.base64

class Base64DecoderException(message: String?) : Exception(message)
