/*
 * Bundles a stream connection with its protocol name, a mutable text buffer, and the optional
 * JSON-parsing and debug flags.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

internal class StreamAndroidBridgeContext(
	@JsonNotNull
	var connection: StreamConnectionImpl,

	@JsonNotNull
	var streamProtocol: String,

	@JsonNotNull
	var buffer: String,

	var autoParseJson: Boolean? = null,

	@JsonNotNull
	var debug: Boolean = false,
) : UTSObject()
