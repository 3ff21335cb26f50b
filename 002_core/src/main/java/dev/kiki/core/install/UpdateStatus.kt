/*
 * Install and update states, each paired with a fixed numeric code starting at -1.
 */
package dev.kiki.core.install

enum class UpdateStatus(val code: Int) {
    NONE(-1),
    DOWNLOADING(0),
    DOWNLOADED(1),
    CHECKING(2),
    INSTALLING(3),
    INSTALLED(4),
    FAILED(5),
    CANCELED(6),
    CANCELED_IMMEDIATE_UPDATE(7),
    UP_TO_DATE(8),
}
