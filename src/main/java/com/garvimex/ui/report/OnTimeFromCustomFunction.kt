/*
 * Wraps onTimeFromCustom as a reusable (String) -> Unit object, binding the start-time callback
 * and preset override state.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

internal class OnTimeFromCustomFunction(
    private val onTimeFrom: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>,
) : (String) -> Unit by { value ->
    onTimeFromCustom(
        onTimeFrom,
        presetModeOverride,
        value,
    )
}
