/*
 * Holds the fixed guided-tour steps for each page as TourStep lists, alongside string keys for the
 * pages and string ids for the views the steps spotlight. Each step is built by position from a
 * title, a body text, an optional target id and an optional SpotlightShape; a step that leaves the
 * shape out gets TourStep's default. The object declares only data and has no logic, and none of
 * its page keys is referenced inside it.
 */
package com.team.visuall2.util

/**
 * The per-page guided tours.
 *
 * [TARGET_*] ids name the view a step highlights on its page; a step without
 * a target highlights nothing.
 */
object PageTours {
    // Page keys.
    const val KEY_HOME = "home"
    /**
     * All nine keys are distinct literals, and the camelCase ones such as eyeTest never match any
     * of the snake_case target ids below.
     */
    const val KEY_CAMERA = "camera"
    const val KEY_EYE_TEST = "eyeTest"
    const val KEY_CALIBRATION = "calibration"
    const val KEY_FILTER = "filter"
    const val KEY_FILTER_EDITOR = "filterEditor"
    const val KEY_BROWSER = "browser"
    const val KEY_READER = "reader"
    const val KEY_PROFILE = "profile"

    // Target ids of the highlighted views.
    const val TARGET_HOME_TIMELINE = "home_timeline"
    /**
     * Target ids use a page-like prefix plus snake_case, and all fifteen are distinct strings.
     */
    const val TARGET_HOME_NAV = "home_nav"
    const val TARGET_HOME_PROFILE = "home_profile"
    const val TARGET_CAMERA_CROSSHAIR = "camera_crosshair"
    const val TARGET_CAMERA_FILTER = "camera_filter"
    /**
     * The two ids ending in _begin are each used by the second and last step of their own page's
     * tour.
     */
    const val TARGET_CALIB_BEGIN = "calib_begin"
    const val TARGET_EYETEST_BEGIN = "eyetest_begin"
    const val TARGET_FILTER_PRESETS = "filter_presets"
    const val TARGET_FILTER_AI = "filter_ai"
    const val TARGET_EDIT_PREVIEW = "edit_preview"
    const val TARGET_EDIT_CORRECTION = "edit_correction"
    const val TARGET_EDIT_SAVE = "edit_save"
    /**
     * This id has no page prefix because the single steps of both BROWSER and READER point at it.
     */
    const val TARGET_FILTER_BAR = "filter_bar"
    const val TARGET_PROFILE_AVATAR = "profile_avatar"
    const val TARGET_PROFILE_ACCOUNT = "profile_account"

    /**
     * Four steps: the first has no target, so it highlights nothing, and the last is the only HOME
     * step with a circular spotlight.
     */
    val HOME = listOf(
        TourStep(
            "Welcome to VisuAll",
            "Your color-vision toolkit. From here you can take the eye test, build correction filters, and use the live camera, browser and reader with those filters applied.",
        ),
        TourStep(
            "Set up your vision profile",
            "Work through these steps in order — screen check, eye test, then filter. Each one tailors the app to your specific deficiency and strength.",
            TARGET_HOME_TIMELINE,
        ),
        TourStep(
            "Use it everywhere",
            "Once set up, open the live camera, browser and reader from here — each applies your correction filter.",
            TARGET_HOME_NAV,
        ),
        TourStep(
            "Your profile",
            "Tap here anytime to set a photo, edit your name, manage your password or review your subscription.",
            TARGET_HOME_PROFILE,
            SpotlightShape.Circle,
        ),
    )

    /**
     * The opening accuracy disclaimer is untargeted, and only the crosshair step uses a circle.
     */
    val CAMERA = listOf(
        TourStep(
            "Heads up about color accuracy",
            "Live color detection depends on your camera and lighting, so readings are an approximation — not a calibrated measurement. Use it as a helpful guide rather than an exact source of truth.",
        ),
        TourStep(
            "Read any color",
            "Point the center crosshair at something to see its color name and hex. Tap and hold anywhere on the preview to probe a specific spot.",
            TARGET_CAMERA_CROSSHAIR,
            SpotlightShape.Circle,
        ),
        TourStep(
            "Filter & simulate",
            "Use this toggle to apply your correction to the whole screen or just the subject, or pick a simulation to preview how a color-vision deficiency sees the scene.",
            TARGET_CAMERA_FILTER,
        ),
    )

    /**
     * Follows a two-step pattern, an untargeted intro followed by a step aimed at the page's begin
     * control.
     */
    val EYE_TEST = listOf(
        TourStep(
            "Find your color profile",
            "This screening shows plates of dotted numbers. Enter what you see; if you can't make one out, say so — that's useful information too.",
        ),
        TourStep(
            "Take your time",
            "Hold your phone at a comfortable distance in even lighting. Tap here when you're ready — at the end you'll get your likely deficiency type and strength, used to tailor your filters.",
            TARGET_EYETEST_BEGIN,
        ),
    )

    /**
     * Same two-step pattern as EYE_TEST, but its second step targets calib_begin rather than
     * eyetest_begin.
     */
    val CALIBRATION = listOf(
        TourStep(
            "Check your screen",
            "A quick check that your screen can show the test's colors correctly before you begin — it doesn't change any settings.",
        ),
        TourStep(
            "Follow the steps",
            "Run it in your normal lighting. Tap here to begin — you can re-check any time your conditions change.",
            TARGET_CALIB_BEGIN,
        ),
    )

    /**
     * Three steps, the first untargeted; the quoted "Add color" in its body uses escaped quotes
     * inside the string literal.
     */
    val FILTER = listOf(
        TourStep(
            "Build your filter",
            "Pick the deficiency and strength, then fine-tune individual colors. Tap a band in the spectrum — or use \"Add color\" to jump to one by hex.",
        ),
        TourStep(
            "Save & reuse presets",
            "Save filters as presets and switch between them. Your active filter applies across the camera, browser and reader.",
            TARGET_FILTER_PRESETS,
        ),
        TourStep(
            "Let AI help",
            "Tap Build with AI to describe what you want in plain language and have a filter built for you.",
            TARGET_FILTER_AI,
        ),
    )

    /**
     * Every step here carries a target, so each one highlights a view.
     */
    val FILTER_EDITOR = listOf(
        TourStep(
            "Live preview",
            "This spectrum shows your filter in action. Tap any band to fine-tune that color's hue, saturation and brightness.",
            TARGET_EDIT_PREVIEW,
        ),
        TourStep(
            "Set the correction",
            "Pick your deficiency type and drag the strength slider. This is the base correction the whole filter builds on.",
            TARGET_EDIT_CORRECTION,
        ),
        TourStep(
            "Save your filter",
            "When it looks right, save. Your active filter applies across the camera, browser and reader.",
            TARGET_EDIT_SAVE,
        ),
    )

    /**
     * A single-step list aimed at the shared filter_bar id, which READER uses as well.
     */
    val BROWSER = listOf(
        TourStep(
            "Browse with your filter",
            "Web pages are recolored live with your active correction. Use this bar to switch it off, on, or to a simulation.",
            TARGET_FILTER_BAR,
        ),
    )

    /**
     * Like BROWSER, a single step on filter_bar, differing only in its text.
     */
    val READER = listOf(
        TourStep(
            "Read with your filter",
            "Open documents and images with your color correction applied, so details that normally blend together stay distinct. Switch it off, on, or to a simulation from this bar.",
            TARGET_FILTER_BAR,
        ),
    )

    /**
     * Both steps are targeted, and the avatar step is the third and last use of
     * SpotlightShape.Circle across these tours.
     */
    val PROFILE = listOf(
        TourStep(
            "Your photo",
            "Tap your avatar to set a profile photo. Your initials show until you add one.",
            TARGET_PROFILE_AVATAR,
            SpotlightShape.Circle,
        ),
        TourStep(
            "Account settings",
            "Edit your name, reset your password, or reset your setup progress from here.",
            TARGET_PROFILE_ACCOUNT,
        ),
    )
}
