/*
 * Exposes the kiosk's page URL, reachability and error-screen flag as StateFlows and runs two
 * loops in viewModelScope. The ping loop starts at construction; the heartbeat loop starts only
 * when startHeartbeat is called. Both jobs are cancelled in onCleared.
 */
package com.pelmevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsManager = SettingsManager(application)
    private val repository = KioskRepository()

    private val _url = MutableStateFlow(settingsManager.url)
    val url: StateFlow<String> = _url.asStateFlow()

    /**
     * Stays true until the first probe in the ping loop reports.
     */
    private val _isInternetAvailable = MutableStateFlow(true)
    val isInternetAvailable: StateFlow<Boolean> = _isInternetAvailable.asStateFlow()

    private val _isShowingError = MutableStateFlow(false)
    val isShowingError: StateFlow<Boolean> = _isShowingError.asStateFlow()

    private var heartbeatJob: Job? = null
    private var pingJob: Job? = null

    init {
        startPingCheck()
    }

    /**
     * Persists before publishing, so a later reloadSettings reads back the same value.
     */
    fun updateUrl(newUrl: String) {
        settingsManager.url = newUrl
        _url.value = newUrl
    }

    fun setShowingError(showing: Boolean) {
        _isShowingError.value = showing
    }

    fun reloadSettings() {
        _url.value = settingsManager.url
    }

    private fun startPingCheck() {
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (isActive) {
                // Host and port are read on every pass, so changed settings apply at the next
                // probe without restarting the loop.
                val available = repository.checkInternetConnection(settingsManager.pingHost, settingsManager.pingPort)
                _isInternetAvailable.value = available
                
                // Prioritize frequent checks when offline
                if (available) {
                    delay(15000) // Re-check every 15s when online
                } else {
                    delay(5000)   // Re-check every 5s when offline
                }
            }
        }
    }

    fun startHeartbeat(heartbeatDataProvider: suspend () -> JSONObject?) {
        // A repeated call replaces the earlier loop and provider rather than adding a second one.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                // A null from the provider skips that cycle's send but still waits 60 s; serverIp
                // is re-read each cycle, and the returned status is ignored.
                heartbeatDataProvider()?.let { data ->
                    repository.sendHeartbeat(settingsManager.serverIp, data)
                }
                delay(60000)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pingJob?.cancel()
        heartbeatJob?.cancel()
    }
}
