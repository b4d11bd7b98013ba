/*
 * Holds the state of a bug reproduction form for one bug and caches it in SharedPreferences under
 * a key built from bugId. init seeds empty device and attachment values and computes
 * requiredFieldsPresent at once. storeStateIn assembles a JSON string by hand, and
 * restoreStateFrom parses it back, posting only the fields it finds. getDeviceRadioButtonId maps
 * the selected device back to a radio button id by comparing whole maps.
 */
package io.test.android.viewmodel

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.test.android.model.SelectedAttachment

import org.json.JSONArray
import org.json.JSONObject

class BugReproductionFormViewModel(
    val bugId: Int,
    canReproduceIntent: Boolean
) : ViewModel() {

     val canReproduce = MutableLiveData<Boolean>()
     val selectedDevice = MutableLiveData<HashMap<String, Int>>()
     var requiredFieldsPresent = MutableLiveData<Boolean>()
     val selectedAttachments = MutableLiveData<ArrayList<SelectedAttachment>>()
     val refreshSelectedAttachmentList = MutableLiveData<Boolean>()

    init {
        this.canReproduce.value = canReproduceIntent
        this.selectedDevice.value = HashMap<String, Int>()
        this.selectedAttachments.value = ArrayList<SelectedAttachment>()
        this.setRequiredFieldsPresence()
    }

    fun setRequiredFieldsPresence() {
        val selectedAttachmentNotEmpty = this.selectedAttachments.value!!.isNotEmpty()
        val allUploaded = selectedAttachments.value!!.all { it.reportAttachmentId != null }

        // The form is complete only when the device map is non-empty, at least one attachment
        // exists and every attachment has a reportAttachmentId; one attachment still uploading
        // with a null id gives false.
        this.requiredFieldsPresent.value = !(
            this.selectedDevice.value!!.isEmpty() || !selectedAttachmentNotEmpty || !allUploaded
        )
    }

    fun storeStateIn(cache: SharedPreferences) {
        val cacheEditor = cache.edit()
        val cacheValues = arrayListOf<String>()

        // The JSON is built by string concatenation: booleans and ints need no quoting, and each
        // attachment's toJSONString output is placed inside an array that restoreStateFrom reads
        // back.
        this.canReproduce.value?.let { cacheValues.add("\"can_reproduce\": $it") }

        this.selectedDevice.value?.let {
            it["device_configuration_id"]?.let { id -> cacheValues.add("\"device_configuration_id\" : $id") }

            it["browser_id"]?.let { id -> cacheValues.add("\"browser_id\" : $id") }
        }

        this.selectedAttachments.value?.let {
            if (it.isNotEmpty()) {
                val json = it.map { selectedAttachment -> selectedAttachment.toJSONString() }.joinToString(", ")
                cacheValues.add("\"selected_attachments\": [$json]")
            }
        }

        val cacheValue = "{" + cacheValues.joinToString(", ") + "}"

        // With nothing to store, the return leaves any earlier cached entry for this bug in place
        // rather than overwriting it.
        if (cacheValue == "{}") return

        cacheEditor.putString("bugReproductionFormInput/bugs/${bugId}", cacheValue)
        cacheEditor.commit()
    }

    fun clearStateIn(cache: SharedPreferences) {
        cache.edit().remove("bugReproductionFormInput/bugs/${bugId}").commit()
    }

    fun restoreStateFrom(cache: SharedPreferences) {
        // postValue delivers values later on the main thread, so the LiveData values may not show
        // the cached state right after this returns. A missing key does nothing.
        cache.getString("bugReproductionFormInput/bugs/${bugId}", null)?.let {
            val cachedData = JSONObject(it)

            if (cachedData.has("can_reproduce")) {
                val cachedCanReproduce = cachedData.getBoolean("can_reproduce")
                this.canReproduce.postValue(cachedCanReproduce)
            }

            val selectedDeviceHashmap: HashMap<String, Int> = HashMap()

            if(cachedData.has("device_configuration_id")) {
                val cachedDeviceConfigurationId = cachedData.getInt("device_configuration_id")
                selectedDeviceHashmap["device_configuration_id"] = cachedDeviceConfigurationId
            }

            if(cachedData.has("browser_id")) {
                val cachedBrowserId = cachedData.getInt("browser_id")
                selectedDeviceHashmap["browser_id"] = cachedBrowserId
            }

            // If neither id was cached, the current selectedDevice is kept rather than replaced
            // with an empty map.
            if(selectedDeviceHashmap.isNotEmpty()) {
                this.selectedDevice.postValue(selectedDeviceHashmap)
            }

            val selectedAttachmentsArray = ArrayList<SelectedAttachment>()
            if(cachedData.has("selected_attachments")) {
                cachedData.getJSONArray("selected_attachments").let {
                    val indexRange = 0 until it.length()

                    indexRange.forEach{ jsonObjectIndex ->
                        val json = it.getJSONObject(jsonObjectIndex)
                        val selectedAttachment = SelectedAttachment()

                        if (json.has("reportAttachmentId")) {
                            selectedAttachment.reportAttachmentId = json.getInt("reportAttachmentId")
                        }

                        // Unlike reportAttachmentId, these four keys are read without has()
                        // checks, so getBoolean or getString throws JSONException if any of them
                        // is absent.
                        selectedAttachment.uploading = json.getBoolean("uploading")
                        selectedAttachment.filePath = json.getString("filePath")
                        selectedAttachment.hasError = json.getBoolean("hasError")
                        selectedAttachment.errorMessage = json.getString("errorMessage")

                        selectedAttachmentsArray.add(selectedAttachment)
                    }
                }
            }

            if(selectedAttachmentsArray.isNotEmpty()) {
                this.selectedAttachments.postValue(selectedAttachmentsArray)
            }
        }
    }

    fun getDeviceRadioButtonId(radioButtons: HashMap<Int, HashMap<String, Int>>): Int? {
        // Returns null for a null or empty selection, so an empty map never matches a button.
        if (this.selectedDevice.value.isNullOrEmpty()) return null

        for (id in radioButtons.keys) {
            // HashMap equality compares every entry, so {device_configuration_id=5} does not match
            // {device_configuration_id=5, browser_id=2}. The first match in key iteration order is
            // returned.
            if (radioButtons[id] == this.selectedDevice.value) {
                return id
            }
        }

        return null
    }

    /**
     * Only the flag on the existing items changes; selectedAttachments is not set again, so
     * observers are not notified.
     */
    fun stopUploadingAttachments() {
        this.selectedAttachments.value?.forEach { it.uploading = false }
    }
}
