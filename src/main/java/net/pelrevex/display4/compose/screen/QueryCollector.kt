package net.pelrevex.display4.compose.screen

import androidx.navigation.NavController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that navigates to every route string it receives.
 *
 * @param navController The [NavController] used for navigation.
 */
internal class QueryCollector (private val navController: NavController) :
    FlowCollector<String> {
    /**
     * Called when a new route is emitted.
     *
     * @param query The route to navigate to.
     */
    override suspend fun emit(query: String) {
        handleQuery(query)
    }

    /**
     * Navigates to the given route.
     *
     * @param query The route to navigate to.
     */
    suspend fun handleQuery(query: String) {
        // Each string is used verbatim as a route. NavController throws IllegalArgumentException
        // when no destination matches it.
        navController.navigate(query)
    }
}
