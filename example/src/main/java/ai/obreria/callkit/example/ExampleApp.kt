package ai.obreria.callkit.example

import ai.obreria.callkit.ObreriaCallKit
import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.compose.ObreriaComposeCallUi
import android.app.Application

/** The host app's part: initialize the call kit, then choose the Compose call screen. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The backend's address is a setting: ExampleRun points it at the stand-in it starts.
        val baseUrl = checkNotNull(System.getProperty(BASE_URL_SETTING)) { "set $BASE_URL_SETTING" }
        // The default secret matches the one ExampleRun gives BackendStub.
        ObreriaCallKit.initialize(this, ObreriaCallKitConfig(baseUrl, System.getProperty(SECRET_SETTING, "example-secret")))
        // No theme is given, so the default ObreriaCallTheme applies.
        ObreriaComposeCallUi.install(IncomingCallStyle.PULSE)
    }

    companion object {
        const val BASE_URL_SETTING = "obreria.baseUrl"
        const val SECRET_SETTING = "obreria.secret"
    }
}
