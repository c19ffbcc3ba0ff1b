/*
 * Hands the building of its presenter to the content lambda and lets the back key dismiss the
 * dialog.
 */
package dralalio.launcher.dialog

/**
 * A dialog of the onboarding: the model only knows how to build its presenter, with [content]
 * given this model and the host that shows it.
 */
class OnboardingDialog(
    private val content: (OnboardingDialog, DialogHost) -> BaseDialog<*>
) : DialogModel() {

    override fun createPresenter(host: DialogHost): BaseDialog<*> = content(this, host)

    override val shouldDismissOnBack get() = true
}
