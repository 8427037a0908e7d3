package net.pelrevex.display4.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import pelvivex.SensorAppNav
import theme.AppTheme

/**
 * Opened by a link pelrevex://...?data=<QR text of another device>: shows the enrol-another-device
 * graph for that QR text. Any other link offers to scan a code instead.
 */
class HomeComposeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val uri = intent?.data
        if (uri == null || uri.scheme != "pelrevex") {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.enrolment_warning_title))
            dialog.setMessage(getString(R.string.advice_enroll_other_device))
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.enrolment_auto_no)) { _, _ ->
                try {
                    dialog.dismiss()
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enrolment_auto_yes)) { _, _ ->
                try {
                    dialog.dismiss()
                    val intent = Intent(TheApp.getInstance(), CaptureActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialog.show()
            return
        }
        // The QR text is taken from the decoded data parameter of the link.
        val payload = uri.getQueryParameter("data")
        if (payload.isNullOrBlank()) {
            finish()
        } else {
            setContent {
                AppTheme {
                    Surface(Modifier.fillMaxSize().padding(WindowInsets.systemBars.asPaddingValues())) {
                        SensorAppNav(payload)
                    }
                }
            }
        }
    }
}
