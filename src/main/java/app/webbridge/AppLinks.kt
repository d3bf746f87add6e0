/*
 * Keeps the store listing link behind an enum constant and returns it through get().
 */
package app.webbridge

enum class AppLinks(private val link: String) {
    StoreUpdate("https://play.google.com/store/apps/details?id=com.mivoza.android.global");

    fun get(): String = link
}
