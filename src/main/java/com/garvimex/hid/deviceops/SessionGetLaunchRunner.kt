/*
 * Launches a coroutine that runs SessionGetRunner.run and calls onFinished when it ends, so the
 * caller's progress flag is reset on success, on exception or on cancellation.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Запуск корутины чтения сессий со сбросом флага прогресса в конце. */
object SessionGetLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        env: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
        currentDevice: () -> Device?,
        onFinished: () -> Unit,
    ): Job? {
        // With no current device, nothing is launched and null is returned, so onFinished is never
        // called.
        if (currentDevice() == null) return null
        return scope.launch {
            try {
                SessionGetRunner.run(
                    env = env,
                    withData = withData,
                    selectedSessionIndexes = selectedSessionIndexes,
                    forceRefresh = forceRefresh,
                )
            } finally {
                onFinished()
            }
        }
    }
}
