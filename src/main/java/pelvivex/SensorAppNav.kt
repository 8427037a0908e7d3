package pelvivex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import net.pelrevex.display4.compose.screen.DeviceDetail
import net.pelrevex.display4.compose.screen.EnrollOtherDevice
import net.pelrevex.display4.compose.screen.EnrolledCompletedScreen
import net.pelrevex.display4.compose.screen.SettingsScreen
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel

/**
 * The one NavController of the graph; the default only throws, so every read must sit under
 * SensorAppNav's provider.
 */
val LocalNavController = staticCompositionLocalOf<NavHostController> { throw IllegalStateException("No NavController provided") }

/**
 * Navigation graph of the enrol-another-device screens, started at enroll_graph with the QR data.
 * Route strings are also built elsewhere: "device_confirm/" + scid and "settings" here, and
 * "enrolled_completed/" + message in EnrollDeviceViewModel.
 */
@Composable
fun SensorAppNav(qrData: String) {
    val navController = rememberNavController()
    CompositionLocalProvider(LocalNavController provides navController) {
        NavHost(navController, startDestination = "enroll_graph") {
            composable("enroll_graph") { backStackEntry ->
                // Scoped to this entry, so device_confirm gets the same view model from it.
                val enrollDeviceViewModel: EnrollDeviceViewModel = viewModel(backStackEntry)
                EnrollOtherDevice(qrData, onContinueClick = { sCid ->
                    // updateScid runs first, so device_confirm finds the stored value.
                    enrollDeviceViewModel.updateScid(sCid)
                    navController.navigate("device_confirm/$sCid")
                }, onSettingsClick = { navController.navigate("settings") })
            }
            composable("device_confirm/{scid}", listOf(navArgument("scid") { type = NavType.StringType })) { backStackEntry ->
                val scid = backStackEntry.arguments?.getString("scid") ?: ""
                val parentEntry = remember(backStackEntry) { navController.getBackStackEntry("enroll_graph") }
                val enrollDeviceViewModel: EnrollDeviceViewModel = viewModel(parentEntry)
                // The view model's value wins over the path argument.
                DeviceDetail(enrollDeviceViewModel.scid ?: scid, enrollDeviceViewModel, onBack = { navController.popBackStack() })
            }
            composable("settings") {
                SettingsScreen(onBack = { navController.popBackStack() })
            }
            composable("enrolled_completed/{msg}", listOf(navArgument("msg") { type = NavType.StringType })) { backStackEntry ->
                EnrolledCompletedScreen(backStackEntry.arguments?.getString("msg") ?: "")
            }
        }
    }
}
