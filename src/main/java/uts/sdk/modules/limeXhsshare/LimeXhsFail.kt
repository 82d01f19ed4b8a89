/*
 * Plugin error contract, with errCode exposed as a writable Number.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uniapp.IUniError

interface LimeXhsFail : IUniError {
    override var errCode: Number
}
