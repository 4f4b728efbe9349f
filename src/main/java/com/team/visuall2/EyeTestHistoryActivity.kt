/*
 * Shows the eye-test history screen. EyeTestHistoryScreen starts one fetch through the repository
 * and keeps the load state and both filter choices in remembered state. It switches between a
 * spinner, an error with a retry button, and the history content. HistoryContent filters the
 * entries, buckets them by local calendar day, sorts days and rows newest-first, and draws a fixed
 * filter bar above a lazy list. Day headers and row times come from startOfDay, dayLabel and
 * timeLabel, which all use the device's default time zone and locale.
 */
package com.team.visuall2

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.api.EyeTestHistoryEntry
import com.team.visuall2.api.EyeTestHistoryRepository
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EyeTestHistoryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the screen must handle insets itself.
        enableEdgeToEdge()
        setContent {
            EyeTestHistoryScreen({ finish() })
        }
    }
}

// Eye-test history: entries newest-first, grouped by day ("Today", "Yesterday",
// "<weekday>, <month> <day>, <year>"), filterable by run type and device scope.
private val Brand: Color = AppTheme.brand
private val TextPrimary = AppTheme.textPrimary
private val TextSecondary = AppTheme.textSecondary

@Composable
internal fun EyeTestHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The screen starts in Loading, so the spinner shows before the first fetch has even been
    // issued.
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val state by loadState
    // The filter choices live apart from the load state, so a retry after a failure keeps whatever
    // run type and device scope the user picked.
    var runType by remember { mutableStateOf(RunType.ALL) }
    var deviceScope by remember { mutableStateOf(DeviceScope.ALL) }

    val load = remember { EyeTestHistoryLoadAction(context, loadState) }

    // With a Unit key the effect runs once when the screen enters composition, not on every
    // recomposition. Later loads come only from the retry button.
    LaunchedEffect(Unit) { load() }

    AppScaffold {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Header banner
            Row(
                modifier = Modifier.fillMaxWidth().background(Brand).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    PhosphorIcons.Regular.CaretLeft,
                    contentDescription = "Back",
                    tint = Color.White,
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp).size(22.dp)
                )
                Text("Eye Test History", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            // The state is copied into a local val because a delegated var can't be smart-cast.
            // That cast lets the branches read s.message and s.entries.
            when (val s = state) {
                LoadState.Loading -> Centered { CircularProgressIndicator(color = Brand) }
                is LoadState.Failed -> Centered {
                    Text("Couldn't load your history.", color = TextPrimary, fontSize = 16.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(s.message, color = TextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Passes the load action itself, so a tap repeats the same
                    // fetch-and-update cycle.
                    Button(
                        onClick = load,
                        colors = ButtonDefaults.buttonColors(containerColor = Brand),
                        shape = RoundedCornerShape(50)
                    ) { Text("Try again") }
                }
                is LoadState.Ready -> HistoryContent(
                    all = s.entries,
                    runType = runType,
                    deviceScope = deviceScope,
                    onRunType = { runType = it },
                    onDeviceScope = { deviceScope = it }
                )
            }
        }
    }
}

/** What the history screen shows: the spinner, the error with Try again, or the entries. */
internal sealed class LoadState {
    object Loading : LoadState()
    data class Failed(val message: String) : LoadState()
    data class Ready(val entries: List<EyeTestHistoryEntry>) : LoadState()
}

/** Device selector: every run, only this device's, or only other devices'. */
internal enum class DeviceScope(val label: String) {
    ALL("All devices"),
    THIS("This device"),
    OTHER("Other devices");

    fun matches(entry: EyeTestHistoryEntry): Boolean = when (this) {
        ALL   -> true
        THIS  -> entry.thisDevice
        OTHER -> !entry.thisDevice
    }
}

// Setting Loading first makes a retry from the error view show the spinner again. Either
// callback then overwrites the state with Ready or Failed, which triggers recomposition.
internal fun loadEyeTestHistory(context: Context, state: MutableState<LoadState>) {
    state.value = LoadState.Loading
    EyeTestHistoryRepository.fetch(context, object : EyeTestHistoryRepository.ListCallback {
        override fun onLoaded(entries: List<EyeTestHistoryEntry>) { state.value = LoadState.Ready(entries) }
        override fun onError(message: String) { state.value = LoadState.Failed(message) }
    })
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = { content() }
    )
}

@Composable
private fun HistoryContent(
    all: List<EyeTestHistoryEntry>,
    runType: RunType,
    deviceScope: DeviceScope,
    onRunType: (RunType) -> Unit,
    onDeviceScope: (DeviceScope) -> Unit
) {
    // An entry must pass both the run-type and the device-scope test. Each entry is keyed by the
    // millisecond of its local midnight, so entries taken at 09:00 and 18:30 on the same day share
    // a key and the 18:30 row is listed first. Day groups are then ordered latest day first.
    val filtered = all.filter { runType.matches(it) && deviceScope.matches(it) }
    val groups = filtered
        .groupBy { startOfDay(it.takenAtMs) }
        .map { (day, rows) -> day to rows.sortedByDescending { it.takenAtMs } }
        .sortedByDescending { it.first }
    // Tells an empty history apart from a history that the filters hide completely, so the empty
    // view can show the matching message.
    val nothingMatches = all.isNotEmpty() && filtered.isEmpty()

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Filter bar — stays put above the scrolling list below (its own Column sibling)
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Run-type pill
            SegmentedRow(
                labels = RunType.entries.map { it.label },
                selected = runType.ordinal,
                onSelect = { onRunType(RunType.entries[it]) }
            )
            Spacer(Modifier.height(8.dp))
            // Device-scope pill
            SegmentedRow(
                labels = DeviceScope.entries.map { it.label },
                selected = deviceScope.ordinal,
                onSelect = { onDeviceScope(DeviceScope.entries[it]) }
            )
        }

        if (groups.isEmpty()) {
            Centered {
                Text(
                    if (nothingMatches) "Nothing matches these filters." else "No eye tests yet.",
                    color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (nothingMatches) "Try widening the run type or device." else "Your results will appear here once you take the test.",
                    color = TextSecondary, fontSize = 13.sp
                )
            }
        } else {
            // Header keys are "day-" plus the midnight millis, and row keys are entry ids. Compose
            // requires keys to be unique across the whole list, so two entries sharing an id would
            // make the list throw.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                groups.forEach { (dayStart, rows) ->
                    item(key = "day-$dayStart") {
                        Text(
                            dayLabel(dayStart),
                            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                            color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The spacer sits inside each row item, so the 8 dp gap moves with its row.
                    items(rows.size, key = { rows[it].id }) { index ->
                        HistoryRow(rows[index])
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // This trailing spacer keeps the last card from sitting flush against the bottom
                // edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun SegmentedRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFEFEFEF))
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start
    ) {
        labels.forEachIndexed { i, label ->
            val isSelected = i == selected
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Brand else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(vertical = 7.dp),
                textAlign = TextAlign.Center,
                color = if (isSelected) Color.White else TextSecondary,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

@Composable
private fun HistoryRow(entry: EyeTestHistoryEntry) {
    // Filter-check runs show the filter name ("Filter check" when unnamed);
    // other runs show the diagnosis, or "Inconclusive".
    val title = entry.filterContext?.name?.ifEmpty { "Filter check" }
        ?: if (entry.results.inconclusive) "Inconclusive" else entry.results.diagnosis
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Text(timeLabel(entry.takenAtMs), color = TextSecondary, fontSize = 12.sp)
        }
        // Each tag appears independently. An entry with no tags still keeps the 6 dp top padding,
        // drawn as an empty row.
        Row(modifier = Modifier.padding(top = 6.dp)) {
            if (entry.filtered) {
                HistoryTag("Filter on", Brand)
            }
            if (entry.results.inconclusive) {
                HistoryTag("Inconclusive", TextSecondary)
            }
            if (!entry.thisDevice) {
                HistoryTag("Other device", TextSecondary)
            }
        }
        Row(modifier = Modifier.padding(top = 8.dp)) {
            // Percent values are printed exactly as stored, followed by "%", with no rounding or
            // clamping.
            Score("R", entry.results.red.percent)
            Spacer(Modifier.width(14.dp))
            Score("G", entry.results.green.percent)
            Spacer(Modifier.width(14.dp))
            Score("B", entry.results.blue.percent)
        }
    }
}

@Composable
private fun HistoryTag(text: String, tint: Color) {
    // The pill background is the tint at 12 % alpha, while the text uses the full tint, so one
    // colour styles both.
    Text(
        text,
        modifier = Modifier
            .padding(end = 6.dp)
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = tint, fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

@Composable
private fun Score(label: String, percent: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(3.dp))
        Text("$percent%", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Uses a Calendar in the default time zone and zeroes hour, minute, second and millisecond, giving
 * local midnight. Any two timestamps on the same local day map to the same value, which is what
 * grouping and dayLabel compare against.
 */
private fun startOfDay(timeMs: Long): Long {
    val cal = Calendar.getInstance()
    cal.timeInMillis = timeMs
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

private fun dayLabel(dayStartMs: Long): String {
    // Today is worked out on each call, so headers update past midnight only when the list
    // recomposes.
    val todayStart = startOfDay(System.currentTimeMillis())
    return when (dayStartMs) {
        todayStart -> "Today"
        // Start of the previous calendar day, also on days that are not 24 h long
        startOfDay(todayStart - 1) -> "Yesterday"
        else -> SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(Date(dayStartMs))
    }
}

/**
 * Formats on a 12-hour clock with an AM/PM marker, so a test taken at 14:05 local time shows as
 * "2:05 PM".
 */
private fun timeLabel(timeMs: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(timeMs))
