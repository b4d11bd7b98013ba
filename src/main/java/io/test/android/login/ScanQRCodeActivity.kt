/*
 * Scans QR codes from the camera and turns the first one found into a login. onCreate first
 * attaches observers to the view model, then sets up camera preview and analysis once the texture
 * view is laid out; the analyzer passes a token to the view model, and its login,
 * already-logged-in or error result returns through those observers. The isRunning flag is set by
 * the analyzer and cleared by each observer, so only one token is handled at a time. Success logs
 * an analytics event and opens the reproductions screen, while a camera failure shows a message
 * and closes the screen after one second.
 */
package io.test.android.login

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.lifecycle.Observer
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.reproductions.ReproductionsActivity
import io.test.android.ui.helper.AutoFitPreviewBuilder
import io.test.android.util.QRCodeAnalyzer
import kotlinx.android.synthetic.main.activity_qrcode_scanning.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ScanQRCodeActivity : AppCompatActivity() {

    private val viewModel: ScanQRCodeViewModel by viewModel()
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val preferences: UserPreferences by inject()

    private var isRunning: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanning)

        observeData()

        // Posting waits until the texture view is attached, because setupCameraX reads its display
        // rotation. Any exception from setup closes the screen through onCameraSetupFailed.
        texture_view.post {
            try {
                setupCameraX()
            } catch (exception: Exception) {
                onCameraSetupFailed()
            }
        }
    }

    private fun observeData() {
        viewModel.loginResponse.observe(this, Observer {
            onLoginSuccess(true)
            isRunning = false
        })
        viewModel.error.observe(this, Observer { message ->
            handleError(message)
            isRunning = false
        })
        viewModel.isLoggedIn.observe(this, Observer {
            onLoginSuccess(false)
            isRunning = false
        })
    }

    private fun setupCameraX() {
        // Unbinding first means no earlier use cases are still bound when the new preview and
        // analysis are bound to this activity's lifecycle.
        CameraX.unbindAll()

        val autoFitPreviewAnalysis = AutoFitPreviewBuilder.build(
            rotation = texture_view.display.rotation,
            textureView = texture_view
        )

        // Only the first detected code is used; further scans are ignored while a login is in progress.
        val qrCodeAnalyzer = QRCodeAnalyzer { qrCodes ->
            if (qrCodes.isNotEmpty() && !isRunning) {
                isRunning = true
                val qrToken = qrCodes[0].rawValue
                viewModel.onQrTokenReady(qrToken)
            }
        }
        autoFitPreviewAnalysis.analysisUseCase.setAnalyzer(
            AsyncTask.THREAD_POOL_EXECUTOR,
            qrCodeAnalyzer
        )

        CameraX.bindToLifecycle(
            this,
            autoFitPreviewAnalysis.previewUseCase,
            autoFitPreviewAnalysis.analysisUseCase
        )
    }

    private fun handleError(message: String?) {
        // A null or empty message, which the view model posts for an empty token, falls back to
        // the network-issue string.
        val errorMessage = if (message.isNullOrEmpty()) getString(R.string.network_issue) else message
        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
    }

    private fun onCameraSetupFailed() {
        Toast.makeText(this, getString(R.string.general_request_issue), Toast.LENGTH_LONG).show()
        Handler().postDelayed({ finish() }, 1000)
    }

    private fun onLoginSuccess(clearTask: Boolean) {
        val bundle = Bundle().apply {
            putString("login", Constants.EVENT_QR_CODE)
        }
        firebaseAnalytics.setUserId(preferences.userID.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_LOGIN_PERFORMED, bundle)

        // open reproductions activity
        val intent = Intent(applicationContext, ReproductionsActivity::class.java)
        // clearTask is true only after a fresh login; the already-logged-in path keeps the
        // existing task.
        if (clearTask) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
