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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.team.visuall2.api.FilterPresetRepository
import com.team.visuall2.core.Daltonizer
import com.team.visuall2.filter.FilterActivity
import com.team.visuall2.filter.FilterApply
import com.team.visuall2.filter.FilterCollection
import com.team.visuall2.filter.FilterPreset
import com.team.visuall2.filter.FilterProfile
import com.team.visuall2.util.PageTours
import com.team.visuall2.util.TourScaffold
import java.net.URLEncoder

class BrowserActivity : AppCompatActivity() {
    private var webView: WebView? = null
    /**
     * Stands in until the first collection loads.
     */
    private var filterProfile: FilterProfile by mutableStateOf(FilterProfile.manualDefault(0L))
    private var filterEnabled by mutableStateOf(false)
    private var simulation by mutableStateOf(Daltonizer.Deficiency.NONE)
    private var filterPresets by mutableStateOf<List<FilterPreset>>(emptyList())
    private var activePresetId by mutableStateOf<String?>(null)
    private var statusText by mutableStateOf("")
    private var filterLoadFailed by mutableStateOf(false)
    /**
     * Starts as true because onCreate begins a fetch immediately.
     */
    private var filterLoading by mutableStateOf(true)
    private var urlText by mutableStateOf("https://www.google.com")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        statusText = getString(R.string.browser_initial_status)
        loadFilter()
        setupBackPressedCallback()

        setContent {
            TourScaffold("browser", PageTours.BROWSER) {
                BrowserScreen(
                    urlText = urlText,
                    statusText = statusText,
                    onUrlChange = { urlText = it },
                    onGo = { loadUrl(it) },
                    onBack = { finish() },
                    onWebBack = { webView?.takeIf(WebView::canGoBack)?.goBack() },
                    onForward = { webView?.takeIf(WebView::canGoForward)?.goForward() },
                    onRefresh = {
                        webView?.reload()
                        statusText = getString(R.string.browser_refreshing)
                    },
                    filterProfile = filterProfile,
                    filterEnabled = filterEnabled,
                    onFilterEnabledChange = {
                        simulation = Daltonizer.Deficiency.NONE
                        filterEnabled = it
                        applyColorCorrection()
                    },
                    onOpenFilters = { startActivity(Intent(this, FilterActivity::class.java)) },
                    filterPresets = filterPresets,
                    activePresetId = activePresetId,
                    onSelectPreset = ::selectPreset,
                    simulation = simulation,
                    onSimulationChange = ::selectSimulation,
                    filterLoadFailed = filterLoadFailed,
                    filterLoading = filterLoading,
                    onRetryFilters = {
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

    override fun onResume() {
        super.onResume()
        // Presets may have changed in the filter screen, so they are fetched again on every return
        // here.
        loadFilter()
        // Reapplies the profile held now; the fetched collection applies again through
        // applyCollection once it arrives.
        applyColorCorrection()
    }

    private fun loadFilter() {
        FilterPresetRepository.fetch(this, object : FilterPresetRepository.LoadCallback {
            override fun onLoaded(collection: FilterCollection) {
                // Both flags are cleared so the retry prompt hides after a successful reload.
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

    private fun applyCollection(collection: FilterCollection) {
        filterPresets = collection.presets
        activePresetId = collection.activeId
        filterProfile = collection.activeProfile(System.currentTimeMillis())
        // The switch follows the stored profile, replacing any toggle made before the load
        // finished.
        filterEnabled = filterProfile.enabled
        applyColorCorrection()
    }

    private fun selectSimulation(deficiency: Daltonizer.Deficiency) {
        // Picking the deficiency already shown switches the simulation off, so each option works
        // as a toggle.
        simulation = if (simulation == deficiency) Daltonizer.Deficiency.NONE else deficiency
        // A simulation and the correction filter never run together, so picking a simulation turns
        // the filter off.
        if (simulation != Daltonizer.Deficiency.NONE) filterEnabled = false
        applyColorCorrection()
    }

    private fun selectPreset(presetId: String) {
        // An unknown id is ignored and leaves the current selection unchanged.
        val preset = filterPresets.firstOrNull { it.id == presetId } ?: return
        simulation = Daltonizer.Deficiency.NONE
        activePresetId = presetId
        // The preset takes on the current switch state, not an enabled flag of its own.
        filterProfile = preset.toProfile(enabled = filterEnabled)
        applyColorCorrection()
        // Both outcomes are discarded; the selection applied above stays in effect either way.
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

    private fun configureWebView(wv: WebView) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.builtInZoomControls = true
        wv.settings.displayZoomControls = false

        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Keeps the address field in step with redirects and link taps, not only typed
                // input.
                url?.let { urlText = it }
                statusText = getString(R.string.browser_loading_url, url.orEmpty())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                statusText = getString(R.string.browser_page_loaded)
            }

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
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Titles can arrive after onPageFinished, so this may replace the "loaded" text.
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
        webView?.loadUrl(url)
        urlText = url
        statusText = getString(R.string.browser_loading_url, url)
    }

    private fun applyColorCorrection() {
        // Does nothing until the WebView exists, since there is nothing to paint yet.
        val wv = webView ?: return
        if (simulation != Daltonizer.Deficiency.NONE) {
            FilterApply.applySimulation(wv, simulation)
            statusText = "Simulating ${FilterApply.deficiencyLabel(simulation)} vision"
        } else {
            // The on/off switch overrides the profile's own enabled flag, so switching off keeps
            // the stored profile unchanged for when it is switched back on.
            val profile = filterProfile.copy(enabled = filterEnabled)
            FilterApply.apply(wv, profile)
            // A profile that yields no paint leaves the page unfiltered, so the status reports
            // normal mode.
            statusText = if (FilterApply.paintFor(profile) != null) {
                FilterApply.summary(profile)
            } else {
                getString(R.string.browser_normal_mode)
            }
        }
    }

    private fun setupBackPressedCallback() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val wv = webView
                if (wv != null && wv.canGoBack()) {
                    wv.goBack()
                } else {
                    // Disabling this callback first lets the dispatcher fall through to the
                    // default back handling, which finishes the activity, instead of calling this
                    // callback again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }
}
