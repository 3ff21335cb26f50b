/*
 * Maps numeric installation result codes to named statuses, each carrying a code, a short status
 * string and a string resource for the message shown to the user. Callers turn a raw code into an
 * entry with statusCodeToEnum and then classify it with isInstallationSuccessful or
 * isInstallerFailure. Any code not in the table becomes FAILURE. Several entries share one message
 * resource, so the message alone does not identify the status.
 */
package dev.kiki.core.installer.sessionapiinstall

import androidx.annotation.StringRes
import dev.kiki.core.R

/**
 * statusCode is the lookup key and is the only field unique across all entries; status repeats for
 * two entries, and installationMessage is shared by many.
 */
enum class AppInstallationStatus(val statusCode: Int,
                                 val status: String,
                                 @StringRes val installationMessage: Int) {
    /**
     * UNKNOWN uses the same canceled message as CANCELLED, yet neither isInstallationSuccessful
     * nor isInstallerFailure returns true for it, so a caller that checks only those two treats it
     * as neither outcome.
     */
    UNKNOWN(5512, "unknown", R.string.kiki_installation_status_canceled_message),
    SUCCESS(1, "success", R.string.kiki_installation_status_success_message),
    /**
     * Code 0 shares the status string "success" with SUCCESS, so matching on status cannot tell
     * them apart; both count as successful.
     */
    SUCCESS_UNKNOWN(0, "success", R.string.kiki_installation_status_success_message),
    INSTALL_FAILED_ALREADY_EXISTS(-1, "install_failed_already_exists", R.string.kiki_installation_status_failure_message),
    /**
     * This message resource is also used by STATUS_FAILURE_INVALID (-206); likewise -4 pairs with
     * -207 and -7 with -208, so editing one of these resources changes the text for both codes.
     */
    INSTALL_FAILED_INVALID_APK(-2, "install_failed_invalid_apk", R.string.kiki_installation_status_sai_invalid),
    INSTALL_FAILED_INVALID_URI(-3, "install_failed_invalid_uri", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_INSUFFICIENT_STORAGE(-4, "install_failed_insufficient_storage", R.string.kiki_installation_status_sai_storage),
    INSTALL_FAILED_DUPLICATE_PACKAGE(-5, "install_failed_duplicate_package", R.string.kiki_installation_status_failure_duplicate_package),
    INSTALL_FAILED_NO_SHARED_USER(-6, "install_failed_no_shared_user", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_UPDATE_INCOMPATIBLE(-7, "install_failed_update_incompatible", R.string.kiki_installation_status_sai_incompatible),
    INSTALL_FAILED_SHARED_USER_INCOMPATIBLE(-8, "install_failed_shared_user_incompatible", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_MISSING_SHARED_LIBRARY(-9, "install_failed_missing_shared_library", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_REPLACE_COULDNT_DELETE(-10, "install_failed_replace_couldnt_delete", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_DEXOPT(-11, "install_failed_dexopt", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_OLDER_SDK(-12, "install_failed_older_sdk", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_CONFLICTING_PROVIDER(-13, "install_failed_conflicting_provider", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_NEWER_SDK(-14, "install_failed_newer_sdk", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_TEST_ONLY(-15, "install_failed_test_only", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_CPU_ABI_INCOMPATIBLE(-16, "install_failed_cpu_abi_incompatible", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_MISSING_FEATURE(-17, "install_failed_missing_feature", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_CONTAINER_ERROR(-18, "install_failed_container_error", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_INVALID_INSTALL_LOCATION(-19, "install_failed_invalid_install_location", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_MEDIA_UNAVAILABLE(-20, "install_failed_media_unavailable", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_VERIFICATION_TIMEOUT(-21, "install_failed_verification_timeout", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_VERIFICATION_FAILURE(-22, "install_failed_verification_failure", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_PACKAGE_CHANGED(-23, "install_failed_package_changed", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_UID_CHANGED(-24, "install_failed_uid_changed", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_VERSION_DOWNGRADE(-25, "install_failed_version_downgrade", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE(-26, "install_failed_permission_model_downgrade", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_SANDBOX_VERSION_DOWNGRADE(-27, "install_failed_sandbox_version_downgrade", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_MISSING_SPLIT(-28, "install_failed_missing_split", R.string.kiki_installation_status_failure_message),
    /**
     * Codes jump from -28 to -100 here and from -125 to -200 below; a code in either gap, such as
     * -50, matches no entry and resolves to FAILURE.
     */
    INSTALL_PARSE_FAILED_NOT_APK(-100, "install_parse_failed_not_apk", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_BAD_MANIFEST(-101, "install_parse_failed_bad_manifest", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION(-102, "install_parse_failed_unexpected_exception", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_NO_CERTIFICATES(-103, "install_parse_failed_no_certificates", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES(-104, "install_parse_failed_inconsistent_certificates", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING(-105, "install_parse_failed_certificate_encoding", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME(-106, "install_parse_failed_bad_package_name", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID(-107, "install_parse_failed_bad_shared_user_id", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_MANIFEST_MALFORMED(-108, "install_parse_failed_manifest_malformed", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_MANIFEST_EMPTY(-109, "install_parse_failed_manifest_empty", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_INTERNAL_ERROR(-110, "install_failed_internal_error", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_USER_RESTRICTED(-111, "install_failed_user_restricted", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_DUPLICATE_PERMISSION(-112, "install_failed_duplicate_permission", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_NO_MATCHING_ABIS(-113, "install_failed_no_matching_abis", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_NO_NATIVE_LIBRARIES(-114, "install_failed_no_native_libraries", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_ABORTED(-115, "install_failed_aborted", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_INSTANT_APP_INVALID(-116, "install_failed_instant_app_invalid", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_BAD_DEX_METADATA(-117, "install_failed_bad_dex_metadata", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_BAD_SIGNATURE(-118, "install_failed_bad_signature", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_OTHER_STAGED_SESSION_IN_PROGRESS(-119, "install_failed_other_staged_session_in_progress", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_MULTIPACKAGE_INCONSISTENCY(-120, "install_failed_multipackage_inconsistency", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_WRONG_INSTALLED_VERSION(-121, "install_failed_wrong_installed_version", R.string.kiki_installation_status_failure_message),
    INSTALL_FAILED_PROCESS_NOT_DEFINED(-122, "install_failed_process_not_defined", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_ONLY_COREAPP_ALLOWED(-123, "install_parse_failed_only_coreapp_allowed", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_RESOURCES_ARSC_COMPRESSED(-124, "install_parse_failed_resources_arsc_compressed", R.string.kiki_installation_status_failure_message),
    INSTALL_PARSE_FAILED_SKIPPED(-125, "install_parse_failed_skipped", R.string.kiki_installation_status_failure_message),
    /**
     * In this block the status string does not follow the entry name, e.g.
     * INSTALL_STATUS_FAILURE_BLOCKED reports "install_failed_blocked", so anything keyed on status
     * will not see the enum name.
     */
    INSTALL_STATUS_FAILURE_BLOCKED(-200, "install_failed_blocked", R.string.kiki_installation_status_failure_message),
    INSTALL_STATUS_FAILURE_CONFLICT(-201, "install_failed_conflict", R.string.kiki_installation_status_sai_conflict),
    INSTALL_STATUS_FAILURE_INSTALLER_DISMISS(-202, "install_failed_installer_dismiss", R.string.kiki_installation_status_failure_message),
    INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED(-203, "install_failed_storage_permission_denied", R.string.kiki_installation_status_failure_storage_permission_denied),
    INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY(-204, "install_failed_expansion_pack_copy", R.string.kiki_installation_status_failure_obb_install_failure),
    /**
     * The status string speaks of an unresolved confirm activity and the message is the
     * unresolved-intent text, while the entry name speaks of being unable to use the installer.
     */
    STATUS_FAILURE_UNABLE_TO_USE_INSTALLER(-205, "install_failed_unresolved_confirm_activity", R.string.kiki_installation_status_failure_unresolved_intent),
    STATUS_FAILURE_INVALID(-206, "install_failed_invalid", R.string.kiki_installation_status_sai_invalid),
    STATUS_FAILURE_STORAGE(-207, "install_failed_storage", R.string.kiki_installation_status_sai_storage),
    STATUS_FAILURE_INCOMPATIBLE(-208, "install_failed_incompatible", R.string.kiki_installation_status_sai_incompatible),
    STATUS_FAILURE_INSTALL_CREATION(-209, "install_failed_install_creation", R.string.kiki_installation_status_sai_creation),
    STATUS_FAILURE_INSTALL_INTENT_NOT_FOUND(-210, "install_failed_install_intent_not_found", R.string.kiki_installation_status_failure_message),
    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(-211, "install_failed_switch_to_legacy_installer", R.string.kiki_installation_status_failure_message),
    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(-212, "install_failed_forced_to_switch_to_legacy_installer", R.string.kiki_installation_status_failure_message),
    /**
     * FAILURE is both the explicit code 1000 and the fallback for every unmatched code, so a
     * FAILURE result does not reveal which raw code produced it.
     */
    FAILURE(1000, "failure", R.string.kiki_installation_status_failure_message),
    /**
     * CANCELLED is separate from FAILURE, so isInstallerFailure returns false for a user
     * cancellation.
     */
    CANCELLED(1001, "cancelled_by_user", R.string.kiki_installation_status_canceled_message);

    /**
     * True for codes 1 and 0 only; every negative code, 5512, 1000 and 1001 return false.
     */
    fun isInstallationSuccessful(): Boolean {
        return this == SUCCESS || this == SUCCESS_UNKNOWN
    }

    /**
     * True only for FAILURE, which also covers any code statusCodeToEnum could not match; specific
     * failures such as INSTALL_FAILED_INVALID_APK (-2) return false, so this is not the negation
     * of isInstallationSuccessful.
     */
    fun isInstallerFailure(): Boolean {
        return this == FAILURE
    }

    companion object {

        // Unknown status codes fall back to FAILURE
        fun statusCodeToEnum(statusCode: Int): AppInstallationStatus {
            // Scans entries in declaration order and returns the first whose statusCode equals the
            // argument; since no two entries share a code, the first match is the only one.
            // Example: -4 stops at INSTALL_FAILED_INSUFFICIENT_STORAGE after checking the entries
            // declared before it.
            for (i in values().indices) {
                if (values()[i].statusCode == statusCode) {
                    return values()[i]
                }
            }
            // Reached only when no entry matches, e.g. -29 or 2, so the result cannot be told
            // apart from an explicit code 1000.
            return FAILURE
        }
    }
}
