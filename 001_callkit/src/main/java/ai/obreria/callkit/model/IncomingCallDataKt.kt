@file:JvmName("IncomingCallDataKt")

package ai.obreria.callkit.model

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** JSON-string wire form of a [Caller], used as the `sender` field of the data envelope. */
fun Caller.toWireJsonString(): String = buildJsonObject {
    // The result is a compact JSON string embedded as one string value, so receivers must parse
    // the sender field a second time.
    put("uid", uid)
    put("phone", phone)
    put("userName", userName)
    put("fcmToken", fcmToken)
    put("voipToken", voipToken)
    put("createdAt", createdAt)
    put("lastLogin", lastLogin)
}.toString()
