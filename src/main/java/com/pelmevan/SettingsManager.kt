/*
 * Keeps the kiosk's settings in a private SharedPreferences file: page URL, server IP,
 * connectivity-check host and port, and the kiosk-mode flag. Each property reads the stored value
 * on every get and falls back to a default when the key is absent. Each set writes synchronously
 * with commit, so a read right after it returns the new value.
 */
package com.pelmevan

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(private val context: Context) {
    /**
     * Instances created with the same file name read and write the same stored values.
     */
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // URL страницы киоска
    var url: String
        get() = sharedPrefs.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(value) {
            // commit blocks the calling thread until the value is written.
            sharedPrefs.edit().putString(KEY_URL, value).commit()
        }

    // IP сервера
    var serverIp: String
        get() = sharedPrefs.getString(KEY_SERVER_IP, "") ?: ""
        set(value) {
            // With no saved server IP, the getter returns an empty string.
            sharedPrefs.edit().putString(KEY_SERVER_IP, value).commit()
        }

    // Адрес проверки интернета
    var pingHost: String
        get() = sharedPrefs.getString(KEY_PING_HOST, DEFAULT_PING_HOST) ?: DEFAULT_PING_HOST
        set(value) {
            sharedPrefs.edit().putString(KEY_PING_HOST, value).commit()
        }

    /**
     * Unless changed, the check target is DEFAULT_PING_HOST on port DEFAULT_PING_PORT.
     */
    var pingPort: Int
        get() = sharedPrefs.getInt(KEY_PING_PORT, DEFAULT_PING_PORT)
        set(value) {
            sharedPrefs.edit().putInt(KEY_PING_PORT, value).commit()
        }

    // Состояние киоск-режима
    var isKioskEnabled: Boolean
        get() = sharedPrefs.getBoolean(KEY_KIOSK_ENABLED, false)
        set(value) {
            sharedPrefs.edit().putBoolean(KEY_KIOSK_ENABLED, value).commit()
        }

    companion object {
        private const val PREFS_NAME = "kiosk_settings"
        private const val KEY_URL = "url"
        private const val KEY_SERVER_IP = "server_ip"
        private const val KEY_KIOSK_ENABLED = "kiosk_enabled"
        private const val KEY_PING_HOST = "ping_host"
        private const val KEY_PING_PORT = "ping_port"
        private const val DEFAULT_PING_HOST = "1.0.0.1"
        private const val DEFAULT_PING_PORT = 53
        /**
         * This constant is public, unlike the keys, so code outside this class can use the default
         * URL.
         */
        const val DEFAULT_URL = "https://cab.example/?id=880&use_name=1"
    }
}
