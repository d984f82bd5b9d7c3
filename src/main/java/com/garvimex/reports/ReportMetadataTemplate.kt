/*
 * Stores report metadata as small JSON files in a templates directory and reads them back. toJson
 * builds fixed-key JSON by hand, save writes it as a ".json" file, listTemplates finds those
 * files, and load recovers each field by regex, defaulting to empty.
 */
package com.garvimex.reports

import com.garvimex.StoragePaths
import java.io.File

data class ReportMetadataTemplate(
    val label: String = "",
    val docName: String = "",
    val objectName: String = "",
    val organization: String = "",
    val executor: String = ""
) {
    /**
     * Falls back through label, organization, docName, then the file stem, skipping blank ones;
     * with label "  " and organization "North" the result is "North".
     */
    fun displayName(fileStem: String): String =
        label.ifBlank { organization.ifBlank { docName.ifBlank { fileStem } } }

    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"label\": ${label.jsonStr()},")
        appendLine("  \"docName\": ${docName.jsonStr()},")
        appendLine("  \"objectName\": ${objectName.jsonStr()},")
        appendLine("  \"organization\": ${organization.jsonStr()},")
        appendLine("  \"executor\": ${executor.jsonStr()}")
        append("}")
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again; control characters are written unchanged.
     */
    private fun String.jsonStr(): String =
        "\"${replace("\\", "\\\\").replace("\"", "\\\"")}\""

    companion object {
        private fun templateDir(): File = StoragePaths.reportMetadataTemplatesDir()

        /**
         * The ".json" suffix is appended here, so callers pass a bare name; an existing file of
         * that name is overwritten.
         */
        fun save(template: ReportMetadataTemplate, fileName: String): File {
            return File(templateDir(), "$fileName.json").also { it.writeText(template.toJson()) }
        }

        fun listTemplates(): List<Pair<String, File>> {
            // listFiles gives null when the directory is missing or unreadable, which becomes an
            // empty list; entries are ordered by name without extension.
            return templateDir().listFiles { f -> f.extension == "json" }
                ?.map { it.nameWithoutExtension to it }
                ?.sortedBy { it.first }
                ?: emptyList()
        }

        /**
         * Any read or parse exception yields null instead of propagating; absent keys become empty
         * strings.
         */
        fun load(file: File): ReportMetadataTemplate? = runCatching {
            val text = file.readText()
            ReportMetadataTemplate(
                label        = jsonVal(text, "label")        ?: "",
                docName      = jsonVal(text, "docName")      ?: "",
                objectName   = jsonVal(text, "objectName")   ?: "",
                organization = jsonVal(text, "organization") ?: "",
                executor     = jsonVal(text, "executor")     ?: ""
            )
        }.getOrNull()

        /**
         * Label comes last and is optional so callers can pass the four fields positionally; it
         * moves to the constructor's first slot.
         */
        fun fromFields(
            docName: String, objectName: String,
            organization: String, executor: String,
            label: String = ""
        ) = ReportMetadataTemplate(label, docName, objectName, organization, executor)

        // Extracts the string value for the key and reverses the escaping done by jsonStr
        private fun jsonVal(json: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(json)
                ?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")
    }
}
