package net.pelrevex.display4.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.chat.ChatViewModel

/**
 * Hosts the WebSocket log screen, opened from the web-socket row of MainActivity.
 */
class WebSocketActivity : ComponentActivity() {

    private val viewModel: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WebSocketScreen(viewModel, onBack = { finish() })
        }
    }
}
