package com.garvimex.device

import com.garvimex.StoragePaths
import java.io.File

/** A saved set of config fields, kept as a small JSON file per template. */
data class LoggerTemplate(
    val name: String = "",
    /** Recording interval in seconds (low 16 bits of the device period). */
    val period: Int = 0,
    /** [DeviceConfig.RecordType] name. */
    val recordType: String = "",
    /** [DeviceConfig.StartType] name. */
    val startType: String = "",
    val isBlinking: Boolean = false,
    val hazardLvlLo: Int? = null,
    val hazardLvlHi: Int? = null,
    val hazardTimeLo: Int? = null,
    val hazardTimeHi: Int? = null,
) {
    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"name\": ${name.jsonStr()},")
        appendLine("  \"period\": $period,")
        appendLine("  \"recordType\": ${recordType.jsonStr()},")
        appendLine("  \"startType\": ${startType.jsonStr()},")
        appendLine("  \"isBlinking\": $isBlinking,")
        appendLine("  \"hazardLvlLo\": $hazardLvlLo,")
        appendLine("  \"hazardLvlHi\": $hazardLvlHi,")
        appendLine("  \"hazardTimeLo\": $hazardTimeLo,")
        appendLine("  \"hazardTimeHi\": $hazardTimeHi")
        append("}")
    }

    private fun String.jsonStr(): String =
        "\"${replace("\\", "\\\\").replace("\"", "\\\"")}\""

    companion object {
        private fun templateDir(): File = StoragePaths.loggerTemplatesDir()

        /** Saves under [key].json, overwriting a template with the same key. */
        fun save(template: LoggerTemplate, key: String): File =
            File(templateDir(), "$key.json").also { it.writeText(template.toJson()) }

        /** (key, file) pairs sorted by key. */
        fun listTemplates(): List<Pair<String, File>> =
            templateDir().listFiles { f -> f.extension == "json" }
                ?.map { it.nameWithoutExtension to it }
                ?.sortedBy { it.first }
                ?: emptyList()

        /** Null when the file can't be read or has no period. */
        fun load(file: File): LoggerTemplate? = runCatching {
            val text = file.readText()
            LoggerTemplate(
                name = jsonStr(text, "name") ?: "",
                period = jsonRaw(text, "period")?.toIntOrNull() ?: return null,
                recordType = jsonStr(text, "recordType") ?: "",
                startType = jsonStr(text, "startType") ?: "",
                isBlinking = jsonRaw(text, "isBlinking") == "true",
                hazardLvlLo = jsonRaw(text, "hazardLvlLo")?.toIntOrNull(),
                hazardLvlHi = jsonRaw(text, "hazardLvlHi")?.toIntOrNull(),
                hazardTimeLo = jsonRaw(text, "hazardTimeLo")?.toIntOrNull(),
                hazardTimeHi = jsonRaw(text, "hazardTimeHi")?.toIntOrNull(),
            )
        }.getOrNull()

        private fun jsonStr(json: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(json)
                ?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")

        /** An unquoted value (number, true/false, null). */
        private fun jsonRaw(json: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*([-\\w]+)").find(json)?.groupValues?.get(1)
    }
}
