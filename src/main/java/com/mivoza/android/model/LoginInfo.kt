/*
 * Mutable holder for a login response: an api status code and message, plus a result carrying an
 * app key, a cookie array and a session with duid and a loggedIn flag.
 */
package com.mivoza.android.model

class LoginInfo {
    var api: Response? = null
    var result: Result? = null

    class Response {
        var code: Int = 0
        var codeMsg: String? = null
    }

    class Result {
        var data: LoginData? = null
        var session: Session? = null
    }
    class LoginData {
        var appKey: String? = null
        /**
         * The array itself may be null, so check it before iterating over the cookies.
         */
        var cookieList: Array<CookieData>? = null
    }
    class Session {
        var duid: String? = null
        var loggedIn: Boolean = false
    }
    class CookieData {
        var domain: String? = null
        var expires: Long? = null
        var name: String? = null
        var value: String? = null
    }
}
