/*
 * Lists the user actions that the audit log records by name.
 */
package com.garvimex.audit

enum class AuditAction { CONFIG_WRITE, TEMPLATE_SAVE, TEMPLATE_DELETE }
