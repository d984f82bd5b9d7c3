/*
 * Drives the metadata template toolbar through one save, apply and delete cycle, with mutable
 * state holding the four header fields. Saving writes a JSON file under the data directory, and
 * applying a template writes its values back through the four callbacks. Deleting removes the
 * file. Each step reports a status message, and save and delete also append audit log lines.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvimex.I18n
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.reports.ReportMetadataTemplate
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class ReportMetadataTemplateToolbarTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Resolves a label in Russian, the language the toolbar shows in these tests.
     */
    private fun s(key: TrKey, vararg args: Any) = I18n.string(AppLanguage.RU, key, *args)

    @Before
    fun tempDataDir() {
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("rmtb").toString())
    }

    @Test
    fun savesAppliesAndDeletesATemplateWithAudit() {
        // State objects let the test clear the fields after composition and read back what the
        // callbacks set.
        var doc by mutableStateOf("Protocol")
        var obj by mutableStateOf("Store 1")
        var org by mutableStateOf("Plant A/B: 2")
        var exec by mutableStateOf("Ivanov")
        val status = mutableListOf<String>()
        rule.setContent {
            ReportMetadataTemplateToolbar(
                isDark = false, docName = doc, objName = obj, orgName = org, executor = exec,
                onDocName = { doc = it }, onObjName = { obj = it }, onOrgName = { org = it }, onExecutor = { exec = it },
                onStatusMessage = { status += it },
            )
        }
        // Save: the name is prefilled from the organisation; the file name loses the forbidden characters.
        rule.onNodeWithText(s(TrKey.REPORT_SAVE_METADATA_TEMPLATE)).performClick()
        // Saving with the prefilled name uses the organisation value as the template name.
        rule.onNodeWithText(s(TrKey.COMMON_SAVE)).performClick()
        // In the file name the slash and colon become underscores, while the label keeps the
        // original text.
        val file = File(StoragePaths.reportMetadataTemplatesDir(), "Plant A_B_ 2.json")
        assertEquals(ReportMetadataTemplate("Plant A/B: 2", "Protocol", "Store 1", "Plant A/B: 2", "Ivanov"), ReportMetadataTemplate.load(file))
        assertEquals(s(TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, "Plant A_B_ 2"), status.last())

        // Apply: the four fields come back from the template.
        doc = ""; obj = ""; org = ""; exec = ""
        // The dropdown label is matched without its arrow and surrounding spaces.
        val dropdown = s(TrKey.REPORT_METADATA_TEMPLATE_DROPDOWN).replace("▾", "").trim()
        rule.onNodeWithText(dropdown).performClick()
        rule.onNodeWithText("Plant A/B: 2").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Protocol", "Store 1", "Plant A/B: 2", "Ivanov"), listOf(doc, obj, org, exec))

        // Delete: the small button inside the menu item.
        rule.onNodeWithText(dropdown).performClick()
        // The delete button is the clickable node nested inside another clickable node, the menu
        // item.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasClickAction())).performClick()
        rule.waitForIdle()
        assertTrue(ReportMetadataTemplate.listTemplates().isEmpty())
        // The deletion message uses the template label, not the file name.
        assertEquals(s(TrKey.REPORT_METADATA_TEMPLATE_DELETED_FMT, "Plant A/B: 2"), status.last())
        val audit = StoragePaths.auditLogFile().readLines()
        // The third tab-separated field of each audit line is the action name.
        assertEquals(listOf("TEMPLATE_SAVE", "TEMPLATE_DELETE"), audit.map { it.split("\t")[2] })
    }
}
