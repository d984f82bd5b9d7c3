package com.garvimex.common

import com.garvimex.StoragePaths
import java.util.Properties

/** Key/value preferences kept in a properties file in the data directory (re-read on each call). */
object Prefs {
    private val lock = Any()

    private fun load(): Properties = Properties().also { p ->
        val f = StoragePaths.preferencesFile()
        if (f.isFile) runCatching { f.inputStream().use { p.load(it) } }
    }

    fun get(key: String): String? = synchronized(lock) { load().getProperty(key) }

    /** A null value removes the key. */
    fun put(key: String, value: String?) = synchronized(lock) {
        val p = load()
        if (value == null) p.remove(key) else p.setProperty(key, value)
        StoragePaths.preferencesFile().outputStream().use { p.store(it, null) }
    }
}
