package com.garvimex

import java.io.File

/**
 * Folders and files under one data directory: the system property "garvimex.dataDir", else the
 * environment variable GARVIMEX_DATA_DIR, else ~/.garvimex. Every *Dir() creates its folder.
 */
object StoragePaths {
    fun dataDir(): File {
        val base = System.getProperty("garvimex.dataDir")?.takeIf { it.isNotBlank() }
            ?: System.getenv("GARVIMEX_DATA_DIR")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".garvimex").path
        return File(base).also { it.mkdirs() }
    }

    private fun sub(name: String): File = File(dataDir(), name).also { it.mkdirs() }

    fun loggerTemplatesDir(): File = sub("logger-templates")
    fun reportMetadataTemplatesDir(): File = sub("report-metadata-templates")
    fun downloadsDir(): File = sub("downloads")
    fun offlineDevicesDir(): File = sub("offline-devices")

    fun preferencesFile(): File = File(dataDir(), "preferences.properties")
    fun auditLogFile(): File = File(dataDir(), "audit.log")
    fun lastConfigFile(): File = File(dataDir(), "last-config.json")
}
