/*
 * Builds one shared Supabase client with authentication and Postgrest database access installed.
 * It also exposes the deep link that authentication redirects back to.
 */
package it.selbevan.turnioperai.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

/**
 * Punto unico di accesso al backend Supabase.
 */
object SupabaseBackend {

    // The system properties turnioperai.backend and turnioperai.project point both hosts at a
    // stand-in; the given hosts stay the defaults.
    private val SUPABASE_URL = System.getProperty("turnioperai.backend", "https://backend.example")
    val PROJECT_URL: String = System.getProperty("turnioperai.project", "https://project.example")
    private const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    /** Deep link di ritorno dall'autenticazione (schema e host configurati in Auth) */
    const val REDIRECT_URL = "turnioperai://auth-callback"

    /**
     * The client is created on first access and reused afterwards. Kotlin's default lazy is
     * synchronized, so concurrent first reads still get one instance.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
            // Scheme and host must stay in step with REDIRECT_URL.
            install(Auth) {
                scheme = "turnioperai"
                host = "auth-callback"
            }
            install(Postgrest)
        }
    }
}
