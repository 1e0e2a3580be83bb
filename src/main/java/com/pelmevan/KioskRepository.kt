/*
 * Runs the kiosk's two network operations on the IO dispatcher: a raw TCP connect used as a
 * reachability probe, and a JSON POST heartbeat to a management server. Each reports failure as a
 * plain value (false or -1) instead of throwing, so callers can poll in a loop.
 */
package com.pelmevan

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KioskRepository {

    companion object {
        private const val TAG = "KioskRepository"
    }

    /**
     * Checks if a TCP connection can be established to a DNS server.
     * Default: 1.0.0.1 port 53.
     */
    suspend fun checkInternetConnection(host: String = "1.0.0.1", port: Int = 53, timeout: Int = 2000): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only a successful connect matters; use closes the socket at once, and any timeout,
            // refusal or unresolved host lands in the catch.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeout)
            }
            true
        } catch (e: Exception) {
            Log.d(TAG, "Internet check failed for $host:$port")
            false
        }
    }

    /**
     * Sends a POST heartbeat request to the management server.
     */
    suspend fun sendHeartbeat(serverIp: String, heartbeatData: JSONObject): Int = withContext(Dispatchers.IO) {
        if (serverIp.isBlank()) {
            Log.e(TAG, "Server IP is blank, cannot send heartbeat")
            return@withContext -1
        }

        // Sanitize IP: remove http://, https://, and trailing slashes
        val cleanIp = serverIp
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
            
        val urlString = "http://$cleanIp/api/heartbeat"
        Log.d(TAG, "Sending heartbeat to: $urlString")
        
        val url = try {
            URL(urlString)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid URL: $urlString", e)
            return@withContext -1
        }

        // Opening does not connect yet, so the settings below must be applied before outputStream
        // is first touched.
        val connection = url.openConnection() as HttpURLConnection
        return@withContext try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            connection.outputStream.use { os ->
                OutputStreamWriter(os, "UTF-8").use { writer ->
                    writer.write(heartbeatData.toString())
                    writer.flush()
                }
            }

            // Reading responseCode completes the exchange; any HTTP status, 4xx and 5xx included,
            // is returned as is, while -1 marks a local failure.
            connection.responseCode.also { responseCode ->
                Log.d(TAG, "Heartbeat response: $responseCode")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending heartbeat to $urlString: ${e.message}")
            -1
        } finally {
            // Runs on both paths, so the connection is released after an exception too.
            connection.disconnect()
        }
    }
}
