// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * Base of the typed objects handed between JS and native code. JSON.stringify writes their public
 * properties.
 */
open class UTSObject()
