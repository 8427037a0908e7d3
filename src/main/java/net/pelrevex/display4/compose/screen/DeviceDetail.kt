/*
 * Composable screens for a device enrollment flow, driven by EnrollDeviceViewModel. DeviceDetail
 * reads the model's message, dialog flag and loading state to pick which dialog to show and
 * whether to show buttons or a spinner, and it lists the location, position, and the fields split
 * out of the sCid payload. Its navigation events go to QueryCollector, which passes each string to
 * the NavController. Pressing Done calls enroll(false) with a callback that finishes the hosting
 * Activity, and the completion screen's Close button also finishes that Activity.
 */
package net.pelrevex.display4.compose.screen

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import components.AppButton
import net.pelrevex.display4.R
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.TypeDisplay
import pelvivex.LocalNavController

/**
 * Shows the enrollment summary for the scanned payload sCid; onBack is invoked directly by the
 * Back button, while the Done button starts enrollment through the view model.
 */
@Composable
fun DeviceDetail(sCid: String, viewModel: EnrollDeviceViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val message = viewModel.message
    // Collected as Compose state so that a change in loading recomposes the screen and swaps the
    // button row for the spinner.
    val loading by viewModel.loading.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = LocalNavController.current

    // The Unit key launches this collection once while DeviceDetail stays in composition;
    // flowWithLifecycle pauses collection when the lifecycle drops below STARTED and restarts it
    // when it returns.
    LaunchedEffect(key1 = Unit) {
        viewModel.events
            .flowWithLifecycle(lifecycleOwner.lifecycle)
            .collect(QueryCollector(navController))
    }

    // The confirm/cancel dialog needs both the flag and a message; when the flag is set but
    // message is null, neither dialog is shown.
    if (viewModel.isDialogVisible && message != null) {
        AlertDialog(
            onDismissRequest = { viewModel.cancelDialog() }, // Cancel dialog
            confirmButton = {
                Button(onClick = { viewModel.confirmDialog() }) {
                    Text(Strings.confirm())
                }
            },
            dismissButton = {
                Button(onClick = { viewModel.cancelDialog() }) {
                    Text(Strings.cancel())
                }
            },
            title = {
                Text(Strings.confirmation())
            },
            text = {
                Text(message) // Show the dialog message
            },
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            iconContentColor = MaterialTheme.colorScheme.primary
        )
    } else {
        // Any message present while the confirmation flag is off is shown as plain information,
        // and dismissing it or pressing OK both call dismissMessage.
        if (message != null) {
            AlertDialog(
                onDismissRequest = { viewModel.dismissMessage() }, // Close message dialog
                confirmButton = {
                    Button(onClick = { viewModel.dismissMessage() }) {
                        Text(Strings.ok())
                    }
                },
                title = {
                    Text(Strings.information())
                },
                text = {
                    Text(message) // Show regular message
                },
                containerColor = MaterialTheme.colorScheme.surface,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
                textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                iconContentColor = MaterialTheme.colorScheme.primary
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = stringResource(R.string.enroll_new_device_title, viewModel.type.toString()),
            style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Text(text = stringResource(R.string.enroll_new_device_confirm),
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        // The full, unsplit sCid is inserted into the resource string; calling toString on the
        // parsed HTML keeps only the characters, so the tags are removed and the text is shown
        // without styling.
        Text(text = AnnotatedString(HtmlCompat.fromHtml(stringResource(id = R.string.enroll_qr_info, sCid), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        Spacer(Modifier.height(16.dp))

        // The QR payload is "|"-separated: index 1 is the SCID, 2 the model, 3 the brand
        val params = sCid.split("|")
        // getOrNull makes a short payload yield empty strings rather than throw: for "A|123|M1"
        // scid is "123", model is "M1" and brand is "".
        val scid = params.getOrNull(1) ?: ""
        val model = params.getOrNull(2) ?: ""
        val brand = params.getOrNull(3) ?: ""


        // Every location field is read with ?. and concatenated, giving code, then key in
        // parentheses, then name and address.
        Text(text = AnnotatedString(HtmlCompat.fromHtml("Location: <b>" + viewModel.location?.code + "</b> (" + viewModel.location?.key + ") \n<b>" + viewModel.location?.name + "</b> " + viewModel.location?.address, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        Spacer(Modifier.height(16.dp))

        // DISPLAY shows the fixture and a position from displayData, REMOTE_DS shows a position
        // from remoteDs, and any other type shows neither line.
        if (viewModel.type==TypeDisplay.DISPLAY) {
            Text(text = AnnotatedString(HtmlCompat.fromHtml("Fixture: <b>" + viewModel.fixture?.name + "</b> (" + viewModel.fixture?.code + ")", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
            Spacer(Modifier.height(16.dp))
            Text(text = AnnotatedString(HtmlCompat.fromHtml("Position: <b>" + viewModel.displayData?.name + "</b> (" + viewModel.displayData?.code + ")", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        } else if (viewModel.type==TypeDisplay.REMOTE_DS) {
            Text(text = AnnotatedString(HtmlCompat.fromHtml("Position: <b>" + viewModel.remoteDs?.name + "</b> (" + viewModel.remoteDs?.code + ")", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        }

        Spacer(Modifier.height(16.dp))

        Text(text = AnnotatedString(HtmlCompat.fromHtml("SCID: <b>" + scid + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        Spacer(Modifier.height(16.dp))

        Text(text = AnnotatedString(HtmlCompat.fromHtml("Model: <b>" + model + "</b>, " + brand, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        Spacer(Modifier.height(16.dp))

        // The alias line appears only for a non-null, non-empty tag; the spacer after it is added
        // in every case.
        if (!viewModel.tag.isNullOrEmpty()) {
            Text(text = AnnotatedString(HtmlCompat.fromHtml("Alias name: <b>" + viewModel.tag + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
        }
        Spacer(Modifier.height(16.dp))

        // While loading, the spinner replaces both buttons, so neither Back nor Done can be
        // pressed again until loading turns false.
        if (loading) {
            CircularProgressIndicator()
        } else {

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                // Equal weights split the row width evenly between the two buttons, with an 8dp
                // gap between them.
                AppButton(
                    modifier = Modifier
                        .weight(1f),
                    onClick = onBack
                ) {
                    Text(Strings.back())
                }

                AppButton(
                    modifier = Modifier
                        .weight(1f),
                    onClick = {
                        confirmExit(viewModel, context)
                    }
                ) {
                    Text(Strings.done())
                }
            }
        }

    }
}

/**
 * Passes false to enroll along with a callback; the Activity is finished only when the view model
 * calls that callback.
 */
private fun confirmExit(model: EnrollDeviceViewModel, context: Context) {
    model.enroll(false) { finishActivity(context) }
}

/**
 * The as? cast yields null when the context is not an Activity, so then nothing is finished.
 */
private fun finishActivity(context: Context) {
    (context as? Activity)?.finish()
}

/**
 * Final screen showing the logo centred above msgParam, with a Close button that finishes the
 * hosting Activity.
 */
@Composable
fun EnrolledCompletedScreen(msgParam: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "Icon",
            modifier = Modifier
                .padding(start = 8.dp) // Optional padding for the logo
                .size(40.dp) // Optional size for the logo
        )
        Spacer(Modifier.height(16.dp))
        Text(text = msgParam, textAlign = TextAlign.Center)

        Spacer(Modifier.height(16.dp))
        AppButton(onClick = {
            closeActivity(context)
        }) { Text(Strings.close()) }
    }
}

/**
 * Same behaviour as finishActivity: a context that is not an Activity leaves the screen open.
 */
private fun closeActivity(context: Context) {
    (context as? Activity)?.finish()

}

/**
 * Shows a fixed "Settings" title and a Back button that calls onBack; it reads no view model
 * state.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "Settings")

        Spacer(Modifier.height(16.dp))
        AppButton(onClick = onBack) { Text(Strings.back()) }
    }
}
