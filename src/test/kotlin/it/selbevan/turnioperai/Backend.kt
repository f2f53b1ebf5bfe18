package it.selbevan.turnioperai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selbevan.turnioperai.stubs.BackendStandIn

/** One stand-in per test run; the app's hosts are pointed at it before the app first reads them. */
object Backend {
    val standIn: BackendStandIn by lazy {
        BackendStandIn().start().also {
            System.setProperty("turnioperai.backend", it.url)
            System.setProperty("turnioperai.project", it.url)
            System.setProperty("turnioperai.catalogue", it.url)
        }
    }
}

/** Android creates the manifest's providers (androidx.startup's among them) as the process starts; Robolectric on first use. */
fun startProviders() {
    ApplicationProvider.getApplicationContext<Context>().contentResolver
        .acquireContentProviderClient("it.selbevan.turnioperai.androidx-startup")?.close()
}
