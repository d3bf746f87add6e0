/*
 * Holds one compile-time flag, so branches that test it can be folded away at build time.
 */
package app.webbridge

object DebugFlags {
    // stands where a build's debug flag would: this is a debug build
    const val DEBUG_MODE = true
}
