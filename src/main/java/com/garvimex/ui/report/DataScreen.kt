/*
 * Lays out the Data screen: a left column with the read button, progress, error and status lines
 * and the sorted data table, and a fixed-width right column holding the report panel. Loaded state
 * comes from the per-manager DataController and is collected as Compose state, and reads go
 * through SessionGetLaunchRunner with that controller as environment. Report switches, metadata,
 * session choice, channel ticks and filters, and the time window live in remembered state here. On
 * export they are gathered into a ReportRequest, whose content is built and written to the chosen
 * file on the IO dispatcher. Choosing sessions first fetches the catalog alone, then opens a
 * picker whose confirmation reads data for the chosen sessions.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.hid.deviceops.SessionGetLaunchRunner
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.export.ReportFormat
import com.garvimex.reports.export.ReportRequest
import com.garvimex.reports.export.buildReportContent
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalWire
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.shell.LoadingProgressCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Reading the logger's sessions, their table, and the report panel with its exports. */
@Composable
fun DataScreen(isDark: Boolean) {
    val manager = LocalAppDependencies.current.manager
    // The controller is keyed on manager. DataController.of returns the same instance for the same
    // manager, even after this screen leaves composition.
    val ctl = remember(manager) { DataController.of(manager) }
    val scope = rememberCoroutineScope()
    val loading by ctl.loading.collectAsState()
    val progress by ctl.progress.collectAsState()
    val error by ctl.error.collectAsState()
    val data by ctl.data.collectAsState()
    val catalog by ctl.catalog.collectAsState()
    val sessionsCount by ctl.sessionsCount.collectAsState()

    // An empty set means no explicit choice; read turns it into null, the value the controller
    // treats as every session.
    var selectedSessions by remember { mutableStateOf(emptySet<Int>()) }
    var sortState by remember { mutableStateOf<ReportDataTableSortState?>(null) }
    var docName by remember { mutableStateOf("") }
    var objName by remember { mutableStateOf("") }
    var orgName by remember { mutableStateOf("") }
    var executor by remember { mutableStateOf("") }
    // The report section switches start on, and the derived dew point and absolute humidity start
    // off.
    var includeSummary by remember { mutableStateOf(true) }
    var includeChart by remember { mutableStateOf(true) }
    var includeTable by remember { mutableStateOf(true) }
    var includeViolations by remember { mutableStateOf(true) }
    var includeDewPoint by remember { mutableStateOf(false) }
    var includeAbsHumidity by remember { mutableStateOf(false) }
    var timeFilterEnabled by remember { mutableStateOf(false) }
    var timeFrom by remember { mutableStateOf("") }
    var timeTo by remember { mutableStateOf("") }
    // This line takes export results, the not-connected message and panel messages; each new one
    // replaces the last.
    var status by remember { mutableStateOf("") }
    // This is set only when the catalog-only read completes, and is cleared by the picker's cancel
    // or confirm.
    var pickingSessions by remember { mutableStateOf(false) }

    // The user's reads go to the logger (forceRefresh); confirming a session choice may answer from the cache.
    fun read(withData: Boolean, forceRefresh: Boolean, onDone: () -> Unit = {}) {
        // A null result from launch is shown as the not-connected message. onDone is passed on as
        // onFinished.
        SessionGetLaunchRunner.launch(
            scope = scope,
            env = ctl,
            withData = withData,
            selectedSessionIndexes = selectedSessions.ifEmpty { null },
            forceRefresh = forceRefresh,
            currentDevice = { manager.deviceFlow.value },
            onFinished = onDone,
        ) ?: run { status = I18n.deviceString(TrKey.DEVICE_NOT_CONNECTED) }
    }

    // Copying to a local lets the non-null smart cast hold inside the else branch and the closures
    // below.
    val d = data
    // The panel reports the channel choice back and edits the filters in place; other channels
    // (another logger) start both afresh.
    val channelSelected = remember(d?.channels) { mutableStateListOf(*Array(d?.channels?.size ?: 0) { true }) }
    // This list is keyed like channelSelected, so both lists always have the size of d.channels
    // and are empty with no data.
    val channelFilters = remember(d?.channels) { mutableStateListOf(*Array(d?.channels?.size ?: 0) { ChannelFilter() }) }
    // The loaded rows are in time order, so the first and last rows give the data's span; with no
    // data both edges are blank.
    val availableFrom = d?.rows?.firstOrNull()?.time?.let(::formatReportIntervalInput) ?: ""
    val availableTo = d?.rows?.lastOrNull()?.time?.let(::formatReportIntervalInput) ?: ""
    // When the span changes, a from or to field that is blank or fails to parse is reset to the
    // span's edge. A valid value already typed is kept, even if it lies outside the new span.
    LaunchedEffect(availableFrom, availableTo) {
        if (timeFrom.isBlank() || parseReportIntervalWire(timeFrom) == null) timeFrom = availableFrom
        if (timeTo.isBlank() || parseReportIntervalWire(timeTo) == null) timeTo = availableTo
    }
    // With the filter off, both bounds are null and every row is used; an unparseable field also
    // gives null, which leaves that side open.
    val from = if (timeFilterEnabled) parseReportIntervalWire(timeFrom) else null
    val to = if (timeFilterEnabled) parseReportIntervalWire(timeTo) else null

    fun export(format: ReportFormat) {
        // Export needs loaded data and a chosen file; cancelling the save dialog does nothing.
        val dd = d ?: return
        val file = pickReportFile(format) ?: return
        // The state lists are copied with toList, so the request holds a snapshot rather than the
        // live lists the panel keeps editing.
        val request = ReportRequest(
            data = dd, docName = docName, objName = objName, orgName = orgName, executor = executor,
            selectedSessions = selectedSessions, channelSelected = channelSelected.toList(),
            channelFilters = channelFilters.toList(), timeFrom = from, timeTo = to,
            includeSummary = includeSummary, includeChart = includeChart, includeTable = includeTable,
            includeViolations = includeViolations, includeDewPoint = includeDewPoint,
            includeAbsoluteHumidity = includeAbsHumidity,
        )
        scope.launch {
            // Building and writing run on the IO dispatcher. Success shows the file's absolute
            // path; failure shows the exception message, or the exception class name when there is
            // no message.
            status = runCatching { withContext(Dispatchers.IO) { format.write(buildReportContent(request), file) } }
                .fold(
                    { I18n.deviceString(TrKey.REPORT_EXPORTED_FMT, file.absolutePath) },
                    { I18n.deviceString(TrKey.REPORT_EXPORT_FAILED_FMT, it.message ?: it.javaClass.simpleName) },
                )
        }
    }

    Row(Modifier.fillMaxSize().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This reads the selected sessions, or all of them, with their data, and it is
                // disabled while a load runs.
                PrimaryButton(text = t(TrKey.DATA_READ_SESSIONS), onClick = { read(withData = true, forceRefresh = true) }, enabled = !loading)
                // The count is shown only once a read has reported a positive session count.
                if (sessionsCount > 0) Text(t(TrKey.REPORT_AVAILABLE_FMT, sessionsCount), color = DS.textMuted(isDark))
            }
            // Progress shows only while loading is set, so a value left after a load ends stays
            // hidden.
            progress?.takeIf { loading }?.let { LoadingProgressCard(it, isDark) }
            error?.let { Text(it, color = DS.dangerFg(isDark), style = MaterialTheme.typography.bodySmall) }
            if (status.isNotBlank()) Text(status, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
            // Before data loads the left side shows only this text, while the panel still shows
            // with no channels and export disabled.
            if (d == null) {
                Text(t(TrKey.DATA_NO_DATA), color = DS.textMuted(isDark))
            } else {
                // Both bounds are inclusive, and rows are filtered again only when the data or
                // either bound changes.
                val rows = remember(d, from, to) { d.rows.filter { r -> (from == null || r.time >= from) && (to == null || r.time <= to) } }
                // channelRawIndexes gives each channel position's raw index, which serves as the
                // sort key suffix and as the index into row values.
                ReportDataTableTabView(
                    data = d,
                    cachedRows = rows,
                    appliedChannelFilters = channelFilters.toList(),
                    appliedChannelSelected = channelSelected.toList(),
                    channelRawIndexes = d.channels.map { it.channel.rawIndex },
                    reportTableSortState = sortState,
                    onToggleSort = { key -> sortState = nextReportTableSort(sortState, key) },
                    isDark = isDark,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The panel column is fixed at 380 dp and scrolls on its own, apart from the table.
        Column(Modifier.width(380.dp).verticalScroll(rememberScrollState())) {
            // Channel ticks come back through onChannelSelected and are copied into the live list
            // by index. The session list falls back to the loaded data's sessions once the catalog
            // is emptied. Export stays disabled until data is loaded and at least one channel is
            // ticked.
            ReportPreparePanel(
                showMetadataTemplates = true,
                includeSummary = includeSummary, onIncludeSummary = { includeSummary = it },
                includeChart = includeChart, onIncludeChart = { includeChart = it },
                includeTable = includeTable, onIncludeTable = { includeTable = it },
                includeViolations = includeViolations, onIncludeViolations = { includeViolations = it },
                channels = d?.channels ?: emptyList(),
                channelSelected = channelSelected,
                onChannelSelected = { it.forEachIndexed { i, v -> channelSelected[i] = v } },
                channelFilters = channelFilters, onChannelFilters = {},
                includeDerivedDewPoint = includeDewPoint, onIncludeDerivedDewPoint = { includeDewPoint = it },
                includeDerivedAbsoluteHumidity = includeAbsHumidity,
                onIncludeDerivedAbsoluteHumidity = { includeAbsHumidity = it },
                sessions = catalog.ifEmpty { d?.sessions ?: emptyList() },
                selectedSessionIndices = selectedSessions, onSelectedSessionIndices = { selectedSessions = it },
                docName = docName, onDocName = { docName = it },
                objName = objName, onObjName = { objName = it },
                orgName = orgName, onOrgName = { orgName = it },
                executor = executor, onExecutor = { executor = it },
                onStatusMessage = { status = it },
                availableTimeFrom = availableFrom, availableTimeTo = availableTo,
                timeFrom = timeFrom, onTimeFrom = { timeFrom = it },
                timeTo = timeTo, onTimeTo = { timeTo = it },
                timeFilterEnabled = timeFilterEnabled, onTimeFilterEnabled = { timeFilterEnabled = it },
                onGenerate = { export(ReportFormat.HTML) },
                onExportPdf = { export(ReportFormat.PDF) },
                onExportXls = { export(ReportFormat.XLS) },
                onExportCsv = { export(ReportFormat.CSV) },
                reportExportEnabled = d != null && channelSelected.any { it },
                isDark = isDark,
                onApplyFiltersFromDevice = {
                    val cfg = manager.device?.config
                    d?.channels?.forEachIndexed { i, ch ->
                        if (cfg != null && ch.channel.hasHazard && i < channelFilters.size) {
                            // The device config is read at click time, and only channels flagged
                            // hasHazard receive its limits. The filter's enabled flag follows the
                            // channel's tick. Example: hazardLvlLo 25 gives min "2.5".
                            channelFilters[i] = ChannelFilter(
                                enabled = channelSelected.getOrElse(i) { true },
                                minStr = hazardText(cfg.hazardLvlLo),
                                maxStr = hazardText(cfg.hazardLvlHi),
                            )
                        }
                    }
                },
                onOpenRemoteSessions = { read(withData = false, forceRefresh = true) { pickingSessions = ctl.catalog.value.isNotEmpty() } },
            )
        }
    }

    // The picker opens only after the catalog-only read from onOpenRemoteSessions has finished
    // with a non-empty catalog. Confirming stores the choice before calling read, so the read
    // already sees the new selection.
    if (pickingSessions) {
        SessionPickerDialog(
            sessions = catalog,
            selected = selectedSessions,
            isDark = isDark,
            onDismiss = { pickingSessions = false },
            onConfirm = { chosen ->
                pickingSessions = false
                selectedSessions = chosen
                read(withData = true, forceRefresh = false)
            },
        )
    }
}

/** Hazard limits are kept in tenths of the channel's unit. */
private fun hazardText(tenths: Int): String = String.format(Locale.ROOT, "%.1f", tenths / 10.0)

/**
 * The ticked set stays local to the dialog until confirmed, so cancelling leaves the caller's
 * selection as it was.
 */
@Composable
private fun SessionPickerDialog(
    sessions: List<com.garvimex.device.data.SessionInfo>,
    selected: Set<Int>,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>) -> Unit,
) {
    // No explicit choice means every session, so all boxes start ticked then.
    var chosen by remember { mutableStateOf(selected.ifEmpty { sessions.map { it.index }.toSet() }) }
    Dialog(onDismissRequest = onDismiss) {
        AppDialogCard(isDark = isDark) {
            Text(t(TrKey.REPORT_CHOOSE_SESSIONS), style = MaterialTheme.typography.titleMedium, color = DS.textPrimary(isDark))
            Spacer(Modifier.padding(4.dp))
            // The list is capped at 360 dp and scrolls, so a long catalog keeps the buttons in
            // view.
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                sessions.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the index and unticking removes it; because a set is used,
                        // repeats change nothing.
                        DsCheckbox(
                            checked = s.index in chosen,
                            onCheckedChange = { on -> chosen = if (on) chosen + s.index else chosen - s.index },
                            isDark = isDark,
                        )
                        // Each line shows the index, the start and end times, and the sample count
                        // in brackets.
                        Text(
                            "#${s.index}: ${formatReportIntervalInput(s.start)} — ${formatReportIntervalInput(s.end)} (${s.size})",
                            style = MaterialTheme.typography.bodySmall,
                            color = DS.textPrimary(isDark),
                        )
                    }
                }
            }
            // Confirm is disabled with nothing ticked, so an empty set reaching onConfirm always
            // means every session.
            DialogButtonRow {
                SecondaryButton(text = t(TrKey.SETTINGS_CANCEL), onClick = onDismiss, isDark = isDark)
                // Ticking every session is the same as no explicit choice.
                PrimaryButton(
                    text = t(TrKey.DATA_APPLY_SELECTION),
                    onClick = { onConfirm(if (chosen.size == sessions.size) emptySet() else chosen) },
                    enabled = chosen.isNotEmpty(),
                )
            }
        }
    }
}

/** A save dialog for [format]; the extension is added when the name lacks it. */
private fun pickReportFile(format: ReportFormat): File? {
    // The dialog starts with a filter for the format and the suggested name "report." plus the
    // format's extension.
    val chooser = JFileChooser().apply {
        fileFilter = FileNameExtensionFilter(format.name, format.extension)
        selectedFile = File("report.${format.extension}")
    }
    // Any answer other than approve returns null.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile
    // The extension is compared ignoring case. Example with extension csv: "a.CSV" is kept as it
    // is, while "a.txt" becomes "a.txt.csv".
    return if (f.extension.equals(format.extension, ignoreCase = true)) f else File(f.path + "." + format.extension)
}
