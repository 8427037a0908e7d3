/*
 * Renders the card body for one DISPLAY inside a ColumnScope, and works as a three-argument
 * function so it can be passed to any slot that takes a composable ColumnScope lambda. invoke
 * forwards the scope, Composer and change flags to a stored composable lambda, and that lambda
 * calls drawDisplayCard. The card has a title row and, only when MAC differs from the compared
 * literal, a second detail row.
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
import net.pelrevex.display4.io.model.DISPLAY

/** Card body for a display. */
internal class DisplayCardContent(private val display: DISPLAY) : Function3<ColumnScope, Composer, Int, Unit> {

    @Composable
    fun drawDisplayCard(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The title uses MODELNAME unless it is null or blank. In that case it joins
                // MANUFACTURER and MODEL with a comma, so MANUFACTURER "M" and MODEL "X1" show "M,
                // X1".
                val name = display.MODELNAME
                val minimizedName = if (name == null || name.isBlank()) display.MANUFACTURER + ", " + display.MODEL
                else display.MODELNAME

                // This weight of 2 against the sibling row's weight of 1 gives the name two thirds
                // of the row width.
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
                    // A null CODE shows as empty text, aligned to the right against the icon.
                    Text(
                        text = display.CODE ?: "",
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Image(
                        painterResource(if (display.MAC.equals("000000000000")) R.drawable.icon_smartphone else R.drawable.icon_smartphone),
                        "Arrow",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(20.dp) // Set a consistent size for the arrow icon
                    )
                }
            }
            // The detail line, MODEL followed by SCID and the MAC, is drawn only when MAC does not
            // equal this literal.
            if (!display.MAC.equals("000000000000")) {
                Row {
                    Text(
                        text = display.MODEL + ", SCID:" + display.MAC,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        // The stored lambda is cast to a plain Function3 so the Composer and change flags pass
        // straight through, instead of calling it with only a receiver.
        @Suppress("UNCHECKED_CAST")
        (cardContent as Function3<ColumnScope, Composer, Int, Unit>).invoke(p1, p2, p3)
    }

    /**
     * Built once per instance, this lambda binds its receiver ColumnScope to drawDisplayCard.
     */
    private val cardContent: @Composable ColumnScope.() -> Unit = { drawDisplayCard(this) }
}
