package com.garvimex.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class ToastKind { INFO, SUCCESS, ERROR }

/** Identity matters: posting the same text twice is two messages, each with its own timer. */
class ToastMessage(val text: String, val kind: ToastKind)

/** Short action results ("saved", "write failed") shown by [ActionToastHost]; a new one replaces the old. */
object ActionToastController {
    private val current = MutableStateFlow<ToastMessage?>(null)
    val messages: StateFlow<ToastMessage?> = current.asStateFlow()

    fun show(text: String) = post(text, ToastKind.INFO)
    fun showSuccess(text: String) = post(text, ToastKind.SUCCESS)
    fun showError(text: String) = post(text, ToastKind.ERROR)

    fun dismiss() {
        current.value = null
    }

    private fun post(text: String, kind: ToastKind) {
        current.value = ToastMessage(text, kind)
    }
}

private const val TOAST_MILLIS = 3_000L

/** Shows the current toast at the bottom of its parent and hides it after about 3 s. */
@Composable
fun ActionToastHost(isDark: Boolean) {
    val msg by ActionToastController.messages.collectAsState()
    val m = msg ?: return
    LaunchedEffect(m) {
        delay(TOAST_MILLIS)
        // Only clear the message this effect was started for; a newer one restarts the timer.
        if (ActionToastController.messages.value === m) ActionToastController.dismiss()
    }
    val accent = when (m.kind) {
        ToastKind.INFO -> DS.blue(isDark)
        ToastKind.SUCCESS -> if (isDark) DS.green400 else DS.green600
        ToastKind.ERROR -> DS.dangerFg(isDark)
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Box(
            Modifier
                .widthIn(max = 480.dp)
                .background(DS.surface(isDark), Radius.controlShape)
                .border(1.dp, accent, Radius.controlShape)
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Text(m.text, style = MaterialTheme.typography.bodyMedium, color = DS.textPrimary(isDark))
        }
    }
}
