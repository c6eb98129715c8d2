/*
 * Tags the Android and iOS platforms with their lowercase string values.
 */
package ai.obreria.callkit.model

enum class ObreriaPlatform(val value: String) {
  ANDROID("android"),
  IOS("ios"),
}
