package uts.sdk.modules.qNativeFilePicker

import io.dcloud.uniapp.UniError

open class ChooseFileFailImpl : UniError, ChooseFileFail {
	constructor(errCode: Number) : super() {
		errSubject = UniErrorSubject
		this.errCode = errCode
		// A code missing from ChooseFileErrors gets an empty message, not null.
		this.errMsg = ChooseFileErrors[errCode] ?: ""
	}
}
