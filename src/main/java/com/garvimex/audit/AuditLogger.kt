package com.garvimex.audit

import com.garvimex.StoragePaths
import com.garvimex.logging.AppLogger
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** Appends one line per user action to the audit log: time, operator, action, details. */
object AuditLogger {
    private val lock = Any()

    fun log(action: AuditAction, details: String) {
        val line = listOf(
            OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
            defaultAuditOperator(),
            action.name,
            details.replace('\n', ' ').replace('\r', ' '),
        ).joinToString("\t")
        synchronized(lock) {
            runCatching { StoragePaths.auditLogFile().appendText(line + "\n", Charsets.UTF_8) }
                .onFailure { AppLogger.error("Audit", "audit log write failed", it) }
        }
    }
}

/** The operator recorded in the audit log and reports: the OS user name. */
fun defaultAuditOperator(): String =
    System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: "unknown"
