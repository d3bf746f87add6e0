/*
 * Hosts the main fragment and serves as the download handler's delegate. When a download needs
 * storage access, the handler calls onPermissionRequired. The activity then asks for the write
 * permission, and the answer either flushes the held downloads or drops them. On first creation,
 * the launch intent's notification payload goes to the fragment. Back presses are forwarded to the
 * fragment as well. The three sign-in methods differ only in the provider they pass to
 * SignInStandIn.signIn. Each one hands the caller's completion through unchanged.
 */
package com.mivoza.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.mivoza.android.global.R
import com.mivoza.android.manager.DownloadDelegate
import com.mivoza.android.manager.FileDownloadHandler
import com.mivoza.android.model.ThirdpartyAuthError
import signin.SignInStandIn

class MainActivity : FragmentActivity(), DownloadDelegate {
    /**
     * The fragment is looked up again on every read. It is null before setContentView, or when the
     * view with that id is not a MainActivityFragment, so every use goes through ?. and is skipped
     * in that case.
     */
    private val fragment: MainActivityFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment) as? MainActivityFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registers this activity with the handler, which lets the handler call back
        // onPermissionRequired when a download needs storage access.
        FileDownloadHandler.setDelegate(this, this)
        // a notification's payload (JSON) goes to the page once it is ready
        if (savedInstanceState == null) {
            // This runs only on a fresh start. After recreation savedInstanceState is non-null, so
            // the same payload is not opened a second time.
            fragment?.openIntentPayload(intent.getStringExtra(EXTRA_PAYLOAD))
        }
    }

    override fun onPermissionRequired() {
        // REQUEST_STORAGE tags the request, so onRequestPermissionsResult can tell this answer
        // apart from others.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE) return
        // An empty grantResults, as from an interrupted request, gives null from firstOrNull and
        // so counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            FileDownloadHandler.flushPending(this)
        } else {
            // On denial the held downloads are dropped, so a later grant does not start them.
            FileDownloadHandler.clearPending()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        fragment?.onBackPressed()
    }

    fun signInWithFacebook(completion: (token: String?, error: ThirdpartyAuthError?) -> Unit) =
        SignInStandIn.signIn(SignInStandIn.Provider.FACEBOOK, completion)

    fun signInWithGoogle(completion: (token: String?, error: ThirdpartyAuthError?) -> Unit) =
        SignInStandIn.signIn(SignInStandIn.Provider.GOOGLE, completion)

    fun signInWithNaver(completion: (token: String?, error: ThirdpartyAuthError?) -> Unit) =
        SignInStandIn.signIn(SignInStandIn.Provider.NAVER, completion)

    companion object {
        const val EXTRA_PAYLOAD = "payload"
        private const val REQUEST_STORAGE = 2001
    }
}
