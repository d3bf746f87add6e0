// Stand-in for the Facebook, Google and Naver sign-in SDKs (sign-in services, not rebuilt here).
// No provider runs on this machine, so every sign-in ends as one the user backed out of:
// Facebook and Naver with neither token nor error, Google with its "cancelled" error code.
package signin

import auth.AuthErrorCode
import com.mivoza.android.model.ThirdpartyAuthError

object SignInStandIn {
    enum class Provider { FACEBOOK, GOOGLE, NAVER }

    // set only by a test's own call: the answer the next sign-in gives instead of backing out
    var nextAnswer: Pair<String?, ThirdpartyAuthError?>? = null

    fun signIn(provider: Provider, completion: (token: String?, error: ThirdpartyAuthError?) -> Unit) {
        val answer = nextAnswer
        nextAnswer = null
        when {
            answer != null -> completion(answer.first, answer.second)
            provider == Provider.GOOGLE ->
                completion(null, ThirdpartyAuthError(AuthErrorCode.CANCELLED.code, "Sign-in cancelled"))
            else -> completion(null, null)
        }
    }
}
