package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Extension on ColumnScope, so each section is placed directly into the caller's column rather
 * than a column of its own. The panel holds no state of its own: every value it shows comes from a
 * parameter, and every change is reported back through the matching callback.
 */
@Composable
fun ColumnScope.ReportPreparePanel(
    showHeader: Boolean = true,
    showExportSection: Boolean = true,
    embeddedInSection: Boolean = false,
    singleButtonExport: Boolean = false,
    showMetadataTemplates: Boolean = false,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    channels: List<ChannelData>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    channelFilters: List<ChannelTimeFilter>,
    onChannelFilters: (List<ChannelTimeFilter>) -> Unit,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    sessions: List<SessionInfo>,
    selectedSessionIndices: Set<Int>,
    onSelectedSessionIndices: (Set<Int>) -> Unit,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    onStatusMessage: (String) -> Unit = {},
    availableTimeFrom: String,
    availableTimeTo: String,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    onGenerate: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    onExportCsv: () -> Unit,
    /** Доступность кнопок экспорта. */
    reportExportEnabled: Boolean = true,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    /** Узкий sheet — компактные кнопки экспорта. */
    compactExportButtons: Boolean = false,
    exportSectionVisible: Boolean = true,
    exportSectionModifier: Modifier = Modifier,
    device: BleDevice? = null,
    /** Применяет фильтры из прибора. */
    onApplyFiltersFromDevice: () -> Unit = {},
    /** Открывает выбор сессий. */
    onOpenRemoteSessions: (() -> Unit)? = null,
    /** Предупреждения по выбранным данным. */
    reportWarnings: List<String> = emptyList(),
    /** Текст пояснения об информации о точке росы. */
    dewPointInfo: String = "",
) {
    // === Заголовок панели ===
    if (!embeddedInSection) {
        // The title is shown only when the panel is not embedded in a section.
        Text(
            t(TrKey.REPORT_PREPARE_TITLE),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = if (isDark) Color.White else DS.textPrimaryLight,
            modifier = Modifier.padding(bottom = 10.dp),
            letterSpacing = 0.5.sp,
        )
    }

    // The metadata template toolbar edits the same four fields as the identity fields below,
    // through the same callbacks.
    if (showMetadataTemplates) {
        ReportMetadataTemplateToolbar(
            isDark = isDark,
            docName = docName,
            objName = objName,
            orgName = orgName,
            executor = executor,
            onDocName = onDocName,
            onObjName = onObjName,
            onOrgName = onOrgName,
            onExecutor = onExecutor,
            onStatusMessage = onStatusMessage,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    // Remembered once when the panel enters composition, so recompositions reuse the same operator
    // value instead of calling defaultAuditOperator() again. It is passed only as the value the
    // executor field resets to; it never overwrites executor by itself.
    val fio = remember { defaultAuditOperator() }
    ReportMetadataIdentityFields(
        isDark = isDark,
        docName = docName,
        onDocName = onDocName,
        objName = objName,
        onObjName = onObjName,
        orgName = orgName,
        onOrgName = onOrgName,
        executor = executor,
        onExecutor = onExecutor,
        executorResetFio = fio,
    )

    Spacer(Modifier.height(10.dp))

    // === Секция: Что включить в отчёт ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        summaryOptions(
            isDark = isDark,
            includeSummary = includeSummary,
            onIncludeSummary = onIncludeSummary,
            includeChart = includeChart,
            onIncludeChart = onIncludeChart,
            includeTable = includeTable,
            onIncludeTable = onIncludeTable,
            includeViolations = includeViolations,
            onIncludeViolations = onIncludeViolations,
        )
    }

    Spacer(Modifier.height(10.dp))

    // === Секция 2: Каналы ===
    if (channels.isNotEmpty()) {
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // anyChannelSelected is true if at least one flag in channelSelected is true. An empty
            // selection list gives false.
            channelOptions(
                isDark = isDark,
                channels = channels,
                anyChannelSelected = channelSelected.any { it },
                channelSelected = channelSelected,
                channelFilters = channelFilters,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // === Секция 3: Расчётные параметры ===
    val canShowDerivedHygro = channels.any { it.isTrh || it.isCombo || it.kind == SensorKind.NEOX_AQS }
    if (canShowDerivedHygro) {
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            derivedHygroOptions(
                isDark = isDark,
                includeDerivedDewPoint = includeDerivedDewPoint,
                onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
                dewPointInfo = dewPointInfo,
                includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // === Секция: Отображение на графике (фильтр по пределам) ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // Unlike the channel section, this section is drawn even when channels is empty. In that
        // case deviceHasHazard is false, because any() on an empty list is false.
        channelFilterOptions(
            channels = channels,
            isDark = isDark,
            deviceHasHazard = channels.any { it.channel.hasHazard },
            onApplyFiltersFromDevice = onApplyFiltersFromDevice,
            channelFilters = channelFilters,
            channelSelected = channelSelected,
        )
    }
    Spacer(Modifier.height(10.dp))

    // === Секция 4: Сессии ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // Picking sessions does nothing when onOpenRemoteSessions is null, but the section is
        // still shown. The counts come from the sizes of selectedSessionIndices and sessions, so
        // an empty session list shows 0 of 0.
        sessionOptions(
            isDark = isDark,
            selectedSessionCount = selectedSessionIndices.size,
            totalSessionCount = sessions.size,
            onPickSessions = {
                if (onOpenRemoteSessions != null) onOpenRemoteSessions()
            },
        )
    }

    Spacer(Modifier.height(10.dp))

    // === Секция 5: Временной диапазон ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        timeRangeOptions(
            timeFilterEnabled = timeFilterEnabled,
            isDark = isDark,
            availableTimeFrom = availableTimeFrom,
            availableTimeTo = availableTimeTo,
            timeFrom = timeFrom,
            timeTo = timeTo,
            onTimeFrom = onTimeFrom,
            onTimeTo = onTimeTo,
            onTimeFilterEnabled = onTimeFilterEnabled,
        )
    }

    Spacer(Modifier.height(12.dp))

    // This 14 dp comes after the 12 dp spacer above. With the export section shown, the gap before
    // the divider is 26 dp.
    if (showExportSection) {
        Spacer(Modifier.height(14.dp))
        // Uses the same embeddedInSection flag as the title. An embedded panel has neither its own
        // heading nor the divider, and relies on the enclosing section to separate it.
        if (!embeddedInSection) {
            HorizontalDivider(
                color = DS.border(isDark).copy(alpha = 0.45f),
            )
            Spacer(Modifier.height(10.dp))
        }
        Column(modifier = exportSectionModifier) {
            Text(
                t(TrKey.REPORT_EXPORT_SECTION),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textMuted(isDark),
            )
            // One flag, reportExportEnabled, both shows this warning and disables every export
            // button below. Export is therefore either fully available or fully blocked, never per
            // format.
            if (!reportExportEnabled) {
                Spacer(Modifier.height(6.dp))
                Text(
                    t(TrKey.REPORT_NO_CHANNEL_SELECTED),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.red600,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Compact layout puts four equal-width buttons in two rows: PDF with HTML, then XLS
            // with CSV. The rows are centered, and their block is at most 440 dp wide.
            if (compactExportButtons) {
                // Ряды кнопок по центру, ширина блока не больше 440 dp.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(
                        modifier = Modifier.widthIn(max = 440.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            PrimaryButton(
                                text = t(TrKey.REPORT_GENERATE_PDF),
                                onClick = onExportPdf,
                                enabled = reportExportEnabled,
                                modifier = Modifier.weight(1f),
                            )
                            // In the compact layout this button is labeled with the literal "HTML"
                            // rather than the translated label used in the full layout. Both
                            // versions call onGenerate.
                            SecondaryButton(
                                text = "HTML",
                                onClick = onGenerate,
                                enabled = reportExportEnabled,
                                isDark = isDark,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            SecondaryButton(
                                text = "XLS",
                                onClick = onExportXls,
                                enabled = reportExportEnabled,
                                isDark = isDark,
                                modifier = Modifier.weight(1f),
                            )
                            SecondaryButton(
                                text = "CSV",
                                onClick = onExportCsv,
                                enabled = reportExportEnabled,
                                isDark = isDark,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            } else {
                // Full layout gives PDF and HTML a full row each, while XLS and CSV share the last
                // row at equal widths.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton(
                        text = t(TrKey.REPORT_GENERATE_PDF),
                        onClick = onExportPdf,
                        enabled = reportExportEnabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    SecondaryButton(
                        text = t(TrKey.REPORT_GENERATE_HTML),
                        onClick = onGenerate,
                        enabled = reportExportEnabled,
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            text = "XLS",
                            onClick = onExportXls,
                            enabled = reportExportEnabled,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            text = "CSV",
                            onClick = onExportCsv,
                            enabled = reportExportEnabled,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
