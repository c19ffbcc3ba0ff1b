/*
 * The kinds of prompt that can be posted. NotificationHelper keys its map by these values, so a
 * second post of the same type replaces or withdraws the earlier card instead of adding another.
 */
package weather

/**
 * The kinds of prompt (home screen card or dialog) that parts of the launcher ask to show. At
 * most one prompt of each type is pending at a time; its [PromptListener] decides whether it
 * still shows and builds it.
 */
enum class PromptType {
    CHANGELOG,
    CHANNEL_VERSION,
    SET_DEFAULT_LAUNCHER,
    UPDATE_LAUNCHER,
    PURCHASE_FAILED,
    PURCHASE_COMPLETE,
    PRO_PROMOTION,
    PRO_ONBOARDING_CALENDAR,
    PRO_ONBOARDING_WEATHER,
    HIDE_APPS_ONBOARDING,
    NOTIFICATION_ONBOARDING,
    LEFT_ALPHABET_ONBOARDING,
    ONBOARDING_BUNDLE,
    SEARCH_GESTURE_CHANGED,
    FAMILIARIZE_ONBOARDING,
    SETTINGS_ONBOARDING,
    SESAME_PRO_PROMOTION,
    SESAME_PERMISSION_PROMPT
}
