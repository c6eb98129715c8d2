/*
 * Exception carrying a message and an optional integer status code, null when not given.
 */
package ai.obreria.callkit

class ObreriaBackendException(
    override val message: String,
    val statusCode: Int? = null,
) : Exception(message) {
    /**
     * A missing status code prints as "null".
     */
    override fun toString(): String =
        "ObreriaBackendException(statusCode: $statusCode, message: $message)"
}
