/*
 * Pairs an array of StreamMessageEvent values with a rest string, both marked JsonNotNull.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ParserResult(
    @JsonNotNull
    var messages: UTSArray<StreamMessageEvent>,
    @JsonNotNull
    var rest: String
) : UTSObject()
