/*
 * Lets the user view and change the base URL used by baseUrl, storing all choices in global
 * preferences. baseUrl returns the stored override, or the fixed default when there is none.
 * showBaseUrlChooser lists a follow-default entry, saved custom URLs, the three defaults and an
 * add-custom entry. Picking add-custom opens showCustomUrlDialog, which saves a valid new URL and
 * reopens the chooser when it is dismissed. Done and Reset write the override and call
 * onBaseUrlChanged only when the effective URL actually changed.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.edit

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import resources.R

import util.setUpperTitle

object FlapBaseUrlManager {
    /**
     * Keeps insertion order, so the defaults always appear in this order in the chooser. Also used
     * to avoid saving a custom URL that is already a default.
     */
    private val DEFAULT_BASE_URLS = linkedSetOf(
            "https://prod.service.example",
            "https://dev.service.example",
            "https://staging.service.example")

    @JvmStatic
    val baseUrl: String get() = overrideUrl ?: "https://prod.service.example"

    private val customOverrides: MutableSet<String>?
        get() = AppPreferences.global().getStringSet("pref_key_flap_base_url_custom_overrides_set", null)

    private val overrideUrl
        get() = AppPreferences.global().getString("pref_key_flap_base_url_override", null)

    /**
     * Null removes both the set and its size key. Otherwise both are written in the same edit so
     * they stay consistent.
     */
    private fun saveCustomOverrides(value: Set<String>?) {
        AppPreferences.global().edit {
            if (value == null) {
                remove("pref_key_flap_base_url_custom_overrides_set")
                remove("pref_key_flap_base_url_custom_overrides_set_size")
            } else {
                putStringSet("pref_key_flap_base_url_custom_overrides_set", value)
                putInt("pref_key_flap_base_url_custom_overrides_set_size", value.size)
            }
        }
    }

    /**
     * Null removes the key, so baseUrl falls back to the default.
     */
    private fun saveOverrideUrl(value: String?) {
        AppPreferences.global().edit {
            if (value == null) remove("pref_key_flap_base_url_override") else putString("pref_key_flap_base_url_override", value)
        }
    }

    private fun showCustomUrlDialog(cx: Context, onBaseUrlChanged: () -> Unit) {
        val v = View.inflate(cx, R.layout.url_browser, null)
        val urlField = v.findViewById<EditText>(R.id.url_field)!!
        urlField.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText("https://" + "" + ".service.example", TextView.BufferType.EDITABLE)
        // Place the cursor right after the scheme.
        urlField.setSelection(8)
        val urlDialog = MaterialAlertDialogBuilder(cx).setUpperTitle("Enter custom Flap base URL").setView(v)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val userUrl = urlField.text.toString().trim()
                    // A string that is not a valid http or https URL only shows a toast, and
                    // nothing is saved.
                    if (userUrl.toHttpUrlOrNull() == null) {
                        Toast.makeText(cx, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                    } else if (!DEFAULT_BASE_URLS.contains(userUrl)) {
                        val userOverrides = customOverrides ?: mutableSetOf()
                        userOverrides.add(userUrl)
                        saveCustomOverrides(userOverrides)
                    }
                }.setNegativeButton(R.string.cancel, null).setOnDismissListener {
                    showBaseUrlChooser(cx, onBaseUrlChanged)
                }.create()
        // Opens the keyboard together with the dialog so the user can type at once.
        urlDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        urlDialog.show()
        urlField.requestFocus()
    }


    fun showBaseUrlChooser(cx: Context, onBaseUrlChanged: () -> Unit) {
        // Index 0 is the follow-default entry and the last index is add-custom. The Done and item
        // handlers depend on those positions.
        val baseUrls = mutableSetOf("(Follow app default):\nhttps://prod.service.example")
        customOverrides?.let { baseUrls.addAll(it) }
        baseUrls.addAll(DEFAULT_BASE_URLS)
        baseUrls.add("(Add custom URL\u2026)")
        val baseUrlArray = baseUrls.toTypedArray()
        // With no override, selection starts at index 0. Otherwise it starts at the position of
        // the stored override string.
        var selectedIndex = if (overrideUrl != null) baseUrlArray.indexOf(overrideUrl) else 0
        val chooserDialog = MaterialAlertDialogBuilder(cx).setUpperTitle("Override Flap base URL")
                .setSingleChoiceItems(baseUrlArray, selectedIndex) { dialog, which ->
                    selectedIndex = which
                    // Choosing add-custom closes this dialog, so Done is never pressed for that
                    // choice.
                    if (selectedIndex == baseUrlArray.lastIndex) {
                        dialog.dismiss()
                        showCustomUrlDialog(cx, onBaseUrlChanged)
                    }
                }.setPositiveButton(R.string.done) { _, _ ->
                    val lastUrl = baseUrl
                    val newSelectedUrl = baseUrlArray.getOrNull(selectedIndex)
                    // Index 0 clears the override so the app follows the default again.
                    saveOverrideUrl(if (selectedIndex == 0) null else newSelectedUrl)
                    if (lastUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton("Reset") { _, _ ->
                    saveCustomOverrides(null)
                    // Now clear existing override
                    val lastUrl = baseUrl
                    saveOverrideUrl(null)
                    if (lastUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
        chooserDialog.show()
    }
}
