/*
 * Names the dev and prod configurations by their lowercase string values.
 */
package ai.obreria.callkit.model

enum class ObreriaConfigName(val value: String) {
  DEV("dev"),
  PROD("prod"),
  ;

  companion object {
    /**
     * Returns null for any string other than an exact match.
     */
    fun fromValue(value: String): ObreriaConfigName? = entries.firstOrNull { it.value == value }
  }
}
