package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.reports.ChannelFilter
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppSlate

/**
 * Stateless panel: every value comes from the caller, and every edit is reported back through its
 * matching callback. In embedded mode it shows the full set of preparation sections; otherwise it
 * shows only a title. The export section appears in both modes unless showExportSection is false.
 */
@Composable
fun ReportPreparePanel(
    isDark: Boolean,
    embeddedInSection: Boolean = false,
    compactExportButtons: Boolean = false,
    showExportSection: Boolean = true,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    channels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    status: String,
    onGenerate: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    deviceHasHazard: Boolean = false,
    onApplyFiltersFromDevice: () -> Unit = {},
    showMetadataTemplates: Boolean = true,
    onStatusMessage: (String) -> Unit = {},
    exportSectionModifier: Modifier = Modifier,
) {
    // With no channels there is nothing to deselect, so export is not blocked.
    val anyChannelSelected = channels.isEmpty() || channelSelected.take(channels.size).any { it }
    // Currently the same as anyChannelSelected. Both are still passed to the export section as
    // separate arguments.
    val canExport = anyChannelSelected

    // One content block is shared by both containers, so the two modes differ only in the wrapper
    // and in the branch below.
    val content: @Composable ColumnScope.() -> Unit = {
            if (embeddedInSection) {
                // The order of sections sets the order on screen. The numbered headings below
                // start at 2 and follow this section.
                ChannelSelectionSection(
                    channels = channels,
                    channelFilters = channelFilters,
                    channelSelected = channelSelected,

                    dewPointInfo = dewPointInfo,
                    includeDerivedDewPoint = includeDerivedDewPoint,
                    onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
                    includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                    onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
                    deviceHasHazard = deviceHasHazard,
                    onApplyFiltersFromDevice = onApplyFiltersFromDevice,
                )

                Text("2. Фильтры экспорта", fontWeight = FontWeight.SemiBold)
                TimeFilterSection(
                    enabled = timeFilterEnabled,
                    onEnabledChange = onTimeFilterEnabled,
                    dateFrom = timeFrom,
                    onDateFromChange = onTimeFrom,
                    dateTo = timeTo,
                    onDateToChange = onTimeTo,
                    availableFrom = availableTimeFrom,
                    availableTo = availableTimeTo,
                )

                // Session picking has no heading of its own, so it appears under the "export
                // filters" heading.
                SessionSelectionSection(
                    selectedSessionCount = selectedSessionCount,
                    totalSessionCount = totalSessionCount,
                    onPickSessions = onPickSessions,
                )

                Text("3. Текст отчета", fontWeight = FontWeight.SemiBold)
                ReportMetadataSection(
                    isDark = isDark,
                    showTemplates = showMetadataTemplates,
                    docName = docName,
                    onDocName = onDocName,
                    objName = objName,
                    onObjName = onObjName,
                    orgName = orgName,
                    onOrgName = onOrgName,
                    executor = executor,
                    onExecutor = onExecutor,
                    onStatusMessage = onStatusMessage,
                )

                Text("4. Состав отчета", fontWeight = FontWeight.SemiBold)
                ReportContentSection(
                    includeSummary = includeSummary,
                    onIncludeSummary = onIncludeSummary,
                    includeChart = includeChart,
                    onIncludeChart = onIncludeChart,
                    includeTable = includeTable,
                    onIncludeTable = onIncludeTable,
                    includeViolations = includeViolations,
                    onIncludeViolations = onIncludeViolations,
                    canShowDerivedHygro = canShowDerivedHygro,
                )
            } else {
                // In this mode the channel, filter, text and content parameters are not used. Only
                // this title comes before the export buttons.
                Text(
                    "Подготовка отчета",
                    color = AppSlate(isDark),
                    fontWeight = FontWeight.SemiBold,
            )
        }

        if (showExportSection) {
            // exportSectionModifier reaches only this section. Both outer wrappers always use
            // Modifier.fillMaxWidth().
            ReportExportSection(
                anyChannelSelected = anyChannelSelected,
                canExport = canExport,
                compactExportButtons = compactExportButtons,
                onGenerate = onGenerate,
                onExportCsv = onExportCsv,
                onExportPdf = onExportPdf,
                onExportXls = onExportXls,
                modifier = exportSectionModifier,
            )
        }
    }

    // When embedded, a plain column is used so the panel sits inside the caller's section.
    // Otherwise it gets its own card.
    if (embeddedInSection) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    } else {
        AppCard(
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            content = content,
        )
    }
}
