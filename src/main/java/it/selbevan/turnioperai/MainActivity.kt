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
import io.github.jan.supabase.auth.handleDeeplinks
import it.selbevan.turnioperai.data.SupabaseBackend
import it.selbevan.turnioperai.ui.TurniOperaiApp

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
        SupabaseBackend.client.handleDeeplinks(intent) { trigger.intValue++ }
    }
}
