/*
 * A full-screen in-app web browser whose page colors can be corrected by a saved filter profile or
 * switched to a color-vision deficiency simulation. BrowserActivity keeps all screen state in
 * Compose state fields and passes it down to BrowserScreen as plain values and callbacks.
 * BrowserScreen draws the toolbar, status line, WebView and filter bar. The WebView is created
 * inside the composition and handed back through onWebViewReady, so every step that touches it
 * first checks for null. Filter data arrives asynchronously from FilterPresetRepository, and each
 * change to the profile, toggle, preset or simulation ends in applyColorCorrection, which repaints
 * the WebView and rewrites the status line.
 */
package com.team.visuall2

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowClockwise
import com.adamglin.phosphoricons.regular.ArrowLeft
import com.adamglin.phosphoricons.regular.ArrowRight
import com.adamglin.phosphoricons.regular.CaretLeft
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.filter.FilterToggleBar
import com.team.visuall2.util.AppScaffold
import com.team.visuall2.util.AppTheme
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import com.team.visuall2.util.tourTarget
import java.net.URLEncoder

class BrowserActivity : AppCompatActivity() {
    /**
     * Stays null until the AndroidView factory runs and onWebViewReady stores it; it is never
     * cleared here, so any work that runs before that point skips the WebView.
     */
    private var webView: WebView? = null
    /**
     * Starts as FilterProfile.manualDefault(0L) until the first successful load replaces it in
     * applyCollection. Its own enabled flag is not used when painting; applyColorCorrection
     * substitutes filterEnabled.
     */
    private var filterProfile: FilterProfile by mutableStateOf(FilterProfile.manualDefault(0L))
    private var filterEnabled by mutableStateOf(false)
    /**
     * Simulation and correction exclude each other: choosing a simulation switches filterEnabled
     * off, and toggling the filter or picking a preset resets this to NONE.
     */
    private var simulation by mutableStateOf(Daltonizer.Deficiency.NONE)
    private var filterPresets by mutableStateOf<List<FilterPreset>>(emptyList())
    private var activePresetId by mutableStateOf<String?>(null)
    private var statusText by mutableStateOf("")
    private var filterLoadFailed by mutableStateOf(false)
    /**
     * Starts true so the filter bar shows its loading state on the first frame; both repository
     * callbacks set it back to false.
     */
    private var filterLoading by mutableStateOf(true)
    /**
     * Written both by the text field and by onPageStarted, so the field follows redirects and
     * clicked links, not only typed input.
     */
    private var urlText by mutableStateOf("https://www.google.com")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        statusText = getString(R.string.browser_initial_status)
        // The fetch is asynchronous; if it answers before the WebView exists, applyColorCorrection
        // returns without painting, but the state fields are still updated.
        loadFilter()
        // Registered before the content is set, so the system back gesture walks the web history
        // before it leaves the screen.
        setupBackPressedCallback()

        // Every lambda here writes state-backed fields, and each write recomposes BrowserScreen
        // with the new values.
        setContent {
            TourScaffold(PageTours.KEY_BROWSER, PageTours.BROWSER) {
                BrowserScreen(
                    url = urlText,
                    status = statusText,
                    onUrlChange = { urlText = it },
                    onUrlSubmit = { loadUrl(it) },
                    onBack = { finish() },
                    onBrowserBack = { webView?.takeIf(WebView::canGoBack)?.goBack() },
                    onForward = { webView?.takeIf(WebView::canGoForward)?.goForward() },
                    onRefresh = {
                        webView?.reload()
                        statusText = getString(R.string.browser_refreshing)
                    },
                    profile = filterProfile,
                    filterEnabled = filterEnabled,
                    onToggleFilter = {
                        simulation = Daltonizer.Deficiency.NONE
                        filterEnabled = it
                        applyColorCorrection()
                    },
                    onEditFilter = { startActivity(Intent(this, FilterActivity::class.java)) },
                    presets = filterPresets,
                    activeId = activePresetId,
                    onSelectPreset = ::selectPreset,
                    simulation = simulation,
                    onSelectSimulation = ::selectSimulation,
                    filterLoadFailed = filterLoadFailed,
                    filterLoading = filterLoading,
                    onRetryFilterLoad = {
                        filterLoading = true
                        filterLoadFailed = false
                        loadFilter()
                    },
                    onWebViewReady = { wv ->
                        webView = wv
                        configureWebView(wv)
                        wv.loadUrl(urlText)
                    }
                )
            }
        }
    }

    /**
     * Reloads the filter so edits made in FilterActivity, which is opened from onEditFilter, take
     * effect on return. The immediate applyColorCorrection repaints from the current state before
     * the fetch answers.
     */
    override fun onResume() {
        super.onResume()
        loadFilter()
        applyColorCorrection()
    }

    /**
     * Both callbacks clear filterLoading. Only success replaces the presets and profile, so after
     * an error the previous presets and profile stay in place.
     */
    private fun loadFilter() {
        FilterPresetRepository.fetch(this, object : FilterPresetRepository.LoadCallback {
            override fun onLoaded(collection: FilterCollection) {
                filterLoadFailed = false
                filterLoading = false
                applyCollection(collection)
            }

            override fun onError(message: String) {
                filterLoadFailed = true
                filterLoading = false
            }
        })
    }

    /**
     * The active profile is resolved against the current time in milliseconds. filterEnabled is
     * taken from that profile, so each reload, including the one in onResume, overwrites a toggle
     * made on this screen.
     */
    private fun applyCollection(collection: FilterCollection) {
        filterPresets = collection.presets
        activePresetId = collection.activeId
        filterProfile = collection.activeProfile(System.currentTimeMillis())
        filterEnabled = filterProfile.enabled
        applyColorCorrection()
    }

    private fun selectSimulation(deficiency: Daltonizer.Deficiency) {
        // Choosing the deficiency that is already active a second time turns simulation off again
        // and returns it to NONE.
        simulation = if (simulation == deficiency) Daltonizer.Deficiency.NONE else deficiency
        if (simulation != Daltonizer.Deficiency.NONE) filterEnabled = false
        applyColorCorrection()
    }

    private fun selectPreset(presetId: String) {
        // An id that is not in the loaded list is ignored, and nothing changes.
        val preset = filterPresets.firstOrNull { it.id == presetId } ?: return
        simulation = Daltonizer.Deficiency.NONE
        activePresetId = presetId
        // The preset is built with the current toggle value, so switching presets never turns the
        // filter on or off.
        filterProfile = preset.toProfile(enabled = filterEnabled)
        applyColorCorrection()
        // Persists the choice with null as the third argument. Both results are dropped, so a
        // failed save is not shown and the in-memory selection stays.
        FilterPresetRepository.saveSelection(
            this,
            presetId,
            null,
            object : FilterPresetRepository.WriteCallback {
                override fun onSaved() = Unit
                override fun onError(message: String) = Unit
            }
        )
    }

    /**
     * JavaScript and DOM storage are enabled so ordinary sites work. Pinch zoom is enabled while
     * the on-screen zoom buttons stay hidden.
     */
    private fun configureWebView(wv: WebView) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.builtInZoomControls = true
        wv.settings.displayZoomControls = false

        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A null url leaves the address field unchanged, while the status line still shows
                // a loading message with an empty url.
                url?.let { urlText = it }
                statusText = getString(R.string.browser_loading_url, url.orEmpty())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                statusText = getString(R.string.browser_page_loaded)
            }

            // Only the older four-argument overload is overridden, so the status shows its
            // description text when it is invoked.
            @Deprecated("Deprecated in API 23")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                statusText = getString(R.string.browser_load_error, description.orEmpty())
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            // The page title overwrites whatever loading or loaded message the page client last
            // wrote.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                statusText = getString(R.string.browser_loaded_title, title.orEmpty())
            }
        }
    }

    // Treats the input as a full URL, a bare host, or otherwise a search query.
    private fun loadUrl(input: String) {
        val url = when {
            input.startsWith("http://") || input.startsWith("https://") -> input
            input.contains(".") && !input.contains(" ") -> "https://$input"
            else -> "https://www.google.com/search?q=${URLEncoder.encode(input, "UTF-8")}"
        }
        // If the WebView is not ready yet, nothing loads, but the field and status still show the
        // normalized url.
        webView?.loadUrl(url)
        urlText = url
        statusText = getString(R.string.browser_loading_url, url)
    }

    /**
     * Without a WebView there is nothing to paint, so the status line is also left untouched.
     */
    private fun applyColorCorrection() {
        val wv = webView ?: return
        if (simulation != Daltonizer.Deficiency.NONE) {
            FilterApply.applySimulation(wv, simulation)
            statusText = "Simulating ${FilterApply.deficiencyLabel(simulation)} vision"
        } else {
            // The stored profile keeps its own enabled flag. A copy carrying the toggle value is
            // what gets painted and summarized.
            val profile = filterProfile.copy(enabled = filterEnabled)
            FilterApply.apply(wv, profile)
            // When FilterApply produces no paint for the profile, for example when it is disabled,
            // the status falls back to the normal-mode text instead of a summary.
            statusText = if (FilterApply.paintFor(profile) != null) {
                FilterApply.summary(profile)
            } else {
                getString(R.string.browser_normal_mode)
            }
        }
    }

    private fun setupBackPressedCallback() {
        val callback = object : OnBackPressedCallback(true) {
            // As long as the page has history, back steps through it and the activity stays open.
            override fun handleOnBackPressed() {
                val wv = webView
                if (wv != null && wv.canGoBack()) {
                    wv.goBack()
                } else {
                    // The callback must be disabled before re-dispatching; otherwise the
                    // dispatcher would call this same callback again and never reach the default
                    // handling that closes the activity. Nothing here enables it again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }
}

/**
 * Read once when the file's top-level values are initialized, not on each recomposition.
 */
private val Brand = AppTheme.brand

/**
 * Holds no state of its own: every value comes from the activity, and every event is reported back
 * through a callback.
 */
@Composable
private fun BrowserScreen(
    url: String,
    onUrlChange: (String) -> Unit,
    onUrlSubmit: (String) -> Unit,
    profile: FilterProfile,
    filterEnabled: Boolean,
    status: String,
    onBack: () -> Unit,
    onBrowserBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit,
    onToggleFilter: (Boolean) -> Unit,
    onEditFilter: () -> Unit,
    presets: List<FilterPreset>,
    activeId: String?,
    onSelectPreset: (String) -> Unit,
    simulation: Daltonizer.Deficiency,
    onSelectSimulation: (Daltonizer.Deficiency) -> Unit,
    filterLoadFailed: Boolean,
    filterLoading: Boolean,
    onRetryFilterLoad: () -> Unit,
    onWebViewReady: (WebView) -> Unit
) {
    AppScaffold {
        // The WebView takes weight(1f), so it fills whatever height remains after the toolbar, the
        // optional status line and the filter bar. Its factory runs once when it enters the
        // composition, so recompositions never reload the page.
        Column(modifier = Modifier.fillMaxSize()) {
            // Toolbar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brand)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // CaretLeft closes the whole screen, while ArrowLeft only steps back in the page
                // history.
                ToolbarBtn(PhosphorIcons.Regular.CaretLeft, stringResource(R.string.cd_close), onBack)
                ToolbarBtn(PhosphorIcons.Regular.ArrowLeft, stringResource(R.string.cd_back), onBrowserBack)
                ToolbarBtn(PhosphorIcons.Regular.ArrowRight, stringResource(R.string.cd_forward), onForward)
                ToolbarBtn(PhosphorIcons.Regular.ArrowClockwise, stringResource(R.string.cd_refresh), onRefresh)
                // The Go key submits url, the value the activity holds and feeds back through
                // onUrlChange, not a separate local copy.
                OutlinedTextField(
                    value = url,
                    onValueChange = onUrlChange,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onGo = { onUrlSubmit(url) }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White
                    )
                )
            }

            // An empty status removes the line entirely, so the WebView grows by its height.
            if (status.isNotEmpty()) {
                Text(
                    text = status,
                    fontSize = 11.sp,
                    color = AppTheme.textSecondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }

            // WebView fills everything except the bottom bar.
            AndroidView(
                factory = { context -> WebView(context).also { onWebViewReady(it) } },
                modifier = Modifier.fillMaxWidth().weight(1f)
            )

            // Filter controls, marked as a feature-tour target.
            Box(Modifier.tourTarget(PageTours.TARGET_FILTER_BAR)) {
                // The light bar is used here; its menu always holds the simulation entries.
                // Loading, failure and retry are passed straight through from the caller.
                FilterToggleBar(
                    profile = profile,
                    enabled = filterEnabled,
                    onToggle = onToggleFilter,
                    onEditFilter = onEditFilter,
                    onDark = false,
                    presets = presets,
                    activeId = activeId,
                    onSelectPreset = onSelectPreset,
                    loading = filterLoading,
                    error = filterLoadFailed,
                    onRetry = onRetryFilterLoad,
                    simulation = simulation,
                    onSelectSimulation = onSelectSimulation
                )
            }
        }
    }
}

@Composable
private fun ToolbarBtn(icon: ImageVector, description: String, onClick: () -> Unit) {
    // clickable is applied before padding and size, so the touch area includes the padding: 22dp
    // icon plus 8dp on each side gives 38dp wide, and plus 4dp top and bottom gives 30dp tall.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .size(22.dp),
        tint = Color.White
    )
}
