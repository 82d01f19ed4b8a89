/*
 * Launches a file-picker activity inside the same app package and passes the caller's choices to
 * it as intent extras. The options object is kept in a module-level variable, so code outside this
 * call can reach its callbacks through getGlobalChooseFileOptions and release them with
 * clearGlobalChooseFileOptions. The variable is set just before the launch and reset to null if
 * the launch throws. chooseFileByJs wraps the JS-object form into ChooseFileOptions and delegates
 * to chooseFile.
 */
package uts.sdk.modules.qNativeFilePicker

import android.content.ComponentName
import android.content.Intent

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo

val UniErrorSubject: String = "q-native-file-picker"

/**
 * Holds one pending request at a time, so a second chooseFile call replaces the first one's
 * options.
 */
@JvmField
var globalChooseFileOptions: ChooseFileOptions? = null

val ChooseFileErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(9012001, "user cancel"),
        _uA(9012002, "not supported"),
        _uA(9012003, "missing runtime context"),
        _uA(9012004, "internal error"),
        _uA(9012005, "file type not allowed")
    )
)

/**
 * The receiving activity must read these exact key names.
 */
val EXTRA_MULTIPLE = "multiple"
val EXTRA_COPY_TO_CACHE = "copyToCache"
val EXTRA_MAX_COUNT = "maxCount"
val EXTRA_MIME_TYPES_JSON = "mimeTypesJson"
val EXTRA_EXTENSIONS_JSON = "extensionsJson"
val REQUEST_CODE_PICK_FILE: Int = 20201
val BUFFER_SIZE: Int = 8192

val chooseFile: (options: ChooseFileOptions) -> Unit = fun(options: ChooseFileOptions) {
    val activity = UTSAndroid.getUniActivity()
    // Fails with code 9012003 and returns before storing options, so no stale request is left
    // behind.
    if (activity == null) {
        val error = ChooseFileFailImpl(9012003)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
        return
    }
    // Stored before startActivity so the options are already in place when the picker begins.
    setGlobalChooseFileOptions(options)
    val intent = Intent()
    intent.setComponent(ComponentName(activity.getPackageName(), "uts.sdk.modules.qNativeFilePicker.FilePickerActivity"))
    intent.putExtra(EXTRA_MULTIPLE, options.multiple ?: false)
    // Defaults apply when the caller leaves a value null: multiple is false and copyToCache is
    // true.
    intent.putExtra(EXTRA_COPY_TO_CACHE, options.copyToCache ?: true)
    val maxCount = options.maxCount
    // Sent only when positive, for example 3 is sent as Int 3 while 0 or -1 adds no extra, and
    // toInt truncates 2.7 to 2.
    if (maxCount != null && maxCount > 0) {
        intent.putExtra(EXTRA_MAX_COUNT, maxCount.toInt())
    }
    if (options.mimeTypes != null) {
        intent.putExtra(EXTRA_MIME_TYPES_JSON, JSON.stringify(options.mimeTypes))
    }
    // When both are given, fileTypes takes precedence and extensions is ignored.
    val extensions = options.fileTypes ?: options.extensions
    if (extensions != null) {
        intent.putExtra(EXTRA_EXTENSIONS_JSON, JSON.stringify(extensions))
    }
    try {
        activity.startActivity(intent)
    } catch (e: Throwable) {
        // Clears the stored request so a failed launch leaves no callbacks behind, then sends the
        // same error to fail and then to complete.
        setGlobalChooseFileOptions(null)
        val error = ChooseFileFailImpl(9012004)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    }
}

fun setGlobalChooseFileOptions(options: ChooseFileOptions?) {
    globalChooseFileOptions = options
}

fun getGlobalChooseFileOptions(): ChooseFileOptions? {
    return globalChooseFileOptions
}

fun clearGlobalChooseFileOptions() {
    globalChooseFileOptions = null
}

fun chooseFileByJs(options: ChooseFileOptionsJSONObject) {
    val innerOptions = ChooseFileOptions(
        options.multiple,
        options.maxCount,
        options.mimeTypes,
        options.extensions,
        options.fileTypes,
        options.copyToCache,
        { res -> options.success?.invoke(res) },
        { res -> options.fail?.invoke(res) },
        { res -> options.complete?.invoke(res) }
    )
    chooseFile(innerOptions)
}
