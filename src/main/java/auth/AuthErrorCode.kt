/*
 * Gives a named sign-in outcome the numeric status code that a provider reports.
 */
package auth

enum class AuthErrorCode(val code: Int) {
    // the status a Google sign-in reports when the user backs out
    CANCELLED(12501)
}
