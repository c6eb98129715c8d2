/*
 * Wraps the JSON response from sending a push into a success flag, message and data object.
 */
package ai.obreria.callkit.model

import ai.obreria.callkit.internal.serialization.asScalarString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Result of sending a push. */
data class PushResult(
    val success: Boolean,
    val message: String,
    val data: JsonObject = JsonObject(emptyMap()),
) {
    companion object {
        /**
         * Success is true only for a non-string number equal to 1, so 1 and 1.0 pass but "1", true
         * and 2 fail; a missing or non-object `data` becomes an empty object.
         */
        internal fun fromJson(json: JsonObject): PushResult = PushResult(
            success = (json["success"] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull == 1.0,
            message = json["message"].asScalarString().orEmpty(),
            data = json["data"] as? JsonObject ?: JsonObject(emptyMap()),
        )
    }
}
