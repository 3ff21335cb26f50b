/*
 * Holds the share link; as a data class it gains value equality and copy.
 */
package dev.kiki.core.model

data class SDKConfig(val shareLink: String)
