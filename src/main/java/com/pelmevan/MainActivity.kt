/*
 * Shows a web page whose address comes from KioskViewModel, with a notice over it while the device
 * is offline or the page itself failed to load. The url flow drives the page, and the
 * isInternetAvailable and isShowingError flows drive the notice. A main-frame load error sets the
 * error flag, and a later return of connectivity clears the flag and reloads the page. A long
 * press opens SettingsActivity, a URL_CHANGED broadcast makes the view model reread its settings,
 * and a heartbeat reports the current URL and online state.
 */
package com.pelmevan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the receiver is registered, because onReceive dereferences it.
     */
    private lateinit var viewModel: KioskViewModel
    private lateinit var webView: WebView
    private lateinit var noticeText: TextView

    // Получает broadcast от SettingsActivity после сохранения URL
    private val urlChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.reloadSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewModel = ViewModelProvider(this).get(KioskViewModel::class.java)
        webView = findViewById(R.id.webView)
        noticeText = findViewById(R.id.noticeText)

        // The client is installed before observeViewModel starts collecting, because the url
        // collector may load the first page right away.
        setupWebView()
        observeViewModel()
        registerUrlChangedReceiver()

        viewModel.startHeartbeat {
            JSONObject()
                .put("url", viewModel.url.value)
                .put("online", viewModel.isInternetAvailable.value)
        }
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Вызывается только для ошибок загрузки самой страницы, не картинок и скриптов
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                viewModel.setShowingError(true)
            }
        }
        // Долгое нажатие открывает настройки
        webView.setOnLongClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
            // Returning true consumes the long press, so the WebView does not also handle it.
            true
        }
    }

    private fun observeViewModel() {
        lifecycleScope.launch {
            viewModel.url.collect { url -> webView.loadUrl(url) }
        }
        lifecycleScope.launch {
            // Only online=true with error=false hides the notice; the other three combinations
            // show it.
            combine(viewModel.isInternetAvailable, viewModel.isShowingError) { online, error ->
                online && !error
            }.collect { ok ->
                noticeText.visibility = if (ok) View.GONE else View.VISIBLE
            }
        }
        lifecycleScope.launch {
            viewModel.isInternetAvailable.collect { online ->
                // Интернет вернулся: загружаем страницу с ошибкой заново
                if (online && viewModel.isShowingError.value) {
                    viewModel.setShowingError(false)
                    webView.reload()
                }
            }
        }
    }

    private fun registerUrlChangedReceiver() {
        val filter = IntentFilter("com.PelmeVan.URL_CHANGED")
        // From API 33 the flag keeps the receiver closed to other apps; apps targeting API 34 must
        // pass an export flag or registration throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(urlChangedReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(urlChangedReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(urlChangedReceiver)
        super.onDestroy()
    }
}
