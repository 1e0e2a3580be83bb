/*
 * Edits the kiosk URL stored under key "url" in the "kiosk_settings" preferences. onCreate binds
 * views, fills the field from the stored value or SettingsManager.DEFAULT_URL, then wires the
 * buttons. Save stores the trimmed text, broadcasts the change within this app and closes the
 * screen.
 */
package com.pelmevan

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var urlEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var exitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // initViews must run first, because loadSettings and setupListeners read the lateinit
        // views, which throw if accessed before assignment.
        initViews()
        loadSettings()
        setupListeners()
        updateLauncherStatus()
    }

    private fun initViews() {
        urlEditText = findViewById(R.id.urlEditText)
        saveButton = findViewById(R.id.saveButton)
        exitButton = findViewById(R.id.exitButton)
    }

    private fun loadSettings() {
        val sharedPref = getSharedPreferences("kiosk_settings", MODE_PRIVATE)

        // Загружаем URL
        urlEditText.setText(sharedPref.getString("url", SettingsManager.DEFAULT_URL))
    }

    private fun setupListeners() {
        saveButton.setOnClickListener {
            saveSettings()
            // Saving precedes finish so the edit and broadcast happen before the screen closes.
            finish()
        }

        exitButton.setOnClickListener {
            // Closes this activity and those below it in the task that share its affinity.
            finishAffinity()
        }
    }

    private fun saveSettings() {
        val editor = getSharedPreferences("kiosk_settings", MODE_PRIVATE).edit()

        editor.putString("url", urlEditText.text.toString().trim())
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value for any reader.
        editor.apply()

        Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show()

        // Отправляем broadcast об изменении URL внутри приложения
        val intent = Intent("com.PelmeVan.URL_CHANGED")
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun setAsDefaultLauncher(enable: Boolean) {
        val componentName = ComponentName(this, MainActivity::class.java)

        if (enable) {
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            Toast.makeText(this, "Перейдите в настройки Android и выберите это приложение как лаунчер по умолчанию", Toast.LENGTH_LONG).show()
        } else {
            // DEFAULT restores the manifest's enabled state instead of forcing MainActivity off.
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
            Toast.makeText(this, "Приложение больше не является лаунчером по умолчанию", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateLauncherStatus() {
        val componentName = ComponentName(this, MainActivity::class.java)
        packageManager.getComponentEnabledSetting(componentName)
    }
}
