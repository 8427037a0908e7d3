/*
 * Drives the screen that enrolls another device from scanned QR text. The text is split on "|",
 * and its type and code fields are handed to EnrollDeviceViewModel. If the text has an
 * "address:port" field, a one-time TCP message is sent to that device. EnrollOtherDevice shows the
 * enrollment-code search, and once the model holds an enrolment response it adds
 * SpinnerWithFixtures, which walks the user through location, then fixture and display, or remote
 * position. All selections live in the shared view model, and navigation routes come from its
 * events flow.
 */
package net.pelrevex.display4.compose.screen

import android.os.Bundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.elrilia.networkbroadcast.AuxBroadcast
import com.elrilia.networkbroadcast.CommandTCP
import com.elrilia.networkbroadcast.MessageTCP
import com.elrilia.networkbroadcast.TypeTCP
import components.PrimaryButton
import pelvivex.LocalNavController
import net.pelrevex.display4.R
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.io.TypeDisplay
import timber.log.Timber

/**
 * onSettingsClick is accepted but the body never calls it. Every part of the screen reads and
 * writes the same model instance, so its loading, message and enrolResponse state drive what is
 * drawn.
 */
@Composable
fun EnrollOtherDevice(
    qrData: String,
    model: EnrollDeviceViewModel = viewModel(),
    onContinueClick: (String) -> Unit,
    onSettingsClick: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = LocalNavController.current
    val message = model.message
    val loading by model.loading.collectAsState()
    val enrolResponse by model.enrolResponse.collectAsState()
    // QR format: type|code|...|...|address:port
    val dataParse = qrData.split("|")
    val type = TypeDisplay.fromString(dataParse.getOrNull(0))
    val codeDisplay = dataParse.getOrNull(1)
    // This runs during composition, so it repeats on each recomposition with the same parsed
    // values; if TypeDisplay.fromString returns null, DISPLAY is used.
    model.selectDevice(type ?: TypeDisplay.DISPLAY, codeDisplay)

    // Keyed on Unit, so it starts once while the screen stays composed; flowWithLifecycle pauses
    // collection while the lifecycle is below STARTED, and each route the model emits is navigated
    // to.
    LaunchedEffect(Unit) {
        model.events
            .flowWithLifecycle(lifecycleOwner.lifecycle)
            .collect { route -> navController.navigate(route) }
    }

    val addressPortStr = dataParse.getOrNull(4)
    // Keyed on the address field, so the message is sent once per distinct address rather than on
    // every recomposition.
    LaunchedEffect(addressPortStr) {
        Timber.tag("Broadcast").d("try sent message to $addressPortStr")
        if (addressPortStr != null) {
            // Splitting "h:5000" gives ip "h" and port 5000; a port such as "h:abc" fails
            // toIntOrNull, and the send is skipped silently.
            val ipAddress = addressPortStr.split(":").getOrNull(0)
            val port = addressPortStr.split(":").getOrNull(1)?.toIntOrNull()
            if (ipAddress != null && port != null) {
                val bundle = Bundle().apply {
                    putString("kind", "enrolled_remote")
                }
                val auxBroadcast = AuxBroadcast("net.pelrevex.PUSH_RECEIVED", bundle)
                val messageTCP = MessageTCP.Builder(
                    false,
                    CommandTCP.INTERNAL_BROADCAST,
                    Gson().toJsonTree(auxBroadcast),
                    TypeTCP.IN,
                    null,
                ).build()
                // Tells the device at the QR address that it was enrolled remotely. The bundle travels
                // as Gson JSON of an AuxBroadcast with action "net.pelrevex.PUSH_RECEIVED" and kind
                // "enrolled_remote".
                TheApp.getInstance().sendMessageTo(messageTCP, ipAddress, port)
            }

        }
    }

    // The dialog shows whenever the model holds a message; both the OK button and an outside
    // dismiss call dismissMessage.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = { model.dismissMessage() },
            confirmButton = {
                Button(onClick = { model.dismissMessage() }) {
                    Text("OK")
                }
            },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text(text) },
            containerColor = MaterialTheme.colorScheme.surface,
            iconContentColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // A null code means the QR text had no second field, for example an empty string or one
    // without any "|", so only the invalid-code text is shown.
    if (codeDisplay != null) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)) {
            Text(
                text = stringResource(R.string.enroll_new_device_title, model.type.toString()),
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.enroll_new_device_body, codeDisplay.toString()),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(10.dp))
            // While loading, the spinner replaces the code prompt and search field, so no new
            // search can be started until loading ends.
            if (loading) {
                CircularProgressIndicator()
            } else {
                Text(
                    text = stringResource(R.string.fill_enrollment_code),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(5.dp))
                // The field is controlled by the model: the typed text goes through
                // updateEnrollmentCode, and the search icon or the keyboard's Done key triggers
                // fetchPlanogram.
                SearchBar(
                    value = model.enrollmentCode,
                    onValueChange = { model.updateEnrollmentCode(it) },
                    onSearch = { model.fetchPlanogram() }
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The selection section appears only after a fetch has stored a response; the same
            // model is passed on so that both composables share one selection state.
            if (enrolResponse != null) {
                SpinnerWithFixtures(
                    model = model,
                    qrData = qrData,
                    onContinueClick = onContinueClick,
                )
            }
        }
    } else {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)) {
            Text(text = stringResource(R.string.no_valid_code))
        }
    }
}

/**
 * A stateless single-line field: the caller owns the text, and onSearch fires from both the
 * trailing icon and the IME Done action. KeyboardType.Number only chooses the keyboard shown; it
 * does not filter pasted text.
 */
@Composable
fun SearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Enrollment code") },
        trailingIcon = {
            IconButton(onClick = onSearch) {
                Icon(Icons.Default.Search, contentDescription = null)
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { onSearch() }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * Builds the selection steps from the enrolment response. A location is picked first. For DISPLAY,
 * a fixture from that location is picked next, then a display position. For REMOTE_DS, a remote
 * position is picked straight from the location. The continue section appears once a final choice
 * is made, and every choice is stored in the model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpinnerWithFixtures(
    model: EnrollDeviceViewModel = viewModel(),
    qrData: String,
    onContinueClick: (String) -> Unit
) {
    // These flags are remembered only while this composable stays composed; if enrolResponse turns
    // null and it leaves the screen, they reset to false.
    var expandedLocation by remember { mutableStateOf(false) }
    var expandedFixture by remember { mutableStateOf(false) }
    var showContinue by remember { mutableStateOf(false) }
    // Collected here as well, so the location menu recomposes when a new response arrives.
    val enrolResponse by model.enrolResponse.collectAsState()

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ExposedDropdownMenuBox(
            expanded = expandedLocation,
            onExpandedChange = { expandedLocation = !expandedLocation }
        ) {
            val location = model.location
            // With no location chosen, the field shows " ()"; a location with code "A1" and key
            // "K" shows "A1 (K)".
            val code = location?.code ?: ""
            val key = location?.key ?: ""
            TextField(
                value = "$code ($key)",
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Location") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedLocation) }
            )
            ExposedDropdownMenu(
                expanded = expandedLocation,
                onDismissRequest = { expandedLocation = false }
            ) {
                // A null response or a null LOCATION list gives an empty menu rather than an
                // error.
                enrolResponse?.location.orEmpty().forEach { item ->
                    DropdownMenuItem(
                        text = { Text("${item.code ?: ""} (${item.key ?: ""})") },
                        onClick = {
                            model.setLocation(item)
                            expandedLocation = false
                        }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        when (model.type) {
            TypeDisplay.DISPLAY -> {
                // The fixture menu is hidden until a location is chosen, because its items come
                // from that location.
                if (model.location != null) {
                    ExposedDropdownMenuBox(
                        expanded = expandedFixture,
                        onExpandedChange = { expandedFixture = !expandedFixture }
                    ) {
                        val fixture = model.fixture
                        val name = fixture?.name ?: ""
                        val code = fixture?.code ?: ""
                        TextField(
                            value = "$name ($code)",
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Fixture") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedFixture) }
                        )
                        ExposedDropdownMenu(
                            expanded = expandedFixture,
                            onDismissRequest = { expandedFixture = false }
                        ) {
                            // Items come from the selected location's own fixture list, not from
                            // the response, so changing location changes the choices.
                            model.location?.fixture.orEmpty().forEach { item ->
                                DropdownMenuItem(
                                    text = { Text("${item.name ?: ""} (${item.code ?: ""})") },
                                    onClick = {
                                        model.setFixture(item)
                                        expandedFixture = false
                                    }
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                val displayList = model.displayList
                // The position list needs a chosen fixture and a non-empty displayList from the
                // model; if either is missing, only the spacer is drawn.
                if (model.fixture != null && displayList.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.select_position),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // weight(1f) lets the list take the height left in this Column after its other
                    // children, so a long list scrolls instead of pushing the rest off screen.
                    LazyColumn(modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()) {
                        // Tapping a row only records the choice in the model; the chosen name
                        // shows below in bold.
                        items(displayList) { item ->
                            DropdownMenuItem(
                                text = { Text(item.name.toString()) },
                                onClick = { model.setDisplayData(item) }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                model.displayData?.let { display ->
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.selected_display, display.name.toString()),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Remote positions skip the fixture step and appear as soon as a location is chosen
            // and the model's remoteDsList is non-empty.
            TypeDisplay.REMOTE_DS -> {
                val remoteList = model.remoteDsList
                if (model.location != null && remoteList.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.select_position),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    LazyColumn(modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()) {
                        items(remoteList) { item ->
                            DropdownMenuItem(
                                text = { Text(item.name.toString()) },
                                onClick = { model.setRemoteDs(item) }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Shows the chosen remote position, if any, under a divider.
                model.remoteDs?.let { remote ->
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.selected_position, remote.name.toString()),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            else -> {
                // Any other display type gets a no-data message, and the continue section can
                // never appear for it.
                Text(
                    text = stringResource(R.string.no_data),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Once a display or remote position is chosen, the continue section stays visible
        if (model.type == TypeDisplay.DISPLAY && model.displayData != null) {
            showContinue = true
        } else if (model.type == TypeDisplay.REMOTE_DS && model.remoteDs != null) {
            showContinue = true
        }
        if (showContinue) {
            Spacer(modifier = Modifier.height(16.dp))
            // A null tag is shown as an empty field; edits go through updateTag.
            TextField(
                value = model.tag ?: "",
                onValueChange = { model.updateTag(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description") },
                singleLine = true
            )
            // Only the raw QR text is passed on; the chosen location, fixture, position and tag
            // stay in the model for the caller to read.
            PrimaryButton(onClick = { onContinueClick(qrData) }) {
                Text("Continue")
            }
        }
    }
}
