package weather

/**
 * Decides about and builds the prompts (cards and dialogs) of the [PromptType]s it registers for
 * with the prompt manager.
 */
interface PromptListener {
    /** Whether the prompt of [type] should be shown now. */
    fun shouldShowEvent(type: PromptType): Boolean

    /** Builds the prompt of [type]; [host] shows it and hears its outcome. */
    fun createPrompt(type: PromptType, host: PromptItem.DialogHandle): PromptItem
}
