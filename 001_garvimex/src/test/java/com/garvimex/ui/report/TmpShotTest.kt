package com.garvimex.ui.report

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import com.garvimex.AppDependencies
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.stub.SimulatedLogger
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import org.junit.Rule

class TmpShotTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun shot() {
        val deps = AppDependencies(DeviceManager(listOf(SimulatedLogger(1))))
        rule.setContent { MaterialTheme { Surface { Box(Modifier.size(1280.dp, 860.dp)) { CompositionLocalProvider(LocalAppDependencies provides deps) { DataScreen(isDark = false) } } } } }
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.DATA_READ_SESSIONS)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("T, °C").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.BUTTON_LOAD_FROM_DEVICE)).performScrollTo().performClick()
        rule.waitForIdle()
        Thread.sleep(500)
        rule.waitForIdle()
        ImageIO.write(rule.onRoot().captureToImage().toAwtImage(), "png", File("/tmp/data-shot.png"))
    }
}
