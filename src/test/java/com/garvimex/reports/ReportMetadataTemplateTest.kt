/*
 * Exercises the file store for report header templates under a fresh temporary data directory for
 * each test. It covers saving, listing and loading JSON files, and the order in which displayName
 * picks the first non-blank field.
 */
package com.garvimex.reports

import com.garvimex.StoragePaths
import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReportMetadataTemplateTest {
    @BeforeTest
    fun tempDataDir() {
        // Each test gets its own directory through this property, so templates saved by other
        // tests never show up in the listing.
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("rmt").toString())
    }

    @Test
    fun saveListLoadKeepsQuotesAndBackslashes() {
        val tmpl = ReportMetadataTemplate.fromFields("Doc \"A\"", "C:\\obj", "Org", "Ivanov", label = "My label")
        ReportMetadataTemplate.save(tmpl, "b")
        ReportMetadataTemplate.save(ReportMetadataTemplate.fromFields("d", "o", "", ""), "a")
        // A non-JSON file in the same folder must be left out of the listing, and the names come
        // back sorted even though b was saved before a.
        File(StoragePaths.reportMetadataTemplatesDir(), "notes.txt").writeText("x")
        val listed = ReportMetadataTemplate.listTemplates()
        assertEquals(listOf("a", "b"), listed.map { it.first })
        // Quotes and backslashes in the values survive the JSON round trip unchanged.
        assertEquals(tmpl, ReportMetadataTemplate.load(listed[1].second))
        assertNull(ReportMetadataTemplate.load(File(StoragePaths.reportMetadataTemplatesDir(), "missing.json")))
    }

    @Test
    fun displayNameFallsBackFromLabelToOrganizationDocNameAndFileStem() {
        assertEquals("L", ReportMetadataTemplate("L", "D", "O", "Org", "E").displayName("f"))
        // A label holding only a space counts as missing, just like an empty one.
        assertEquals("Org", ReportMetadataTemplate(" ", "D", "O", "Org", "E").displayName("f"))
        assertEquals("D", ReportMetadataTemplate("", "D", "O", "", "E").displayName("f"))
        assertEquals("f", ReportMetadataTemplate("", " ", "O", "", "E").displayName("f"))
    }
}
