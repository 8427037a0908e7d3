package net.pelrevex.display4.activities

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.networkbroadcast.ui.TransactionsViewModelFactory
import com.elrilia.networkbroadcast.TableLogNetworking
import com.elrilia.networkbroadcast.TransactionsViewModel
import com.elrilia.networkbroadcast.room.NetworkingDatabase

/**
 * Shows recent networking transactions from the Room database.
 */
@Composable
fun TransactionsScreen() {
    val context = LocalContext.current // We need context to initialize the Room DB

    // Get the networking database singleton
    val db = NetworkingDatabase.getInstance(context)
    val logTransactionDao = db.logTransactionDao()

    // Get an instance of the ViewModel using the factory
    val viewModel: TransactionsViewModel = viewModel(
        factory = TransactionsViewModelFactory(logTransactionDao)
    )

    // Use LaunchedEffect to trigger data loading when the Composable enters the composition
    LaunchedEffect(Unit) {
        viewModel.loadRecentTransactions()
    }

    // Pass the ViewModel to the table composable to display data
    TableLogNetworking(model = viewModel)
}

class HomeNetworkingActivity : ComponentActivity() {
    /**
     * Callers must be on API 26 or higher.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TransactionsScreen()
        }
    }
}
