/*
 * Bundles the ARGB colours and button labels for the incoming-call screen, each with a default, so
 * callers can change single values through the data class copy method.
 */
package ai.obreria.callkit.ui

import androidx.annotation.ColorInt

data class ObreriaCallTheme(
    @ColorInt val backgroundStartColor: Int = DEFAULT_BACKGROUND_START,
    @ColorInt val backgroundEndColor: Int = DEFAULT_BACKGROUND_END,
    @ColorInt val primaryTextColor: Int = DEFAULT_PRIMARY_TEXT,
    @ColorInt val secondaryTextColor: Int = DEFAULT_SECONDARY_TEXT,
    @ColorInt val avatarBackgroundColor: Int = DEFAULT_AVATAR_BACKGROUND,
    @ColorInt val acceptButtonColor: Int = DEFAULT_ACCEPT_BUTTON,
    @ColorInt val declineButtonColor: Int = DEFAULT_DECLINE_BUTTON,
    val acceptLabel: String = DEFAULT_ACCEPT_LABEL,
    val declineLabel: String = DEFAULT_DECLINE_LABEL
) {
    private companion object {
        /**
         * As Long literals these values exceed Int.MAX_VALUE, so toInt() keeps the low 32 bits,
         * giving a negative Int whenever the alpha byte is 0xFF.
         */
        private const val DEFAULT_BACKGROUND_START = 0xFF121212.toInt()
        private const val DEFAULT_BACKGROUND_END = 0xFF0A2A43.toInt()
        private const val DEFAULT_PRIMARY_TEXT = 0xFFFFFFFF.toInt()
        /**
         * This alpha byte is below 0xFF, so unlike the other defaults the secondary text colour is
         * partly transparent.
         */
        private const val DEFAULT_SECONDARY_TEXT = 0xB3FFFFFF.toInt()
        private const val DEFAULT_AVATAR_BACKGROUND = 0xFF455A64.toInt()
        private const val DEFAULT_ACCEPT_BUTTON = 0xFF43A047.toInt()
        private const val DEFAULT_DECLINE_BUTTON = 0xFFE53935.toInt()
        /**
         * The labels are fixed strings rather than resources, so they stay unlocalised unless a
         * caller passes its own.
         */
        private const val DEFAULT_ACCEPT_LABEL = "Accept"
        private const val DEFAULT_DECLINE_LABEL = "Decline"
    }
}
