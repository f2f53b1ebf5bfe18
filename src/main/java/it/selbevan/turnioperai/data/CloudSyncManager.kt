/*
 * Keeps the phone's shift data, held by AppStore as AppState, in step with one row per user in
 * Supabase, and exposes Compose-observable sign-in, busy and status fields for the UI. Sign-in
 * goes through Supabase auth. After that, initialize, sync, pushLocal and resolveCloud compare the
 * local backup payload with the cloud row and its revision. When the cloud holds a different
 * payload at a revision other than the one last recorded as synced, that payload is parked in
 * pendingCloudPayload until resolveCloud picks a side. Otherwise uploadSafe posts the local
 * payload to the toi_sync RPC with the expected revision, and syncLock makes these steps and
 * sign-out run one at a time.
 */
package it.selbevan.turnioperai.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import it.selbevan.turnioperai.model.AppState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONObject

class CloudSyncManager(private val store: AppStore) {
    private val supabase = SupabaseBackend.client

    var isSignedIn by mutableStateOf(false)
        private set
    var accountEmail by mutableStateOf<String?>(null)
        private set
    var statusMessage by mutableStateOf("Accedi con Google per proteggere i tuoi dati")
        private set
    var isBusy by mutableStateOf(false)
        private set

    /**
     * A non-null value means an unresolved conflict: pushLocal refuses to upload while it is set,
     * and resolveCloud does nothing until it is set.
     */
    var pendingCloudPayload by mutableStateOf<String?>(null)
        private set
    /**
     * Cloud revision paired with pendingCloudPayload. Choosing the cloud copy records it as
     * synced, and keeping the local copy sends it as the expected revision.
     */
    private var pendingRevision = 0L

    // Serializes sign-out, sync, conflict resolution and uploads.
    private val syncLock = Mutex()

    /**
     * Makes a raw HTTP call on the IO dispatcher with the current session's bearer token: a POST
     * with a JSON body when body is given, otherwise a GET. It throws when there is no session,
     * when the session user is not expectedUserId (the account changed after the caller read it),
     * or on a non-2xx status, taking the message from the response's "error" field.
     */
    private suspend fun request(
        path: String,
        body: JSONObject? = null,
        expectedUserId: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val session = supabase.auth.currentSessionOrNull()
            ?: throw IllegalStateException("Accedi prima al tuo account")
        if (expectedUserId != null && session.user?.id != expectedUserId)
            throw IllegalArgumentException("Account modificato. Riprova.")
        val token = session.accessToken
        val url = URL("${SupabaseBackend.PROJECT_URL}$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 15_000
                readTimeout = 25_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.bufferedWriter().use { it.write(body.toString()) }
                }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            // Either stream can be null, and an empty response falls back to "{}", so a missing
            // body parses as an empty object instead of failing.
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(text)
            if (!ok) throw IllegalStateException(json.optString("error", "Servizio non disponibile. Riprova tra poco."))
            json
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            connection.disconnect()
        }
    }


    /**
     * Runs outside syncLock, and any failure, including having no recovery copy, only ends up in
     * statusMessage.
     */
    suspend fun restoreRecovery(onRestored: (AppState) -> Unit) {
        runCatching {
            val payload = store.recoveryPayload()
                ?: throw IllegalStateException("Nessuna copia di sicurezza disponibile")
            onRestored(store.restoreBackup(payload))
            statusMessage = "Copia di sicurezza recuperata sul telefono. Sincronizza quando sei pronto."
        }.onFailure {
            statusMessage = it.message ?: "Recupero non riuscito"
        }
    }

    suspend fun initialize(
        currentState: () -> AppState,
        onStateFromCloud: (AppState) -> Unit
    ) {
        // An initialization failure is swallowed so startup still continues with whatever session
        // state exists.
        runCatching { supabase.auth.awaitInitialization() }
        refreshIdentity()
        // With no session, the local store switches to guest data and no cloud call is made.
        if (!isSignedIn) {
            onStateFromCloud(store.activateGuest())
            return
        }
        sync(currentState(), onStateFromCloud)
    }

    suspend fun signInWithGoogle() {
        isBusy = true
        statusMessage = "Apertura accesso Google…"
        runCatching {
            // Only launches the browser flow; the session arrives later through the redirect URL,
            // so success here does not yet mean signed in. Only failure clears isBusy.
            supabase.auth.signInWith(Google, redirectUrl = SupabaseBackend.REDIRECT_URL)
        }.onFailure {
            isBusy = false
            statusMessage = "Accesso Google non riuscito: ${it.message ?: "errore sconosciuto"}"
        }
    }

    suspend fun signInWithEmail(
        email: String,
        password: String
    ): Boolean {
        val cleanEmail = email.trim().lowercase()

        if (!cleanEmail.contains("@") || password.length < 6) {
            statusMessage = "Inserisci un'email valida e una password di almeno 6 caratteri"
            return false
        }

        isBusy = true
        statusMessage = "Accesso in corso…"

        return runCatching {
            supabase.auth.signInWith(Email) {
                this.email = cleanEmail
                this.password = password
            }

            refreshIdentity()
            statusMessage = "Accesso effettuato"
            true
        }.getOrElse { error ->
            statusMessage = "Accesso non riuscito: ${
                error.message ?: "controlla email e password"
            }"
            false
        }.also {
            isBusy = false
        }
    }

    suspend fun signUpWithEmail(
        email: String,
        password: String
    ): Boolean {
        val cleanEmail = email.trim().lowercase()

        if (!cleanEmail.contains("@") || password.length < 6) {
            statusMessage =
                "Inserisci un'email valida e una password di almeno 6 caratteri"
            return false
        }

        isBusy = true
        statusMessage = "Creazione account…"

        return runCatching {
            supabase.auth.signUpWith(Email) {
                this.email = cleanEmail
                this.password = password
            }

            refreshIdentity()

            // isSignedIn, read after refreshIdentity, tells whether sign-up produced a session.
            // When it did not, the address must be confirmed by email before signing in.
            statusMessage = if (isSignedIn) {
                "Account creato e accesso effettuato"
            } else {
                "Account creato. Controlla la tua email per confermare l'indirizzo."
            }

            true
        }.getOrElse { error ->
            statusMessage =
                "Creazione account non riuscita: ${error.message ?: "errore sconosciuto"}"
            false
        }.also {
            isBusy = false
        }
    }
    suspend fun signOut(onStateChanged: (AppState) -> Unit) {
        // Held so sign-out cannot interleave with a running sync or upload. On failure, the
        // account state and any pending conflict are left as they were.
        syncLock.withLock {
            isBusy = true
            val result = runCatching {
                supabase.auth.signOut()
            }
            result.onSuccess {
                onStateChanged(store.activateGuest())
                isSignedIn = false
                pendingCloudPayload = null
                accountEmail = null
                statusMessage = "Disconnesso. I tuoi turni sono conservati e saranno visibili rientrando nello stesso account."
            }
            result.onFailure { statusMessage = "Disconnessione non riuscita: ${it.message ?: "errore sconosciuto"}" }
            isBusy = false
        }
    }

    /** Syncs when signed in; returns the state that the cloud handed back, or null when none came. */
    suspend fun syncIfConfigured(localState: AppState): AppState? {
        if (!isSignedIn) return null
        var fromCloud: AppState? = null
        sync(localState) { fromCloud = it }
        return fromCloud
    }

    suspend fun sync(
        localState: AppState,
        onStateFromCloud: (AppState) -> Unit
    ) {
        syncLock.withLock {
            refreshIdentity()
            // Returning from inside withLock still releases the mutex.
            val user = supabase.auth.currentSessionOrNull()?.user ?: return
            var local = localState
            // When the local data belongs to another owner, the store switches to this user's data
            // and reports it before comparing, so the comparison never mixes accounts.
            if (store.ownerId() != user.id) {
                local = store.activateAccount(user.id)
                onStateFromCloud(local)
            }
            isBusy = true
            runCatching {
                val row = supabase.postgrest["turni_operai_state"]
                    .select { filter { eq("user_id", user.id) } }
                    .decodeList<JsonObject>()
                    .firstOrNull()

                val cloudPayload = row?.get("backup_payload")?.jsonPrimitive?.contentOrNull
                val cloudRevision = row?.get("revision")?.jsonPrimitive?.longOrNull ?: 0L
                val localPayload = store.exportBackup(local)

                // Cases, for a stored synced revision of 5. Cloud payload differs at revision 7:
                // conflict, nothing uploaded. Cloud payload differs at revision 5: the cloud has
                // not changed since the last sync, so local wins and is uploaded expecting 5.
                // Payloads equal: only recorded as synced. No row at all: upload expecting 0.
                when {
                    !cloudPayload.isNullOrBlank() && cloudPayload != localPayload &&
                        cloudRevision != store.syncRevision(user.id) -> {
                        pendingCloudPayload = cloudPayload
                        pendingRevision = cloudRevision
                        statusMessage = "Sono presenti dati diversi nel cloud. Apri Impostazioni per scegliere quale copia usare."
                    }

                    cloudPayload == localPayload -> {
                        store.markSynced(user.id, cloudRevision, localPayload)
                        pendingCloudPayload = null
                        statusMessage = "Sincronizzato"
                    }

                    else -> uploadSafe(user.id, local, if (row == null) 0L else store.syncRevision(user.id))
                }
            }.onFailure { statusMessage = "Sincronizzazione non riuscita. I dati sul telefono sono conservati." }
            isBusy = false
        }
    }

    suspend fun resolveCloud(
        useCloud: Boolean,
        currentState: AppState,
        onRestored: (AppState) -> Unit
    ) {
        // Acts only while the signed-in user owns the local data and a parked cloud payload
        // exists; otherwise it returns silently.
        syncLock.withLock {
            val user = supabase.auth.currentSessionOrNull()?.user ?: return
            if (store.ownerId() != user.id) return
            val cloudPayload = pendingCloudPayload ?: return
            runCatching {
                if (useCloud) {
                    val restored = store.restoreBackup(cloudPayload)
                    store.markSynced(user.id, pendingRevision, cloudPayload)
                    pendingCloudPayload = null
                    onRestored(restored)
                    statusMessage = "Copia cloud recuperata. La copia precedente è disponibile in Recupera copia di sicurezza."
                } else {
                    // Both copies are saved as recovery before the upload, so neither side is lost
                    // if the upload fails or is rejected.
                    store.preserveRecovery(currentState)
                    store.preserveCloudRecovery(cloudPayload)
                    // Expects the parked revision, so the server accepts the overwrite only if the
                    // cloud has not moved again. If it has, uploadSafe parks the newer cloud copy
                    // as a fresh conflict.
                    uploadSafe(user.id, currentState, pendingRevision)
                }
            }.onFailure { statusMessage = it.message ?: "Operazione non riuscita. Entrambe le copie sono conservate." }
        }
    }

    suspend fun pushLocal(localState: AppState) {
        syncLock.withLock {
            refreshIdentity()
            val user = supabase.auth.currentSessionOrNull()?.user ?: return
            // Never uploads over an unresolved cloud copy, and never for data owned by another
            // account.
            if (store.ownerId() != user.id || pendingCloudPayload != null) return
            runCatching { uploadSafe(user.id, localState) }
                .onFailure { statusMessage = "Modifica salvata sul telefono; cloud non aggiornato" }
        }
    }

    private suspend fun uploadSafe(
        userId: String,
        state: AppState,
        expected: Long = store.syncRevision(userId)
    ) {
        val payload = store.exportBackup(state)
        val response = request(
            path = "/rest/v1/rpc/toi_sync",
            body = JSONObject()
                .put("p_payload", payload)
                .put("p_revision", expected)
                .put("p_modified", store.lastModifiedMs()),
            expectedUserId = userId
        )
        // A conflict response carries the cloud's current payload and revision. A blank payload
        // becomes null, which leaves no pending conflict to resolve.
        if (response.optBoolean("conflict")) {
            pendingCloudPayload = response.optString("backup_payload").takeIf { it.isNotBlank() }
            // getLong throws when "revision" is missing; each caller's runCatching turns that into
            // a status message.
            pendingRevision = response.getLong("revision")
            statusMessage = "Il cloud è cambiato. Scegli la copia da usare nelle Impostazioni."
        } else {
            val revision = response.getLong("revision")
            // Records the revision the server returned, which becomes the expected revision for
            // the next upload.
            store.markSynced(userId, revision, payload)
            pendingCloudPayload = null
            statusMessage = "Dati salvati nel cloud"
        }
    }

    /**
     * Derives the sign-in fields from the current session. It replaces only a status that starts
     * with the initial "Accedi" prompt, so other messages survive, and it clears isBusy whenever
     * no one is signed in.
     */
    private fun refreshIdentity() {
        val user = supabase.auth.currentSessionOrNull()?.user
        isSignedIn = user != null
        accountEmail = user?.email
        if (user != null && statusMessage.startsWith("Accedi")) statusMessage = "Account collegato"
        if (!isSignedIn) isBusy = false
    }
}
