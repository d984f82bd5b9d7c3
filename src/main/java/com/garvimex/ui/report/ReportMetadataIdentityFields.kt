/*
 * Renders four labeled fields in a spaced column, each showing a caller-held value and passing
 * every edit straight back through its callback, plus an optional button that sets the executor
 * back to executorResetFio.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.LabeledField

/**
 * The four identity fields of the report (document, object, organization, executor). The executor
 * can be set back to [executorResetFio] (the current operator) when it differs.
 */
@Composable
fun ReportMetadataIdentityFields(
    isDark: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    executorResetFio: String,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LabeledField(t(TrKey.REPORT_DOC_NAME_LABEL), docName, onDocName, isDark, Modifier.fillMaxWidth())
        LabeledField(t(TrKey.REPORT_OBJECT_LABEL), objName, onObjName, isDark, Modifier.fillMaxWidth())
        LabeledField(t(TrKey.REPORT_ORGANIZATION_LABEL), orgName, onOrgName, isDark, Modifier.fillMaxWidth())
        LabeledField(t(TrKey.REPORT_EXECUTOR_LABEL), executor, onExecutor, isDark, Modifier.fillMaxWidth())
        // The button appears only when the reset value is not blank and differs exactly from the
        // executor. Executor "A" with reset "B" shows it, while executor already "B" hides it. A
        // blank reset also hides it.
        if (executorResetFio.isNotBlank() && executor != executorResetFio) {
            // The reset value goes through onExecutor just like a typed edit. The field and the
            // button change only after the caller updates executor.
            TextButton(onClick = { onExecutor(executorResetFio) }) {
                Text(t(TrKey.REPORT_EXECUTOR_RESET_FMT, executorResetFio), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
