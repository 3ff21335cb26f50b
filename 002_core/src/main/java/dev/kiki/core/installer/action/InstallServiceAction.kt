/*
 * Install-service commands, each paired with the action string that names it.
 */
package dev.kiki.core.installer.action

enum class InstallServiceAction(val actionName: String) {
    CREATE_INSTALL_ACTION("create_install_action"),
    CANCEL_INSTALL_ACTION("cancel_install_action")
}
