/*
 * Shows a live log of chat socket traffic with connection controls. The screen reads two flows
 * from the shared ChatViewModel, the message list and the client state, and recomposes whenever
 * either changes. Buttons call back into the view model to clear the log, disconnect or check the
 * connection, and new entries flow back in through the message list. Each entry is drawn by
 * MessageBubble, which picks color, symbol, alignment and font from the entry's direction.
 */
package net.pelrevex.display4.activities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.chat.ChatMessage
import app.chat.ChatViewModel

import com.elrilia.networkbroadcast.websocket.NetworkSocketClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.pelrevex.display4.R
import net.pelrevex.display4.compose.viewModel.Direction

private val connectedColor = Color(0xFF2E7D32)

private val disconnectedColor = Color(0xFFC62828)

/**
 * Built once with the device locale when the file is first loaded, so a later locale change is not
 * picked up; it formats message.time as epoch milliseconds.
 */
private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

@Composable
fun WebSocketScreen(vm: ChatViewModel, onBack: () -> Unit) {

    // Both flows are collected as Compose state, so each emission triggers recomposition of the
    // parts that read them.
    val messages by vm.messages.collectAsState()
    val connectionState by vm.state.collectAsState()
    // Only the exact CONNECTED value counts as connected; every other state shows red and offers
    // Connect instead of Disconnect.
    val connected = connectionState == NetworkSocketClient.State.CONNECTED

    val logState = rememberLazyListState()

    // Keep the newest log entry in view
    LaunchedEffect(messages.size) {
        // The effect reruns whenever the count changes, including after a clear; the guard skips
        // that empty case, where lastIndex is -1. With 5 entries it scrolls to index 4.
        if (messages.isNotEmpty()) {
            logState.scrollToItem(messages.lastIndex)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(MaterialTheme.colorScheme.primaryContainer),
            verticalAlignment = Alignment.CenterVertically
        ) {

            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }

            Text(
                text = stringResource(R.string.websocket_screen_title),
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
        ) {

            // An empty endpoint is shown as "-"; whitespace-only text is not replaced because
            // ifEmpty checks length only.
            Text(
                text = "· ${vm.endpoint.ifEmpty { "-" }}",
                color = Color.Gray,
                fontSize = 12.sp
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (connected) connectedColor else disconnectedColor)
                )

                // The raw enum name is shown, so renaming a state value changes the visible text.
                Text(
                    text = connectionState.name,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    color = if (connected) connectedColor else disconnectedColor
                )

                OutlinedButton(onClick = { vm.clearMessages() }) {
                    Text("Clear")
                }

                // The action button switches with the connected flag, so only one of Disconnect or
                // Connect is ever on screen.
                if (connected) {
                    FilledTonalButton(onClick = { vm.disconnect() }) {
                        Text("Disconnect")
                    }
                } else {
                    Button(onClick = { vm.checkConnection() }) {
                        Text("Connect")
                    }
                }
            }

            // weight(1f) gives the log all height left below the header rows, so the list scrolls
            // inside it rather than pushing the controls off screen.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {

                if (messages.isEmpty()) {

                    Text(
                        text = stringResource(R.string.websocket_empty_log),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Gray
                    )
                } else {

                    // The list shares logState with the auto-scroll effect above; a separate state
                    // would leave the effect scrolling nothing.
                    LazyColumn(
                        state = logState,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Keying by id keeps item identity stable as entries are appended;
                        // LazyColumn rejects duplicate keys, so ids must be unique within the
                        // list.
                        items(messages, key = { it.id }) {
                            MessageBubble(it)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageBubble(message: ChatMessage) {

    val isSent = message.direction == Direction.SENT
    val isSystem = message.direction == Direction.SYSTEM
    val isCommand = message.direction == Direction.COMMAND

    // This when and the one below have no else branch, so a new Direction value must be handled in
    // both before the file compiles.
    val bubbleColor = when (message.direction) {

        Direction.SENT -> Color(0xFFDCEBFA)

        Direction.RECEIVED -> Color(0xFFE8F5E9)

        Direction.COMMAND -> Color(0xFFFFE0B2)

        Direction.SYSTEM -> Color(0xFFEEEEEE)
    }

    val symbol = when (message.direction) {

        Direction.SENT -> "→"

        Direction.RECEIVED -> "←"

        Direction.COMMAND -> "⚡"

        Direction.SYSTEM -> "•"
    }

    // A null command leaves an empty mode, giving a double space, e.g. "⚡ COMMAND  · event ·
    // 14:03:07".
    val header = if (isCommand) {

        val mode = message.command ?: ""

        "$symbol COMMAND $mode · ${message.event} · ${timeFormat.format(Date(message.time))}"

    } else {

        "$symbol ${message.event} · ${timeFormat.format(Date(message.time))}"
    }

    // Sent entries sit at the end edge and all others at the start edge, which mirrors in
    // right-to-left layouts.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isSent) Alignment.CenterEnd else Alignment.CenterStart
    ) {

        // Modifier order matters: clip before background rounds the fill, and padding after
        // background keeps the inset inside the colored area; the width cap stops bubbles spanning
        // wide screens.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(bubbleColor)
                .padding(8.dp)
        ) {

            Text(
                text = header,
                color = when {

                    // Command headers get a stronger color than system ones because isCommand is
                    // tested first.
                    isCommand -> Color(0xFFE65100)

                    isSystem -> Color.Gray

                    else -> Color.DarkGray
                },
                fontSize = 11.sp
            )

            Text(
                text = message.text,
                color = Color.Black,
                fontFamily = if (isSystem) {

                    // System text is set in monospace, while every other direction uses the
                    // default font.
                    FontFamily.Monospace

                } else {

                    FontFamily.Default
                },
                fontSize = 14.sp
            )
        }
    }
}
