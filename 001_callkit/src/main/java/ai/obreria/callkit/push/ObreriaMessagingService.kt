package ai.obreria.callkit.push

import ai.obreria.callkit.ObreriaCallKit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Base FirebaseMessagingService that hands Obreria call messages to CallKit. Subclasses receive every other
 * message through [onNonObreriaMessageReceived].
 */
open class ObreriaMessagingService : FirebaseMessagingService() {

    /**
     * Left empty; a new token here does nothing unless a subclass overrides it.
     */
    @Deprecated("FCM token-based registration is deprecated; override onRegistered instead.")
    override fun onNewToken(token: String) {
    }

    /**
     * Final so every message goes through CallKit first; subclasses only see what it does not
     * claim.
     */
    final override fun onMessageReceived(message: RemoteMessage) {
        // A true result means CallKit took the message, so it must not reach the subclass as well.
        if (ObreriaCallKit.handleRemoteMessage(message)) {
            return
        }
        onNonObreriaMessageReceived(message)
    }

    protected open fun onNonObreriaMessageReceived(message: RemoteMessage) = Unit
}
