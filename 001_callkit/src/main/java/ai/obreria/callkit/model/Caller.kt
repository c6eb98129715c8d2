/*
 * Holds a caller's uid, phone, name, tokens and timestamps, and builds one from a loosely typed
 * map.
 */
package ai.obreria.callkit.model

import ai.obreria.callkit.internal.serialization.asScalarString

data class Caller(
  val uid: String,
  val phone: String? = null,
  val userName: String? = null,
  val fcmToken: String? = null,
  val voipToken: String? = null,
  val createdAt: String? = null,
  val lastLogin: String? = null,
) {
  companion object {
    /**
     * Each key is read through asScalarString. Only uid falls back to an empty string when that
     * yields null, so uid is never null while the other fields may be.
     */
    internal fun fromMap(map: Map<*, *>): Caller {
      return Caller(
        uid = map["uid"].asScalarString().orEmpty(),
        phone = map["phone"].asScalarString(),
        userName = map["userName"].asScalarString(),
        fcmToken = map["fcmToken"].asScalarString(),
        voipToken = map["voipToken"].asScalarString(),
        createdAt = map["createdAt"].asScalarString(),
        lastLogin = map["lastLogin"].asScalarString(),
      )
    }
  }
}
