package com.garvimex.update

import java.net.URI

/**
 * One release as the update server describes it (see stubs/update-server/README.md for the JSON).
 * [downloadUrl] is already resolved against the manifest's own address.
 */
data class UpdateManifest(
    val versionSemver: String,
    val sizeBytes: Long,
    val notesRu: String,
    val notesEn: String,
    val downloadUrl: String,
    val sha256: String?,
    val publishedAt: String,
    val changelog: List<UpdateChangelogEntry>,
) {
    fun releaseNotes(isEnglish: Boolean): String = if (isEnglish) notesEn else notesRu
}

data class UpdateChangelogEntry(
    val versionSemver: String,
    val publishedAt: String,
    val notesRu: String,
    val notesEn: String,
) {
    fun releaseNotes(isEn: Boolean): String = if (isEn) notesEn else notesRu
    fun displayVersion(): String = "v$versionSemver"
}

object UpdateHistoryEntries {
    /** The last manifest the client fetched, shown when the settings screen has none of its own. */
    @Volatile
    internal var cached: UpdateManifest? = null

    /** The changelog newest first; a manifest without one lists its own release. */
    fun forDisplay(manifest: UpdateManifest?): List<UpdateChangelogEntry> {
        val m = manifest ?: cached ?: return emptyList()
        val entries = m.changelog.ifEmpty {
            listOf(UpdateChangelogEntry(m.versionSemver, m.publishedAt, m.notesRu, m.notesEn))
        }
        return entries.sortedWith { a, b -> compareVersions(b.versionSemver, a.versionSemver) }
    }
}

/** Parses the manifest JSON; throws IllegalArgumentException when it is malformed or lacks "version". */
internal fun parseUpdateManifest(json: String, manifestUrl: String): UpdateManifest {
    val root = JsonReader(json).readDocument() as? Map<*, *>
        ?: throw IllegalArgumentException("manifest is not a JSON object")
    val version = root.str("version").ifBlank { throw IllegalArgumentException("manifest has no version") }
    val url = root.str("url")
    return UpdateManifest(
        versionSemver = version,
        sizeBytes = (root["size"] as? Number)?.toLong() ?: -1L,
        notesRu = root.notes("ru"),
        notesEn = root.notes("en"),
        downloadUrl = if (url.isBlank()) "" else URI(manifestUrl).resolve(url).toString(),
        sha256 = root.str("sha256").ifBlank { null },
        publishedAt = root.str("publishedAt"),
        changelog = (root["changelog"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
            UpdateChangelogEntry(it.str("version"), it.str("publishedAt"), it.notes("ru"), it.notes("en"))
        }.filter { it.versionSemver.isNotBlank() },
    )
}

private fun Map<*, *>.str(key: String): String = this[key] as? String ?: ""
private fun Map<*, *>.notes(lang: String): String = (this["notes"] as? Map<*, *>)?.str(lang) ?: ""

/** A small JSON reader: objects become Map, arrays List, numbers Double/Long. */
private class JsonReader(private val s: String) {
    private var i = 0

    fun readDocument(): Any? = readValue().also { skipWs(); if (i != s.length) fail("trailing text") }

    private fun fail(msg: String): Nothing = throw IllegalArgumentException("bad JSON at $i: $msg")

    private fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

    private fun expect(c: Char) { skipWs(); if (i >= s.length || s[i] != c) fail("'$c' expected"); i++ }

    private fun readValue(): Any? {
        skipWs()
        if (i >= s.length) fail("value expected")
        return when (s[i]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> readNumber()
        }
    }

    private fun literal(word: String, value: Any?): Any? {
        if (!s.startsWith(word, i)) fail("unknown literal")
        i += word.length
        return value
    }

    private fun readObject(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        expect('{'); skipWs()
        if (s.getOrNull(i) == '}') { i++; return map }
        while (true) {
            skipWs()
            if (s.getOrNull(i) != '"') fail("key expected")
            val key = readString()
            expect(':')
            map[key] = readValue()
            skipWs()
            when (s.getOrNull(i)) { ',' -> i++; '}' -> { i++; return map }; else -> fail("',' or '}' expected") }
        }
    }

    private fun readArray(): List<Any?> {
        val list = ArrayList<Any?>()
        expect('['); skipWs()
        if (s.getOrNull(i) == ']') { i++; return list }
        while (true) {
            list += readValue()
            skipWs()
            when (s.getOrNull(i)) { ',' -> i++; ']' -> { i++; return list }; else -> fail("',' or ']' expected") }
        }
    }

    private fun readString(): String {
        i++ // opening quote
        val sb = StringBuilder()
        while (true) {
            if (i >= s.length) fail("unterminated string")
            when (val c = s[i++]) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (i >= s.length) fail("bad escape")
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> {
                            if (i + 4 > s.length) fail("bad \\u escape")
                            sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("bad \\u escape"))
                            i += 4
                        }
                        else -> sb.append(e)
                    }
                }
                else -> sb.append(c)
            }
        }
    }

    private fun readNumber(): Number {
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
        val text = s.substring(start, i)
        return text.toLongOrNull() ?: text.toDoubleOrNull() ?: fail("value expected")
    }
}
