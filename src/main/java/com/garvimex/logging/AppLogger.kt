/*
 * Writes one line per call to standard error, stamped with the local date and time to the second,
 * the level and the tag.
 */
package com.garvimex.logging

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Minimal application log to stderr. */
object AppLogger {
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun error(tag: String, msg: String, t: Throwable? = null) {
        System.err.println("${LocalDateTime.now().format(fmt)} ERROR [$tag] $msg")
        // The optional stack trace also goes to standard error, below the message line.
        t?.printStackTrace()
    }

    fun info(tag: String, msg: String) {
        System.err.println("${LocalDateTime.now().format(fmt)} INFO [$tag] $msg")
    }
}
