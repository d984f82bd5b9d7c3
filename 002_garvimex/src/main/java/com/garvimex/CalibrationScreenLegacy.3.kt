package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each read/write helper only gets or sets the value of the passed MutableState, so a write is
 * seen by every composable that reads that same state.
 */
private fun readMessage(messageDelegate: MutableState<String>): String = messageDelegate.value

private fun writeMessage(
    messageDelegate: MutableState<String>,
    value: String
) {
    messageDelegate.value = value
}

private fun readMode2Pt(mode2PtDelegate: MutableState<AdjMode>): AdjMode = mode2PtDelegate.value

private fun writeMode2Pt(
    mode2PtDelegate: MutableState<AdjMode>,
    value: AdjMode
) {
    mode2PtDelegate.value = value
}

private fun readT1OffsetText(t1OffsetTextDelegate: MutableState<String>): String = t1OffsetTextDelegate.value

private fun writeT1OffsetText(
    t1OffsetTextDelegate: MutableState<String>,
    value: String
) {
    t1OffsetTextDelegate.value = value
}

private fun readT1SlopeText(t1SlopeTextDelegate: MutableState<String>): String = t1SlopeTextDelegate.value

private fun writeT1SlopeText(
    t1SlopeTextDelegate: MutableState<String>,
    value: String
) {
    t1SlopeTextDelegate.value = value
}

private fun readT2OffsetText(t2OffsetTextDelegate: MutableState<String>): String = t2OffsetTextDelegate.value

private fun writeT2OffsetText(
    t2OffsetTextDelegate: MutableState<String>,
    value: String
) {
    t2OffsetTextDelegate.value = value
}

private fun readT2SlopeText(t2SlopeTextDelegate: MutableState<String>): String = t2SlopeTextDelegate.value

private fun writeT2SlopeText(
    t2SlopeTextDelegate: MutableState<String>,
    value: String
) {
    t2SlopeTextDelegate.value = value
}

private fun readT1OffsetTargetText(t1OffsetTargetTextDelegate: MutableState<String>): String =
    t1OffsetTargetTextDelegate.value

private fun writeT1OffsetTargetText(
    t1OffsetTargetTextDelegate: MutableState<String>,
    value: String
) {
    t1OffsetTargetTextDelegate.value = value
}

private fun readT1SlopeTargetText(t1SlopeTargetTextDelegate: MutableState<String>): String =
    t1SlopeTargetTextDelegate.value

private fun writeT1SlopeTargetText(
    t1SlopeTargetTextDelegate: MutableState<String>,
    value: String
) {
    t1SlopeTargetTextDelegate.value = value
}

private fun readT2OffsetTargetText(t2OffsetTargetTextDelegate: MutableState<String>): String =
    t2OffsetTargetTextDelegate.value

private fun writeT2OffsetTargetText(
    t2OffsetTargetTextDelegate: MutableState<String>,
    value: String
) {
    t2OffsetTargetTextDelegate.value = value
}

private fun readT2SlopeTargetText(t2SlopeTargetTextDelegate: MutableState<String>): String =
    t2SlopeTargetTextDelegate.value

private fun writeT2SlopeTargetText(
    t2SlopeTargetTextDelegate: MutableState<String>,
    value: String
) {
    t2SlopeTargetTextDelegate.value = value
}

private fun readModeK(modeKDelegate: MutableState<AdjMode>): AdjMode = modeKDelegate.value

private fun writeModeK(
    modeKDelegate: MutableState<AdjMode>,
    value: AdjMode
) {
    modeKDelegate.value = value
}

private fun readKOffsetText(kOffsetTextDelegate: MutableState<String>): String = kOffsetTextDelegate.value

private fun writeKOffsetText(
    kOffsetTextDelegate: MutableState<String>,
    value: String
) {
    kOffsetTextDelegate.value = value
}

private fun readKInclineText(kInclineTextDelegate: MutableState<String>): String = kInclineTextDelegate.value

private fun writeKInclineText(
    kInclineTextDelegate: MutableState<String>,
    value: String
) {
    kInclineTextDelegate.value = value
}

private fun readKOffsetTargetText(kOffsetTargetTextDelegate: MutableState<String>): String =
    kOffsetTargetTextDelegate.value

private fun writeKOffsetTargetText(
    kOffsetTargetTextDelegate: MutableState<String>,
    value: String
) {
    kOffsetTargetTextDelegate.value = value
}

private fun readKInclineTargetText(kInclineTargetTextDelegate: MutableState<String>): String =
    kInclineTargetTextDelegate.value

private fun writeKInclineTargetText(
    kInclineTargetTextDelegate: MutableState<String>,
    value: String
) {
    kInclineTargetTextDelegate.value = value
}

private fun readKCrcHex(kCrcHexDelegate: MutableState<String>): String = kCrcHexDelegate.value

private fun writeKCrcHex(
    kCrcHexDelegate: MutableState<String>,
    value: String
) {
    kCrcHexDelegate.value = value
}

private fun readPMeasText(pMeasTextDelegate: MutableState<String>): String = pMeasTextDelegate.value

private fun writePMeasText(
    pMeasTextDelegate: MutableState<String>,
    value: String
) {
    pMeasTextDelegate.value = value
}

private fun readPUnitsText(pUnitsTextDelegate: MutableState<String>): String = pUnitsTextDelegate.value

private fun writePUnitsText(
    pUnitsTextDelegate: MutableState<String>,
    value: String
) {
    pUnitsTextDelegate.value = value
}

private fun readPMinText(pMinTextDelegate: MutableState<String>): String = pMinTextDelegate.value

private fun writePMinText(
    pMinTextDelegate: MutableState<String>,
    value: String
) {
    pMinTextDelegate.value = value
}

private fun readPMaxText(pMaxTextDelegate: MutableState<String>): String = pMaxTextDelegate.value

private fun writePMaxText(
    pMaxTextDelegate: MutableState<String>,
    value: String
) {
    pMaxTextDelegate.value = value
}

private fun readPUMinText(pUMinTextDelegate: MutableState<String>): String = pUMinTextDelegate.value

private fun writePUMinText(
    pUMinTextDelegate: MutableState<String>,
    value: String
) {
    pUMinTextDelegate.value = value
}

private fun readPUMaxText(pUMaxTextDelegate: MutableState<String>): String = pUMaxTextDelegate.value

private fun writePUMaxText(
    pUMaxTextDelegate: MutableState<String>,
    value: String
) {
    pUMaxTextDelegate.value = value
}

/** Показывает пользователю сообщение об успешном применении. */
private fun showOkDialog(messageDelegate: MutableState<String>, text: String) {
    // Overwrites the single message state, so this text replaces any earlier message, including a
    // failure.
    messageDelegate.value = text
}

/** Показывает пользователю сообщение об ошибке. */
private fun showFailDialog(messageDelegate: MutableState<String>, text: String) {
    // Shares the message state with the success path, so the most recent call decides what the
    // user sees.
    messageDelegate.value = text
}

/** Записывает подготовленный payload после проверки режима `OFF` и фиксирует результат. */
private fun launchWrite(
    isOff: Boolean,
    scope: CoroutineScope,
    messageDelegate: MutableState<String>,
    manager: DeviceManager,
    updatedPayload: ByteArray,
    okMsg: String
) {
    // The mode check happens before any coroutine starts: when isOff is false, nothing is
    // launched, the payload is never sent and the failure text is set at once.
    if (!isOff) {
        showFailDialog(messageDelegate, "Прибор должен быть `Выключен`.")
        return
    }

    // The caller's scope owns the coroutine, so cancelling that scope stops the write and verify
    // steps. The message state is then not updated.
    scope.launch {
        // The device write runs on Dispatchers.Default, off the calling thread. The message is set
        // only after withContext returns to the scope's context.
        val ok = withContext(Dispatchers.Default) {
            writePayload(manager, updatedPayload)
        }

        // When the write reports false, verification is skipped and okMsg is never shown.
        if (!ok) {
            showFailDialog(messageDelegate, "Не удалось записать юстировку.")
            return@launch
        }

        // Verification runs only after a successful write. Its return value is not used here, so
        // the next line runs once the call returns.
        withContext(Dispatchers.Default) {
            verifyPayload(manager)
        }

        // okMsg replaces any earlier message only when the write succeeded and the verify call
        // returned without throwing.
        showOkDialog(messageDelegate, okMsg)
    }
}
