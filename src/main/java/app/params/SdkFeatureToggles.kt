package app.params

import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import kotlinx.serialization.json.Json

object SdkFeatureToggles {
    /**
     * These defaults apply until updated; only retry_last_callback_on_restart starts enabled.
     */
    val toggles = mutableSetOf(
        TRSdkFeatureToggle("retry_last_callback_on_restart", true),
        TRSdkFeatureToggle("portrait_lock", false),
        TRSdkFeatureToggle("active_survey_notification", false)
    )

    val json = Json { ignoreUnknownKeys = true }

    /**
     * Update an existing SDK feature toggle or add it if it doesn't exist.
     *
     * @param toggle The SDK feature toggle to update or add.
     */
    fun updateToggle(toggle: TRSdkFeatureToggle){
        val existingToggle = toggles.find { it.name == toggle.name }
        // Names stay unique: a known name gets its flag overwritten instead of a second entry
        // being added.
        if (existingToggle != null) {
            existingToggle.isEnabled = toggle.isEnabled
        } else {
            toggles.add(toggle)
        }
    }

    fun isToggleEnabled(name: String): Boolean {
        val toggle = toggles.find { it.name == name }
        // Unknown names read as disabled.
        return toggle?.isEnabled ?: false
    }
}
