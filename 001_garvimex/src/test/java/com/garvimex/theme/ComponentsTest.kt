package com.garvimex.theme

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ComponentsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun toastHidesAfterThreeSecondsAndNewerToastRestartsTimer() {
        rule.mainClock.autoAdvance = false
        rule.setContent { ActionToastHost(isDark = true) }
        ActionToastController.showError("Write failed")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Write failed").assertExists()

        ActionToastController.showSuccess("Saved")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Write failed").assertDoesNotExist()
        rule.onNodeWithText("Saved").assertExists()

        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Saved").assertDoesNotExist()
        assertNull(ActionToastController.messages.value)
    }

    @Test
    fun labeledFieldFiltersThenCutsToMaxLength() {
        var value = ""
        rule.setContent {
            LabeledField("Name", value, { value = it }, isDark = false, maxLength = 5, inputFilter = { it.uppercase() })
        }
        rule.onNode(hasSetTextAction()).performTextInput("abcdefg")
        assertEquals("ABCDE", value)
    }
}
