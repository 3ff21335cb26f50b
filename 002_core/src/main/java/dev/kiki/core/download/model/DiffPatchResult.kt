/*
 * Outcomes of applying a diff patch, each with a string for action logs; isSuccessful counts both
 * SUCCESS and IGNORED, so a skipped diff reports no failure.
 */
package dev.kiki.core.download.model

enum class DiffPatchResult(val actionLogValue: String) {
    IGNORED("diff_ignored"),
    BASE_APK_NOT_FOUND_FAILURE("diff_failure_base_apk_not_found"),
    RESULT_HASH_INVALID_FAILURE("diff_failure_invalid_result_hash"),
    PATCH_OPERATION_FAILURE("diff_failure_patch_operation_failed"),
    PATCH_OPERATION_CANCELLED("diff_patch_operation_cancelled"),
    SUCCESS("success");

    val isSuccessful: Boolean get() = this == SUCCESS || this == IGNORED
}
