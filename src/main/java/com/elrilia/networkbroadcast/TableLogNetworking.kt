package com.elrilia.networkbroadcast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import storage.LogTransactions as TransactionEntry

/**
 * A composable that displays the transaction history as a table in a lazy column.
 * Each row represents a single transaction, displaying column values such as ID, source,
 * type, command and timestamp. It also supports viewing detailed message contents in a dialog.
 *
 * @param model The ViewModel containing the list of transaction entries.
 */
@Composable
fun TableLogNetworking(model: TransactionsViewModel) {

    // Collect the list of transactions from the ViewModel.
    val transactions by model.transactions.collectAsState()

    // Manage the horizontal scroll state for the table layout.
    val state = rememberScrollState()

    // Manage the state of the dialog for viewing message details.
    var selected by remember { mutableStateOf<TransactionEntry?>(null) }

    // Main row layout for the transaction table.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(state) // Lets the wide table scroll sideways.
    ) {
        // Lazy column to display the list of transactions.
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight() // Fills the available height for the table.
        ) {
            // Header row for the transaction table.
            item {
                // Header cell widths must match the data cell widths below, or the columns drift
                // out of line. Together they take 650dp (50+150+40+150+180+80), wider than many
                // screens, which is why the outer Row scrolls horizontally.
                Row(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                ) {
                    Text("ID", modifier = Modifier.width(50.dp))
                    Text("Source", modifier = Modifier.width(150.dp))
                    Text("Type", modifier = Modifier.width(40.dp))
                    Text("Command", modifier = Modifier.width(150.dp))
                    Text("Time", modifier = Modifier.width(180.dp))
                    Text("Action", modifier = Modifier.width(80.dp))
                }
            }

            // Retrieve the list of transactions from the provided state.
            val items = transactions

            // Add a row for each transaction.
            items(items) { entry ->

                // Parse the payload of each entry into a MessageTCP object.
                val parsedPayload =
                    Gson().fromJson(entry.msg, MessageTCP::class.java)

                // Row displaying the details of a single transaction.
                Row(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                ) {
                    // Each data cell repeats its header's width, so a width changed here must also
                    // change in the header. The payload above is decoded again each time this item
                    // composes, for example when it scrolls back into view.
                    Text(
                        entry.id.toString(),
                        modifier = Modifier.width(50.dp)
                    ) // Transaction ID
                    Text(
                        entry.ip,
                        modifier = Modifier.width(150.dp)
                    ) // Transaction source
                    Text(
                        parsedPayload.type.toString(),
                        modifier = Modifier.width(40.dp)
                    ) // Transaction type
                    Text(
                        parsedPayload.command.toString(),
                        modifier = Modifier.width(150.dp)
                    ) // Command
                    // Shown in the device's default time zone and locale, as set by
                    // formatTimestamp.
                    Text(
                        formatTimestamp(entry.createdAt),
                        modifier = Modifier.width(180.dp)
                    ) // Formatted timestamp

                    // "View" button to show transaction details.
                    Text(
                        "View",
                        modifier = Modifier
                            .width(80.dp)
                            .clickable {
                                // Set the selected transaction for viewing details in a dialog.
                                selected = entry
                            },
                        color = Color.Blue,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The divider is inside the per-entry block, so it follows every data row but not
                // the header.
                Divider() // Separator between rows.
            }
        }
    }

    // Show the dialog if a transaction entry is selected.
    selected?.let { entry ->

        // Parse the selected entry's payload into a MessageTCP object.
        val parsedPayload = Gson().fromJson(entry.msg, MessageTCP::class.java)

        // The dialog sits outside the scrolling Row, so the table's scroll does not move it. It
        // decodes the selected entry's payload again instead of reusing the row's result. Both the
        // dismiss request and the Close button set selected to null, which removes the dialog on
        // the next recomposition.
        AlertDialog(
            onDismissRequest = {
                // Dismiss the dialog by clearing the selected entry.
                selected = null
            },
            confirmButton = {
                Button(
                    onClick = { selected = null } // Close button sets the selected entry to null.
                ) { Text("Close") }
            },
            title = { Text("Transaction Details") },
            text = {
                Column {
                    // String templates render a null message or classObject as the text "null"
                    // instead of failing.
                    Text("Message: ${parsedPayload.message}") // Display the message in the payload.
                    Text("Details: ${parsedPayload.classObject}") // Display additional details.
                }
            }
        )
    }
}

/**
 * Formats a timestamp from milliseconds to a human-readable string.
 *
 * @param timestamp The timestamp in milliseconds since epoch.
 * @return A formatted timestamp string in "dd/MM/yy HH:mm:ss:SSS" format.
 */
fun formatTimestamp(timestamp: Long): String {
    val date = java.util.Date(timestamp)
    // A new formatter is built on every call because SimpleDateFormat holds mutable state and is
    // not safe to share across threads.
    val formatter = java.text.SimpleDateFormat(
        "dd/MM/yy HH:mm:ss:SSS",
        java.util.Locale.getDefault()
    )
    // SSS pads milliseconds to three digits after a colon, so 5 ms prints as "005".
    return formatter.format(date)
}
