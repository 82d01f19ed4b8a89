/*
 * Subclass that makes the protected onCreate and onActivityResult public, so outside code can
 * drive the picker's lifecycle directly.
 */
package uts.sdk.modules.qNativeFilePicker

import android.content.Intent
import android.os.Bundle

open class FilePickerActivityByJs : FilePickerActivity() {
	public fun onCreateByJs(savedInstanceState: Bundle?) {
		onCreate(savedInstanceState)
	}

	public fun onActivityResultByJs(requestCode: Int, resultCode: Int, data: Intent?) {
		onActivityResult(requestCode, resultCode, data)
	}
}
