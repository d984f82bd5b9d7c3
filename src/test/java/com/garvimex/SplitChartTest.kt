/*
 * Checks the split-chart helpers on a ChartNavigationRetained that holds three per-channel states.
 * With splitSyncWheel off, each helper changes those states; with it on, they stay as built.
 */
package com.garvimex

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SplitChartTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    /**
     * Channel 0 starts with 3 fraction digits and session 9 selected, and channels 1 and 2 start
     * with 3 digits.
     */
    private fun retained(sync: Boolean) = ChartNavigationRetained(
        splitSyncWheel = sync,
        independentSplitChartStates = mutableMapOf(0 to ChartState(3, mutableListOf(9)), 1 to ChartState(3), 2 to ChartState(3)),
    )

    @Test
    fun independentStatesFollowAndSyncedStatesStay() {
        for (sync in listOf(false, true)) {
            val r = retained(sync)
            applySplitDecimals(r)
            assertEquals(if (sync) 3 else 1, r.independentSplitChartStates.getValue(0).axisFractionDigits)
            copySplitDisplaySettings(r, ChartState(axisFractionDigits = 4))
            assertEquals(if (sync) 3 else 4, r.independentSplitChartStates.getValue(1).axisFractionDigits)
            applySplitSelectedSessions(r, listOf(1, 2))
            assertEquals(if (sync) listOf(9) else listOf(1, 2), r.independentSplitChartStates.getValue(0).selectedSessionIndexes)
            retainSplitVisibleChannels(r, listOf(0, 2))
            // With sync off, keeping channels 0 and 2 removes channel 1's state.
            assertEquals(if (sync) setOf(0, 1, 2) else setOf(0, 2), r.independentSplitChartStates.keys)
        }
        // An empty visible list removes every per-channel state.
        val empty = retained(false).also { retainSplitVisibleChannels(it, emptyList()) }
        assertEquals(emptySet(), empty.independentSplitChartStates.keys)
    }
}
