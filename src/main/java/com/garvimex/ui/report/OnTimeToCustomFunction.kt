/*
 * Wraps onTimeToCustom as a reusable (String) -> Unit object, binding the end-time callback and
 * preset override state.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

internal class OnTimeToCustomFunction(
    private val onTimeTo: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>,
) : (String) -> Unit by { value ->
    onTimeToCustom(
        onTimeTo,
        presetModeOverride,
        value,
    )
}
