/*
 * Opens the system document picker with no screen animation, filters the files the user picks and
 * reports the outcome through the global choose-file options callbacks. The filters come from
 * intent extras: JSON arrays of MIME types and extensions, plus flags for multiple selection, a
 * count limit and copying to cache. When only extensions are given, MIME types are inferred from
 * them for the picker. On return, URIs are taken from the result intent, each is described by a
 * content query, checked against the extension list or MIME patterns, and optionally copied into
 * the app cache. One of the send methods then delivers success or a fail code, clears the global
 * options and finishes the activity.
 */
package uts.sdk.modules.qNativeFilePicker

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.NumberKt
import io.dcloud.uts.StringKt
import io.dcloud.uts.UTSArray
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

open class FilePickerActivity : Activity() {
	/**
	 * Read from the intent in onCreate; when true the system picker may return several URIs and
	 * maxCount becomes the cap.
	 */
	private var allowMultiple = false
	/**
	 * When true, each accepted file is copied into the app cache and its path is reported;
	 * defaults to true if the extra is absent.
	 */
	private var copyToCache = true
	/**
	 * Applies only with allowMultiple; zero or a negative value means no cap, e.g. maxCount 3 with
	 * five picks keeps the first three that pass the filter.
	 */
	private var maxCount: Int = 0
	private var mimeTypes: UTSArray<String>? = null
	/**
	 * Extensions with or without a leading dot, matched case-insensitively against file names in
	 * isAllowed; a non-empty list turns on filtering and the type-not-allowed error.
	 */
	private var extensions: UTSArray<String>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Zero animations keep this intermediate screen from showing a transition when it opens.
		overridePendingTransition(0, 0)
		val intent = getIntent()

		allowMultiple = intent.getBooleanExtra(EXTRA_MULTIPLE, false)
		copyToCache = intent.getBooleanExtra(EXTRA_COPY_TO_CACHE, true)
		maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 0)

		val mimeRaw = intent.getStringExtra(EXTRA_MIME_TYPES_JSON)
		// The extra is a JSON string; a value that parses to a non-array leaves mimeTypes null,
		// and a parse failure resets it to null. The cast does not check element types.
		if (mimeRaw != null && mimeRaw.length > 0) {
			try {
				val v = JSON.parse(mimeRaw) as Any
				if (UTSArray.isArray(v)) {
					mimeTypes = v as UTSArray<String>
				}
			} catch (_: Throwable) {
				mimeTypes = null
			}
		}

		// Parsed the same way as the MIME list, with the same handling of non-arrays and bad JSON.
		val extRaw = intent.getStringExtra(EXTRA_EXTENSIONS_JSON)
		if (extRaw != null && extRaw.length > 0) {
			try {
				val v = JSON.parse(extRaw) as Any
				if (UTSArray.isArray(v)) {
					extensions = v as UTSArray<String>
				}
			} catch (_: Throwable) {
				extensions = null
			}
		}

		// An explicit MIME list takes priority, and the extensions are then not used to infer
		// types. They are still enforced later in isAllowed.
		// A recreated screen (saved state) only restores the filters: the system picker it opened
		// before is still showing, and its result comes to this instance.
		if (mimeTypes != null && NumberKt.compareTo(mimeTypes!!.length, 0) > 0) {
			if (savedInstanceState == null) openSystemPicker()
			return
		}
		if (extensions != null && NumberKt.compareTo(extensions!!.length, 0) > 0) {
			// Only reached without an explicit MIME list; if no extension maps to a type,
			// mimeTypes is left as it was and the picker offers all files.
			val inferred = inferMimeTypesFromExtensions(extensions!!)
			if (NumberKt.compareTo(inferred.length, 0) > 0) {
				mimeTypes = inferred
			}
		}

		if (savedInstanceState == null) openSystemPicker()
	}

	/**
	 * Normalises each entry (trim, lower case, drop one leading dot), looks it up in the platform
	 * table and then in the fallback table, and keeps each type once in input order. Example:
	 * [".JPG", "jpeg", "png"] gives ["image/jpeg", "image/png"] because jpg and jpeg share a type.
	 */
	private fun inferMimeTypesFromExtensions(exts: UTSArray<String>): UTSArray<String> {
		val map = MimeTypeMap.getSingleton()
		val out: UTSArray<String> = UTSArray()
		var i: Number = 0
		while (NumberKt.compareTo(i, exts.length) < 0) {
			val rawExt = exts.get(i)
			if (rawExt == null) {
				i = NumberKt.inc(i)
				continue
			}
			var ext = StringKt.toLowerCase(rawExt.trim().toString())
			if (ext.length <= 0) {
				i = NumberKt.inc(i)
				continue
			}
			if (ext.startsWith(".")) {
				ext = StringKt.substring(ext, 1)
			}
			// A lone dot becomes empty after stripping and is skipped here.
			if (ext.length <= 0) {
				i = NumberKt.inc(i)
				continue
			}

			var mimeType = map.getMimeTypeFromExtension(ext)
			if (mimeType == null) {
				// 系统表查不到时，用常见后缀的内置映射兜底。
				mimeType = fallbackMimeType(ext)
			}
			// Duplicates are dropped so the picker receives each type once.
			if (mimeType != null && mimeType.length > 0 && out.indexOf(mimeType) < 0) {
				out.push(mimeType)
			}
			i = NumberKt.inc(i)
		}
		return out
	}

	/**
	 * Returns null for any extension not listed, and the caller then leaves that extension out of
	 * the inferred list.
	 */
	private fun fallbackMimeType(ext: String): String? {
		// 仅覆盖常见后缀。
		if (ext == "pdf") return "application/pdf"
		if (ext == "jpg" || ext == "jpeg") return "image/jpeg"
		if (ext == "png") return "image/png"
		if (ext == "gif") return "image/gif"
		if (ext == "webp") return "image/webp"
		if (ext == "bmp") return "image/bmp"
		if (ext == "heic") return "image/heic"
		if (ext == "heif") return "image/heif"
		if (ext == "tif" || ext == "tiff") return "image/tiff"
		if (ext == "svg") return "image/svg+xml"

		if (ext == "mp4") return "video/mp4"
		if (ext == "mov") return "video/quicktime"
		if (ext == "m4v") return "video/x-m4v"
		if (ext == "avi") return "video/x-msvideo"
		if (ext == "mkv") return "video/x-matroska"
		if (ext == "webm") return "video/webm"
		if (ext == "3gp") return "video/3gpp"

		if (ext == "mp3") return "audio/mpeg"
		if (ext == "wav") return "audio/wav"
		if (ext == "aac") return "audio/aac"
		if (ext == "m4a") return "audio/mp4"
		if (ext == "flac") return "audio/flac"
		if (ext == "ogg") return "audio/ogg"

		if (ext == "doc") return "application/msword"
		if (ext == "docx") return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
		if (ext == "xls") return "application/vnd.ms-excel"
		if (ext == "xlsx") return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
		if (ext == "ppt") return "application/vnd.ms-powerpoint"
		if (ext == "pptx") return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
		if (ext == "txt" || ext == "log") return "text/plain"
		if (ext == "csv") return "text/csv"
		if (ext == "zip") return "application/zip"
		if (ext == "rar") return "application/vnd.rar"
		if (ext == "7z") return "application/x-7z-compressed"

		return null
	}

	private fun isAllowedByMimeType(mimeType: String): Boolean {
		if (mimeTypes == null || NumberKt.compareTo(mimeTypes!!.length, 0) <= 0) {
			return false
		}
		val actual = StringKt.toLowerCase(mimeType.trim().toString())
		if (actual.length <= 0) {
			return false
		}
		var i: Number = 0
		while (NumberKt.compareTo(i, mimeTypes!!.length) < 0) {
			val raw = mimeTypes!!.get(i)
			if (raw == null) {
				i = NumberKt.inc(i)
				continue
			}
			val p = StringKt.toLowerCase(raw.trim().toString())
			if (p.length <= 0) {
				i = NumberKt.inc(i)
				continue
			}
			if (p == "*/*") return true
			if (p.endsWith("/*")) {
				val pref = StringKt.substring(p, 0, p.length - 1)
				if (actual.startsWith(pref)) return true
				i = NumberKt.inc(i)
				continue
			}
			if (p == actual) return true
			i = NumberKt.inc(i)
		}
		return false
	}

	/**
	 * Without an extension list every file passes, whatever its MIME type. With a list, a name
	 * that has a real extension is judged by the extension alone; only names with no dot or a
	 * trailing dot fall back to the MIME patterns, and a file with neither fails.
	 */
	private fun isAllowed(meta: FileMeta): Boolean {
		if (extensions != null && NumberKt.compareTo(extensions!!.length, 0) > 0) {
			val name = meta.name
			if (name != null && name.length > 0) {
				val lastDot = StringKt.lastIndexOf(name, ".")
				// Needs a dot that is not the last character: photo.JPG gives jpg, while archive.
				// and README go on to the MIME check. A leading dot counts, so .bashrc gives
				// bashrc.
				if (NumberKt.compareTo(lastDot, 0) >= 0 && NumberKt.compareTo(lastDot, name.length - 1) < 0) {
					val ext = StringKt.toLowerCase(StringKt.substring(name, NumberKt.plus(lastDot, 1)))
					var j: Number = 0
					while (NumberKt.compareTo(j, extensions!!.length) < 0) {
						val rawAllowed = extensions!!.get(j)
						if (rawAllowed == null) {
							j = NumberKt.inc(j)
							continue
						}
						val allowed = StringKt.toLowerCase(rawAllowed.trim().toString())
						val allowedExt = if (allowed.startsWith(".")) StringKt.substring(allowed, 1) else allowed
						if (allowedExt == ext) return true
						j = NumberKt.inc(j)
					}
					// A real extension that is not in the list rejects the file even if its MIME
					// type would match.
					return false
				}
			}
			val mt = meta.mimeType
			if (mt != null && mt.length > 0) {
				return isAllowedByMimeType(meta.mimeType!!)
			}
			return false
		}
		return true
	}

	private fun openSystemPicker() {
		val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
		i.addCategory(Intent.CATEGORY_OPENABLE)
		if (mimeTypes != null && NumberKt.compareTo(mimeTypes!!.length, 0) > 0) {
			if (NumberKt.compareTo(mimeTypes!!.length, 1) > 0) {
				i.setType("*/*")
			} else {
				i.setType(mimeTypes!![0])
			}
		} else {
			i.setType("*/*")
		}
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
		if (mimeTypes != null && NumberKt.compareTo(mimeTypes!!.length, 1) > 0) {
			try {
				// 系统选择器按 String[] 读取该参数
				i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes!!.toTypedArray())
			} catch (_: Throwable) {}
		}

		// If starting the picker throws, the caller gets the internal-error fail and this screen
		// finishes.
		try {
			startActivityForResult(i, REQUEST_CODE_PICK_FILE)
		} catch (e: Throwable) {
			sendInternalError()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Other request codes are ignored and the activity stays open.
		if (requestCode != REQUEST_CODE_PICK_FILE) return

		// A non-OK result or missing data counts as cancellation, as does a result with no URIs
		// below.
		if (resultCode != Activity.RESULT_OK || data == null) {
			sendCancel()
			return
		}

		val resolver = getContentResolver()
		val uris = extractUris(data)
		if (NumberKt.numberEquals(uris.length, 0)) {
			sendCancel()
			return
		}
		val tempFiles: UTSArray<ChooseFileItem> = UTSArray()
		// Single selection caps at one; with multiple selection, a maxCount of zero or less means
		// no cap. The loop stops once the cap is reached, so later URIs are never checked or
		// copied.
		val limit = if (allowMultiple) maxCount else 1
		var i: Number = 0
		while (NumberKt.compareTo(i, uris.length) < 0 && (limit <= 0 || NumberKt.compareTo(tempFiles.length, limit) < 0)) {
			val uri = uris.get(i)
			val meta = getMeta(resolver, uri)
			// Rejected files are skipped without counting toward the cap.
			if (!isAllowed(meta)) {
				i = NumberKt.inc(i)
				continue
			}
			// A failed copy still keeps the file, with a null cache path; the URI string is always
			// reported.
			val tempPath = if (copyToCache) copyUriToCache(resolver, uri, meta.name) else null
			tempFiles.push(ChooseFileItem(meta.name, meta.size, meta.mimeType, uri.toString(), tempPath))
			i = NumberKt.inc(i)
		}
		// The type error is sent only when an extension list exists and nothing passed; without a
		// list, isAllowed accepts every file, so the result is never empty here.
		if (extensions != null && NumberKt.compareTo(extensions!!.length, 0) > 0 && NumberKt.numberEquals(tempFiles.length, 0)) {
			sendTypeNotAllowed()
			return
		}
		sendSuccess(ChooseFileSuccess("chooseFile:ok", tempFiles))
	}

	/**
	 * Clip data takes priority, so getData is read only when there is no clip data; null item URIs
	 * are dropped, which can leave the list empty.
	 */
	private fun extractUris(data: Intent): UTSArray<Uri> {
		val out: UTSArray<Uri> = UTSArray()
		val clip = data.getClipData()
		if (clip != null) {
			val count = clip.getItemCount()
			var i: Number = 0
			while (NumberKt.compareTo(i, count) < 0) {
				val item = clip.getItemAt(i.toInt())
				val uri = item.getUri()
				if (uri != null) out.push(uri)
				i = NumberKt.inc(i)
			}
			return out
		}

		val single = data.getData()
		if (single != null) out.push(single)
		return out
	}

	/**
	 * Starts with the URI's last path segment (or unknown) and the resolver's type. The first
	 * row's DISPLAY_NAME then replaces the name when it is non-empty, and SIZE fills in the size
	 * as a double, e.g. 2048L becomes 2048.0.
	 */
	private fun getMeta(resolver: ContentResolver, uri: Uri): FileMeta {
		var name = uri.getLastPathSegment() ?: "unknown"
		val mimeType = resolver.getType(uri)
		var size: Number? = null

		var cursor: Cursor? = null
		try {
			// A failing query is treated like a missing row, and the defaults are returned.
			cursor = resolver.query(uri, null, null, null, null)
		} catch (_: Throwable) {
			cursor = null
		}

		if (cursor != null) {
			try {
				val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
				val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
				if (cursor.moveToFirst()) {
					if (nameIndex >= 0) {
						val v = cursor.getString(nameIndex)
						if (v != null && v.length > 0) name = v
					}
					if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
						// Stays null if the query fails, there is no SIZE column or the size is unknown.
						size = cursor.getLong(sizeIndex).toDouble()
					}
				}
			} catch (_: Throwable) {} finally {
				// Closed in finally so a failed column read does not leak the cursor.
				cursor.close()
			}
		}

		return FileMeta(name, size, mimeType)
	}

	/**
	 * Returns the absolute path of the copy, or null if the stream cannot be opened or any step of
	 * the copy fails.
	 */
	private fun copyUriToCache(resolver: ContentResolver, sourceUri: Uri, fileName: String): String? {
		var input: InputStream? = null
		try {
			input = resolver.openInputStream(sourceUri)
		} catch (_: Throwable) {
			input = null
		}
		if (input == null) return null

		var output: FileOutputStream? = null
		return try {
			// The external cache is preferred, and the internal cache is used when it is
			// unavailable.
			var cacheDir = getExternalCacheDir()
			if (cacheDir == null) {
				cacheDir = getCacheDir()
			}
			// getName keeps only the last path component, so a/b.txt becomes b.txt; an empty
			// result is replaced by file_ plus the current time.
			val baseName = File(fileName).getName()
			val targetName = if (baseName.length > 0) baseName else "file_" + NumberKt.toString(Date.now(), 10)
			// The qfp_ prefix and a millisecond timestamp, as in qfp_<ms>_b.txt, give copies taken
			// at different milliseconds separate files.
			val target = File(cacheDir, "qfp_" + NumberKt.toString(Date.now(), 10) + "_" + targetName)

			output = FileOutputStream(target)
			val buffer = ByteArray(BUFFER_SIZE)
			var n = input.read(buffer)
			// read returns -1 at end of stream, which ends the loop.
			while (n > 0) {
				output.write(buffer, 0, n)
				n = input.read(buffer)
			}
			output.flush()
			target.getAbsolutePath()
		} catch (_: Throwable) {
			null
		} finally {
			// Each close has its own try, so a failure closing the output still lets the input
			// close.
			try {
				output?.close()
			} catch (_: Throwable) {}
			try {
				input.close()
			} catch (_: Throwable) {}
		}
	}

	/**
	 * The options are copied to a local, and the global is cleared before any callback runs;
	 * success and complete then get the same object, and the screen closes with no exit animation.
	 */
	private fun sendSuccess(res: ChooseFileSuccess) {
		val options = globalChooseFileOptions
		clearGlobalChooseFileOptions()
		options?.success?.invoke(res)
		options?.complete?.invoke(res)
		finish()
		overridePendingTransition(0, 0)
	}

	/**
	 * Same delivery order as sendSuccess, but fail and complete receive a ChooseFileFailImpl built
	 * from this method's code.
	 */
	private fun sendCancel() {
		val options = globalChooseFileOptions
		clearGlobalChooseFileOptions()
		val err = ChooseFileFailImpl(9012001)
		options?.fail?.invoke(err)
		options?.complete?.invoke(err)
		finish()
		overridePendingTransition(0, 0)
	}

	/**
	 * Sent when the system picker could not be started.
	 */
	private fun sendInternalError() {
		val options = globalChooseFileOptions
		clearGlobalChooseFileOptions()
		val err = ChooseFileFailImpl(9012004)
		options?.fail?.invoke(err)
		options?.complete?.invoke(err)
		finish()
		overridePendingTransition(0, 0)
	}

	/**
	 * Sent only when an extension filter rejected every picked file.
	 */
	private fun sendTypeNotAllowed() {
		val options = globalChooseFileOptions
		clearGlobalChooseFileOptions()
		val err = ChooseFileFailImpl(9012005)
		options?.fail?.invoke(err)
		options?.complete?.invoke(err)
		finish()
		overridePendingTransition(0, 0)
	}
}
