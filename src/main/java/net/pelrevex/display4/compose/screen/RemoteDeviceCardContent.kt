/*
 * Renders the card body for one REMOTEDS wherever a composable ColumnScope content function is
 * expected, and invoke draws the card directly. The title row shows the name, CODE and a cast icon
 * that changes with MAC. A second row with MODEL and MAC appears only when MAC differs from the
 * compared literal, so the icon and that row switch together.
 */
package net.pelrevex.display4.compose.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.pelrevex.display4.R
import net.pelrevex.display4.io.model.REMOTEDS

/** Card body for a remote device (REMOTEDS). */
internal class RemoteDeviceCardContent(private val remoteDs: REMOTEDS) :
    Function3<ColumnScope, Composer, Int, Unit> {

    @Composable
    fun drawRemoteDeviceCard(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                val name = remoteDs.NAME
                // NAME is used unless it is null or blank. Otherwise MANUFACTURER and MODEL are
                // joined, so "M" and "X1" give "M, X1".
                val minimizedName = if (name == null || name.isBlank()) remoteDs.MANUFACTURER + ", " + remoteDs.MODEL
                else remoteDs.NAME
                // Weight 2 against the sibling row's weight 1 gives the name two thirds of the
                // width.
                Text(
                    text = minimizedName,
                    modifier = Modifier.weight(2f),
                    style = MaterialTheme.typography.titleMedium
                )

                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = remoteDs.CODE ?: "",
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Image(
                        painterResource(if (remoteDs.MAC.equals("000000000000")) R.drawable.icon_cast_empty else R.drawable.icon_cast_connected),
                        "Arrow",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(20.dp) // Set a consistent size for the arrow icon
                    )
                }
            }
            if (!remoteDs.MAC.equals("000000000000")) {
                Row {
                    // The detail text joins MODEL, then "SCID:" and the MAC, so MODEL "X1" gives
                    // "X1, SCID:" followed by the MAC.
                    Text(
                        text = remoteDs.MODEL + ", SCID:" + remoteDs.MAC,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        this.drawRemoteDeviceCard(p1)
    }
}
