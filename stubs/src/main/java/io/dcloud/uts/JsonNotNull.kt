// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * Marks a field that the JS side always fills.
 */
annotation class JsonNotNull
