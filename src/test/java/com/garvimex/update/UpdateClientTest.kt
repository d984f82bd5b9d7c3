/*
 * Runs the update client against a local HTTP server that serves files from a directory by request
 * path. Each test gets a new temporary data directory and a new server on a free loopback port.
 * System properties set before any client call point the client at them, and the dialog state is
 * reset so no pending manifest carries over. The tests cover version ordering, catalog parsing and
 * status mapping, the startup offer, and downloading with progress and hash checks.
 */
package com.garvimex.update

import com.garvimex.StoragePaths
import com.garvimex.startupUpdateCheck
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The update client against the update-server stand-in's files, served on 127.0.0.1. */
class UpdateClientTest {
    private val files = File("stubs/update-server/files")
    private lateinit var server: HttpServer
    /**
     * Reads the bound port, so it is valid only after the server is created in setUp.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @BeforeTest
    fun setUp() {
        System.setProperty("garvimex.dataDir", createTempDirectory("upd").toString())
        System.setProperty(UPDATE_IN_PLACE_PROPERTY, "false")
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val f = File(files, ex.requestURI.path.removePrefix("/"))
            // A request path such as /packages/update-2.0.2.0.zip maps to
            // files/packages/update-2.0.2.0.zip; any path that is not an existing file gets 404
            // with no body (length -1).
            if (f.isFile) {
                val bytes = f.readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.start()
        // Set after start so the base URL carries the real port.
        System.setProperty(UPDATE_BASE_URL_PROPERTY, base)
        UpdateUiCoordinator.dismissDialog()
    }

    @AfterTest
    fun tearDown() {
        server.stop(0)
        // Only the base URL is cleared; the data-directory and update-in-place properties stay set
        // until the next setUp overwrites them.
        System.clearProperty(UPDATE_BASE_URL_PROPERTY)
    }

    @Test
    fun versionsCompareByTheirNumbers() {
        // Parts compare as numbers, so 10 beats 9 where a text comparison would not.
        assertTrue(compareVersions("2.0.1.10", "2.0.1.9") > 0)
        assertTrue(compareVersions("2.0.2.0", "2.0.1.6.429bf6a") > 0)
        // A trailing non-numeric part such as a hash is ignored, and missing parts count as zero.
        assertEquals(0, compareVersions("2.0.1.6", "2.0.1.6.429bf6a"))
        assertEquals(0, compareVersions("2.0", "2.0.0"))
    }

    @Test
    fun catalogIsParsedAndEachOutcomeMapsToItsStatus() = runBlocking {
        val ok = assertIs<UpdateCatalogResult.Ok>(AppUpdate.fetchUpdateCatalog())
        assertTrue(ok.updateAvailable)
        assertEquals("2.0.2.0", ok.manifest.versionSemver)
        assertEquals(File(files, "packages/update-2.0.2.0.zip").length(), ok.manifest.sizeBytes)
        assertTrue(ok.manifest.releaseNotes(true).startsWith("Mass configuration"))
        assertTrue(ok.manifest.releaseNotes(false).startsWith("Массовая"))
        assertEquals(listOf("2.0.2.0", "2.0.1.6", "2.0.1.0"), UpdateHistoryEntries.forDisplay(ok.manifest).map { it.versionSemver })
        assertTrue(UpdatePrefs.lastCheckEpochMs() > 0)

        val cases = listOf(
            base to SettingsUpdateStatus.Available("2.0.2.0"),
            "$base/same-version" to SettingsUpdateStatus.UpToDate,
            "$base/missing" to SettingsUpdateStatus.Error("HTTP 404"),
            "http://127.0.0.1:1" to SettingsUpdateStatus.Offline,
        )
        for ((url, expected) in cases) {
            System.setProperty(UPDATE_BASE_URL_PROPERTY, url)
            UpdateUiCoordinator.applyCheckResult(AppUpdate.checkForUpdates(true), showDialogIfAvailable = false)
            assertEquals(expected, UpdateUiCoordinator.settingsStatus.value, url)
        }
        // Every check passed showDialogIfAvailable = false, so no manifest reaches the dialog.
        assertNull(UpdateUiCoordinator.dialogManifest.value)
    }

    @Test
    fun startupCheckOffersANewVersionOnceAndNeverADismissedOne() = runTest {
        startupUpdateCheck()
        assertEquals("2.0.2.0", UpdateUiCoordinator.dialogManifest.value?.versionSemver)
        assertTrue(!UpdatePrefs.shouldRunStartupCheck())

        UpdateUiCoordinator.dismissDialog()
        UpdatePrefs.setDismissedVersionSemver("2.0.2.0")
        // Clearing the last-check time lets the startup check run again, so the null below comes
        // from the dismissed version.
        UpdatePrefs.setLastCheckEpochMs(0)
        startupUpdateCheck()
        assertNull(UpdateUiCoordinator.dialogManifest.value)
        // A manual check still offers it.
        assertIs<UpdateCheckResult.Available>(AppUpdate.checkForUpdates(true))
    }

    @Test
    fun portableDownloadReportsBytesReadAndRejectsABadHash() = runBlocking {
        val manifest = (AppUpdate.fetchUpdateCatalog() as UpdateCatalogResult.Ok).manifest
        val progress = mutableListOf<Pair<Long, Long>>()
        val file = AppUpdate.downloadAndApply(manifest) { done, total -> progress += done to total }.getOrThrow()
        assertEquals(StoragePaths.downloadsDir(), file.parentFile)
        assertEquals(manifest.sizeBytes, file.length())
        assertEquals(manifest.sizeBytes to manifest.sizeBytes, progress.last())
        // Byte counts must never go down between progress calls.
        assertEquals(progress.map { it.first }.sorted(), progress.map { it.first })

        file.delete()
        // A hash of "00" cannot match, so the download must fail and leave the downloads directory
        // empty.
        val bad = AppUpdate.downloadAndApply(manifest.copy(sha256 = "00")) { _, _ -> }
        assertTrue(bad.isFailure)
        assertTrue(StoragePaths.downloadsDir().listFiles().isNullOrEmpty())
    }
}
