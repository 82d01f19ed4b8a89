// Stand-in for the uni-app runtime (io.dcloud.uniapp), written from the project's callers.
package io.dcloud.uniapp

/**
 * Error object handed to fail and complete callbacks.
 */
interface IUniError {
	var errSubject: String
	var errCode: Number
	var errMsg: String
	var data: Any?
}
