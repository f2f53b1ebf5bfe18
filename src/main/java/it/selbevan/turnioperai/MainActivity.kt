/*
 * The app's only activity: shows TurniOperaiApp and hands the sign-in redirect
 * (turnioperai://auth-callback) to the Supabase client, then bumps the trigger so the root reads
 * the new session.
 */
package it.selbevan.turnioperai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.lifecycleScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.status.SessionStatus
import it.selbevan.turnioperai.data.SupabaseBackend
import it.selbevan.turnioperai.ui.TurniOperaiApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val trigger = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SupabaseBackend.client.handleDeeplinks(intent)
        setContent { TurniOperaiApp(trigger.intValue) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        SupabaseBackend.client.handleDeeplinks(intent, onSessionSuccess = {
            // The callback runs before the client stores the session, so the bump waits for it.
            lifecycleScope.launch {
                SupabaseBackend.client.auth.sessionStatus.first { it is SessionStatus.Authenticated }
                trigger.intValue++
            }
        })
    }
}
