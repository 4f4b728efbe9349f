package com.team.visuall2.eyetest

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Eye-test state machine. Pure logic + Compose state, no Android deps.
 *
 * Lifecycle:
 *   Start → beginScreening() → Screening → answer() x 2 → Main (if screening passed) or Results
 *   During Main: the current axis is shown a random plate at its current shade,
 *     the user answers, and the engine rotates to the next unfinished axis.
 *     A single fail keeps the same axis for an immediate re-test.
 *   When all axes complete: Results.
 *
 * Per axis:
 *   - A pass walks down one shade; passing the last shade completes the axis.
 *   - A pass resets the error streak.
 *   - A 2nd consecutive FAIL confirms a deficiency → commit failLevel,
 *     axis.completed = true.
 */
class EyeTestEngine(
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val version: String = "1.0"

    private var startedAtMs: Long = 0L

    private val shades: List<Int> = listOf(87, 75, 62, 50, 37, 25)
    private val typeOrder: List<ConeType> = listOf(ConeType.Protan, ConeType.Deutan, ConeType.Tritan)

    private val axes: Map<ConeType, AxisState> = mutableMapOf(
        ConeType.Protan to AxisState(),
        ConeType.Deutan to AxisState(),
        ConeType.Tritan to AxisState(),
    )

    // Index into typeOrder of the axis currently being tested.
    private var currentTypeIndex: Int = 0

    private var screeningQueue: MutableList<Int> = mutableListOf()
    private var screeningCorrect: Int = 0
    private val screeningTotal: Int = 2

    private var trialStartedAtMs: Long = 0L
    private var trialSeq = 0

    private val screeningTrials: MutableList<TrialRecord> = mutableListOf()
    private val mainTrials: MutableList<TrialRecord> = mutableListOf()

    private val phaseState = mutableStateOf<EyeTestPhase>(EyeTestPhase.Start)

    /** Current UI phase. Read this from Compose. */
    val phase: State<EyeTestPhase> = phaseState

    fun reset() {
        currentTypeIndex = 0
        axes.values.forEach {
            it.shadeIndex = 0
            it.failCount = 0
            it.completed = false
            it.failLevel = null
            it.trialCount = 0
            it.correctCount = 0
            it.wrongCount = 0
            it.passedShades.clear()
        }
        screeningQueue.clear()
        screeningCorrect = 0
        screeningTrials.clear()
        mainTrials.clear()
        startedAtMs = 0L
        trialStartedAtMs = 0L
        trialSeq = 0
        phaseState.value = EyeTestPhase.Start
    }

    /** Begin the screening phase: pick 2 random non-repeat plates and emit. */
    fun beginScreening() {
        // Axis state and mainTrials are not cleared here. reset() does that.
        startedAtMs = now()
        screeningCorrect = 0
        screeningTrials.clear()
        // Taking the first two entries of a shuffled 1..9 guarantees two different screening
        // plates.
        val pool = (1..9).toMutableList().also { it.shuffle() }
        screeningQueue = mutableListOf(pool[0], pool[1])
        emitScreeningPhase()
    }

    /** Record the user's tap and advance the machine. Use null for the X (give-up) button. */
    fun answer(selected: Int?) {
        // Answers that arrive in Start or Results are ignored.
        when (val cur = phaseState.value) {
            is EyeTestPhase.Screening -> handleScreeningAnswer(cur, selected)
            is EyeTestPhase.Main -> handleMainAnswer(cur, selected)
            else -> {}
        }
    }

    // --- Screening ---

    private fun emitScreeningPhase() {
        val plate = screeningQueue.first()
        // The queue holds 2 before the first plate and 1 before the second, so indexShown is 1 and
        // then 2.
        val shownCount = screeningTotal - screeningQueue.size
        trialStartedAtMs = now()
        // trial rises on every emission, so two successive phases with the same type, shade and
        // plate still differ.
        trialSeq += 1
        phaseState.value = EyeTestPhase.Screening(
            plateNumber = plate,
            indexShown = shownCount + 1,
            totalToShow = screeningTotal,
            trial = trialSeq,
        )
    }

    private fun handleScreeningAnswer(cur: EyeTestPhase.Screening, selected: Int?) {
        val now = now()
        // A null answer (give-up) always counts as wrong.
        val correct = selected != null && selected == cur.plateNumber
        screeningTrials += TrialRecord(
            phase = TrialPhase.Screening,
            coneType = null,
            shade = null,
            plateNumber = cur.plateNumber,
            correctAnswer = cur.plateNumber,
            selectedAnswer = selected,
            correct = correct,
            elapsedMs = now - trialStartedAtMs,
            timestampMs = now,
        )
        if (correct) screeningCorrect += 1
        screeningQueue.removeAt(0)
        if (screeningQueue.isEmpty()) {
            // Require ≥1 correct; 0/2 emits Results with ScreeningFailed
            // instead of walking the user into the main test.
            if (screeningCorrect >= 1) {
                // currentTypeIndex is 0 here unless it was changed without reset(), so the main
                // test starts on Protan at shade 87.
                emitNextMainPlate()
            } else {
                // Every axis is untouched here, so each failLevel is null. The override is the
                // only thing that makes this result inconclusive.
                phaseState.value = buildResults(inconclusiveOverride = InconclusiveReason.ScreeningFailed)
            }
        } else {
            emitScreeningPhase()
        }
    }

    // --- Main ---

    // Consecutive errors counted as a confirmed deficiency on that axis.
    private val confirmThreshold = 2

    // Move to the next unfinished axis, unless the current one has just failed
    // once and needs a re-test.
    private fun rotateAxis() {
        val current = axes.getValue(typeOrder[currentTypeIndex])
        // Stay on this axis only when it is unfinished with exactly one fail, so the re-test comes
        // straight after the first miss. A pass resets failCount to 0, and a second fail completes
        // the axis, so both of those move on.
        if (current.completed || current.failCount != 1) {
            var steps = 0
            do {
                currentTypeIndex = (currentTypeIndex + 1) % typeOrder.size
                // Capping steps at typeOrder.size stops the loop when every axis is completed.
                // After three steps the index is back where it started, and the allDone check
                // below sends Results instead of a plate.
                steps++
            } while (axes.getValue(typeOrder[currentTypeIndex]).completed && steps < typeOrder.size)
        }
    }

    private fun handleMainAnswer(cur: EyeTestPhase.Main, selected: Int?) {
        val now = now()
        val axis = axes.getValue(cur.type)
        val correct = selected != null && selected == cur.plateNumber
        mainTrials += TrialRecord(
            phase = TrialPhase.Main,
            coneType = cur.type,
            shade = cur.shade,
            plateNumber = cur.plateNumber,
            correctAnswer = cur.plateNumber,
            selectedAnswer = selected,
            correct = correct,
            elapsedMs = now - trialStartedAtMs,
            timestampMs = now,
        )
        axis.trialCount += 1
        if (correct) {
            axis.correctCount += 1
            axis.passedShades.add(cur.shade)
            axis.failCount = 0 // a pass resets the error streak
            // A pass walks down one shade; passing the last shade completes the axis.
            if (axis.shadeIndex < shades.size - 1) {
                // Shades run from 87 down to 25. A pass at index 5 (shade 25) completes the axis
                // with failLevel still null.
                axis.shadeIndex += 1
            } else {
                axis.completed = true
            }
        } else {
            axis.wrongCount += 1
            axis.failCount += 1
            if (axis.failCount >= confirmThreshold) {
                // A fail never changes shadeIndex and a pass clears failCount, so both consecutive
                // fails happened at this same shade.
                axis.failLevel = shades[axis.shadeIndex]
                axis.completed = true
            }
            // Below confirmation: no shade change — re-test same shade next time.
        }

        rotateAxis()

        // All axes done? emit results. Otherwise emit next plate.
        val allDone = axes.values.all { it.completed }
        if (allDone) {
            phaseState.value = buildResults(inconclusiveOverride = null)
        } else {
            emitNextMainPlate()
        }
    }

    private fun emitNextMainPlate() {
        val type = typeOrder[currentTypeIndex]
        val axis = axes.getValue(type)
        val shade = shades[axis.shadeIndex]
        // Unlike screening, the plate is drawn independently each time and may repeat the previous
        // one.
        val plate = (1..9).random()
        trialStartedAtMs = now()
        trialSeq += 1
        phaseState.value = EyeTestPhase.Main(
            type = type,
            shade = shade,
            plateNumber = plate,
            trial = trialSeq,
        )
    }

    // --- Finalization ---

    private fun buildResults(inconclusiveOverride: InconclusiveReason?): EyeTestPhase.Results {
        val protan = axes.getValue(ConeType.Protan).failLevel
        val deutan = axes.getValue(ConeType.Deutan).failLevel
        val tritan = axes.getValue(ConeType.Tritan).failLevel

        // An explicit override replaces the detected reason, even when the fail levels would
        // produce a different one.
        val reason = inconclusiveOverride ?: detectInconclusiveReason(protan, deutan, tritan)
        val isInconclusive = reason != null

        // The worst axis (lowest sensitivity %) defines the result.
        // 100% on every axis → Normal. Ties prefer Deutan, then Protan, then Tritan.
        val protanOutcome = buildAxisOutcome(ConeType.Protan, isInconclusive)
        val deutanOutcome = buildAxisOutcome(ConeType.Deutan, isInconclusive)
        val tritanOutcome = buildAxisOutcome(ConeType.Tritan, isInconclusive)

        val (defectiveAxis, diagnosis, severity) = when {
            // isInconclusive is defined as reason != null, so reason is non-null in this branch.
            isInconclusive -> Triple(null, inconclusiveDiagnosis(reason!!), Severity.Unknown)
            else -> {
                val worstPct = minOf(deutanOutcome.percent, protanOutcome.percent, tritanOutcome.percent)
                // percentage(25) is 100, so an axis that failed only at shade 25 still counts as
                // 100 here and does not move the verdict off Normal.
                if (worstPct >= 100) {
                    Triple(null, "Normal Color Vision", Severity.Normal)
                } else {
                    // The first equal branch wins, which gives the Deutan-then-Protan-then-Tritan
                    // tie order. For example, Deutan and Protan both at 40 gives Deutan.
                    val (axis, level) = when (worstPct) {
                        deutanOutcome.percent -> ConeType.Deutan to deutan
                        protanOutcome.percent -> ConeType.Protan to protan
                        else -> ConeType.Tritan to tritan
                    }
                    Triple(axis, diagnosisFor(axis, level), severityOf(level))
                }
            }
        }

        val completedAt = now()
        return EyeTestPhase.Results(
            diagnosis = diagnosis,
            deficiencyType = defectiveAxis,
            severity = severity,
            inconclusive = isInconclusive,
            inconclusiveReason = reason,
            red = protanOutcome,
            green = deutanOutcome,
            blue = tritanOutcome,
            screening = ScreeningOutcome(
                passed = screeningCorrect >= 1,
                correctCount = screeningCorrect,
                totalShown = screeningTrials.size,
                trials = screeningTrials.toList(),
            ),
            allTrials = (screeningTrials + mainTrials).sortedBy { it.timestampMs },
            shadesUsed = shades.toList(),
            startedAtMs = startedAtMs,
            completedAtMs = completedAt,
            durationMs = completedAt - startedAtMs,
            version = version,
        )
    }

    private fun detectInconclusiveReason(
        protan: Int?, deutan: Int?, tritan: Int?,
    ): InconclusiveReason? {
        val levels = listOf(deutan, protan, tritan)

        // ≥2 axes failed at a deep shade (failLevel 87 or 75).
        val severeFailCount = levels.count { it == 87 || it == 75 }
        if (severeFailCount >= 2) return InconclusiveReason.MultipleSevereFails

        // ≥2 axes failed at exactly the same level.
        val nonNull = levels.filterNotNull()
        // A repeated value among the non-null levels means two axes share a fail level. For
        // example, Protan 50, Deutan 50, Tritan null gives [50, 50], a set of size 1, so the
        // result is IdenticalFailLevels.
        if (nonNull.size >= 2 && nonNull.size != nonNull.toSet().size) {
            return InconclusiveReason.IdenticalFailLevels
        }

        return null
    }

    private fun buildAxisOutcome(type: ConeType, isInconclusive: Boolean): AxisOutcome {
        val state = axes.getValue(type)
        // When the result is inconclusive only the shade label is masked. Severity, percent and
        // failLevel are still filled from the axis state.
        return AxisOutcome(
            coneType = type,
            label = if (isInconclusive) "--" else describe(state.failLevel),
            severity = severityOf(state.failLevel),
            percent = percentage(state.failLevel),
            failLevel = state.failLevel,
            passedShades = state.passedShades.toList(),
            deepestShadePassed = state.passedShades.minOrNull(),
            trialCount = state.trialCount,
            correctCount = state.correctCount,
            wrongCount = state.wrongCount,
            completed = state.completed,
        )
    }

    private fun inconclusiveDiagnosis(reason: InconclusiveReason): String = when (reason) {
        InconclusiveReason.ScreeningFailed -> "Test Inconclusive — Unable to complete screening phase"
        InconclusiveReason.MultipleSevereFails -> "Test Inconclusive — Possible severe deficiency or invalid response pattern"
        InconclusiveReason.IdenticalFailLevels -> "Test Inconclusive — Multiple cones show identical response patterns"
    }

    private fun diagnosisFor(type: ConeType, failLevel: Int?): String {
        // 75 counts as severe for the name ("-anopia"), while severityOf(75) gives Moderate.
        val severe = failLevel != null && failLevel >= 75
        return when (type) {
            ConeType.Deutan -> if (severe) "Deuteranopia (Green Blind)" else "Deuteranomaly (Green Weak)"
            ConeType.Protan -> if (severe) "Protanopia (Red Blind)" else "Protanomaly (Red Weak)"
            ConeType.Tritan -> if (severe) "Tritanopia (Blue Blind)" else "Tritanomaly (Blue Weak)"
        }
    }

    // Severity keyed to the failed shade:
    //   87        → Severe
    //   62–75     → Moderate
    //   37–50     → Mild
    //   25        → Very Mild
    // null → Normal; any other value → Unknown.
    private fun severityOf(failLevel: Int?): Severity = when (failLevel) {
        null -> Severity.Normal
        87   -> Severity.Severe
        75   -> Severity.Moderate
        62   -> Severity.Moderate
        50   -> Severity.Mild
        37   -> Severity.Mild
        25   -> Severity.VeryMild
        else -> Severity.Unknown
    }

    // Label derived from Severity. Unknown presents as "Severe".
    private fun describe(failLevel: Int?): String = when (severityOf(failLevel)) {
        Severity.Normal -> "Normal"
        Severity.Severe -> "Severe"
        Severity.Moderate -> "Moderate"
        Severity.Mild -> "Mild"
        Severity.VeryMild -> "Very Mild"
        Severity.Unknown -> "Severe"
    }

    // Sensitivity % for the per-axis card:
    //   failLevel = 87 → 0%
    //   failLevel = 75 → 20%
    //   failLevel = 62 → 40%
    //   failLevel = 50 → 60%
    //   failLevel = 37 → 80%
    //   failLevel = 25 → 100%
    //   failLevel = null → 100% (Normal)
    private fun percentage(failLevel: Int?): Int = when (failLevel) {
        null  -> 100
        25    -> 100
        37    -> 80
        50    -> 60
        62    -> 40
        75    -> 20
        87    -> 0
        else  -> 0
    }

    /**
     * Per-axis running state for the shade staircase. Internal engine
     * bookkeeping only — consumers see EyeTestPhase / EyeTestResults.
     */
    private data class AxisState(
        var shadeIndex: Int = 0,
        var failCount: Int = 0,
        var completed: Boolean = false,
        var failLevel: Int? = null,
        var trialCount: Int = 0,
        var correctCount: Int = 0,
        var wrongCount: Int = 0,
        val passedShades: MutableList<Int> = mutableListOf(),
    )
}
