/*
 * Supplies the items of the fixture dropdown. invoke draws one menu item for each entry in the
 * view model's fixtureList. Clicking an item stores that fixture in the model, clears the chosen
 * display and closes the menu through the shared open-state flag.
 */
package net.pelrevex.display4.compose.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.model.DISPLAY
import net.pelrevex.display4.io.model.FIXTURE

/** Items for the fixture selection ExposedDropdownMenu. */
internal class FixtureDropdownContent(
    private val model: EnrollDeviceViewModel,
    private val fixtureMenuOpen: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

    @Composable
    fun addFixtureItems(scope: ColumnScope, composer: Composer, changed: Int) {
        val iterator: Iterator<*> = model.fixtureList.iterator()

        while (iterator.hasNext()) {
            // Each element is cast to FIXTURE, so an element of any other type would throw
            // ClassCastException. An empty list draws no items.
            val fixture: FIXTURE = iterator.next() as FIXTURE
            DropdownMenuItem(
                text = { Text(fixture.NAME) },
                onClick = { selectFixture(model, fixture, fixtureMenuOpen) }
            )
        }
    }

    private fun selectFixture(
        model: EnrollDeviceViewModel,
        fixture: FIXTURE,
        fixtureMenuOpen: MutableState<Boolean>
    ) {
        model.setFixture(fixture)
        // The new fixture is set first and any previously chosen display is cleared afterwards, so
        // no display stays selected across a fixture change.
        model.setDisplayData(null as DISPLAY?)
        setFixtureMenuOpen(fixtureMenuOpen, false)
    }

    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        this.addFixtureItems(p1, p2, p3)
    }
}
