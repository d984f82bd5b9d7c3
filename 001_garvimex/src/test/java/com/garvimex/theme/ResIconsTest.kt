package com.garvimex.theme

import androidx.compose.foundation.Image
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.unit.dp
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_check
import org.jetbrains.compose.resources.painterResource
import org.junit.Rule
import kotlin.test.Test

class ResIconsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun drawableLoadsFromClasspath() {
        rule.setContent {
            Image(painterResource(Res.drawable.ic_check), contentDescription = "check")
        }
        rule.waitForIdle()
        // The 24x24 PNG has been decoded when the image takes its intrinsic size.
        rule.onNodeWithContentDescription("check").assertWidthIsEqualTo(24.dp).assertHeightIsEqualTo(24.dp)
    }
}
