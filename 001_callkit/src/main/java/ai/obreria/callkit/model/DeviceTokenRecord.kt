/*
 * Describes one device token record for a user, with two snake_case serialized keys mapped onto
 * camelCase properties.
 */
package ai.obreria.callkit.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys; voipToken is the only nullable
 * one.
 */
@Serializable
data class DeviceTokenRecord(
    val id: Int = 0,
    @SerialName("saas_user_id") val saasUserId: Int = 0,
    val username: String = "",
    val platform: String = "",
    val token: String = "",
    @SerialName("voip_token") val voipToken: String? = null,
)
