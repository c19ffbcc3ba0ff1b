/*
 * Builds an immutable dialog description by running a caller-supplied lambda against an inner
 * Builder, then copying every Builder value into read-only properties. Builder setters record
 * text, drawables, flags and callbacks. The *Res variants resolve resource ids through the outer
 * context and then delegate to the plain setters. Construction requires a title. The purchase
 * helpers consult a PurchaseModel to decide which positive button and callbacks to install.
 * createPresenter pairs the finished model with a host in a DialogHandle.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFeature
import dralalio.launcher.purchase.PurchaseModel

/**
 * The cancelable argument is the requested state; a Builder call to setCancelable inside
 * builderAction overrides it after all other fields are copied.
 */
class ActionDialog(
        context: Context,
        cancelable: Boolean,
        builderAction: Builder.() -> Unit
) : DialogModel() {

    private val context: Context
    var cancelable: Boolean
        private set
    val title: CharSequence
    val message: CharSequence?
    val positiveAction: ((DialogHandle, View) -> Unit)?
    val negativeAction: ((DialogHandle, View) -> Unit)?
    val checkedChangeAction: ((DialogHandle, Boolean) -> Unit)?
    val cancelAction: ((DialogHandle) -> Unit)?

    val positiveText: CharSequence?
    var neutralText: CharSequence?
        private set
    val negativeText: CharSequence?
    var checkboxText: CharSequence?
        private set
    val icon: Drawable?
    val image: Drawable?
    val checked: Boolean
    val dismissOnAction: Boolean
    val themeResId: Int
    val rightAction: ((DialogHandle, View) -> Unit)?
    val showCheckbox: Boolean
    /** A layout shown under the message (0 for none), and what sets it up once inflated. */
    val contentLayout: Int
    val contentInit: ((DialogHandle, View) -> Unit)?

    init {
        // Must be assigned before builderAction runs, because the inner Builder's *Res helpers
        // read this outer context to resolve resource ids.
        this.context = context
        this.cancelable = cancelable
        val modelBuilder = Builder()
        builderAction(modelBuilder)
        // A lambda that never calls setTitle or setTitleRes makes construction throw, so every
        // ActionDialog has a non-null title.
        this.title = modelBuilder.title ?: throw IllegalStateException("Title cannot be null")
        this.message = modelBuilder.message
        this.positiveAction = modelBuilder.positiveAction
        this.negativeAction = modelBuilder.negativeAction
        this.checkedChangeAction = modelBuilder.checkedChangeAction
        this.cancelAction = modelBuilder.cancelAction
        this.positiveText = modelBuilder.positiveText
        this.checkboxText = modelBuilder.checkboxText
        this.neutralText = modelBuilder.neutralText
        this.negativeText = modelBuilder.negativeText
        this.icon = modelBuilder.icon
        this.image = modelBuilder.image
        this.checked = modelBuilder.checked
        this.dismissOnAction = modelBuilder.dismissOnAction
        this.themeResId = modelBuilder.themeResId
        this.rightAction = modelBuilder.rightAction
        this.showCheckbox = modelBuilder.showCheckbox
        this.contentLayout = modelBuilder.contentLayout
        this.contentInit = modelBuilder.contentInit
        // Only a non-null Builder value replaces the constructor argument. For example, a dialog
        // requested with true whose lambda calls setCancelable(false) ends up false, while one
        // that never calls it stays true.
        modelBuilder.cancelable?.let { this.cancelable = it }
    }

    override fun createPresenter(host: DialogHost) = DialogHandle(host, this)

    inner class Builder {

        var title: CharSequence? = null
            private set
        var message: CharSequence? = null
            private set

        var positiveText: CharSequence? = null
            private set
        var neutralText: CharSequence? = null
            private set
        var negativeText: CharSequence? = null
            private set
        var checkboxText: CharSequence? = null
            private set
        var icon: Drawable? = null
            private set
        var image: Drawable? = null
            private set
        // Defaults to true, so a dialog whose lambda never calls setImage or setImageRes reports
        // checked as true.
        var checked = true
            private set
        var dismissOnAction = false
            private set
        var positiveAction: ((DialogHandle, View) -> Unit)? = null
            private set
        var themeResId: Int = 0
            private set
        var negativeAction: ((DialogHandle, View) -> Unit)? = null
            private set
        var rightAction: ((DialogHandle, View) -> Unit)? = null
            private set

        var showCheckbox = false
            private set
        var contentLayout = 0
            private set
        var contentInit: ((DialogHandle, View) -> Unit)? = null
            private set
        /** Null keeps the cancelable state the dialog was requested with. */
        var cancelable: Boolean? = null
            private set

        var checkedChangeAction: ((DialogHandle, Boolean) -> Unit)? = null
            private set
        var cancelAction: ((DialogHandle) -> Unit)? = null
            private set

        // Stores the checked flag together with the image; a later setImage call replaces both.
        fun setImageRes(res: Int, checked: Boolean) = setImage(context.getDrawable(res), checked)

        fun setMessageRes(res: Int, dismissOnAction: Boolean = false) = setMessage(context.getText(res), dismissOnAction)
        // A zero id for checkboxRes or neutralRes yields null text. For example,
        // setButtonsRes(R.string.button_enable) leaves both the checkbox and neutral labels null.
        fun setButtonsRes(res: Int, checkboxRes: Int = 0, neutralRes: Int = 0, action: ((DialogHandle, View) -> Unit)? = null) {
            setButtons(context.getText(res),
                    checkboxRes.let { if (it != 0) context.getText(it) else null },
                    neutralRes.let { if (it != 0) context.getText(it) else null },
                    action)
        }
        fun setIconRes(res: Int) = setIcon(context.getDrawable(res))
        fun setNegativeButtonRes(res: Int, action: ((DialogHandle, View) -> Unit)? = null)= setNegativeButton(context.getText(res), action)
        // Sets the negative button. Passing true labels it button_disable, and passing false
        // labels it button_keep_disabled.
        fun setDisableButton(disable: Boolean, action: ((DialogHandle, View) -> Unit)? = null) = setNegativeButtonRes(if (disable) R.string.button_disable else R.string.button_keep_disabled, action)
        // Sets the positive button through setButtonsRes with no checkbox or neutral id, so any
        // checkbox or neutral text set earlier is cleared. Passing true labels it
        // button_keep_enabled, and passing false labels it button_enable.
        fun setEnableButton(disable: Boolean, action: ((DialogHandle, View) -> Unit)?) = setButtonsRes(if (disable) R.string.button_keep_enabled else R.string.button_enable, action = action)

        fun setTitleRes(res: Int) = setTitle(context.getText(res))

        fun setCancelButton(action: ((DialogHandle, View) -> Unit)? = null) = setNegativeButtonRes(R.string.button_cancel, action)

        fun setTitle(title: CharSequence?) {
            this.title = title
        }

        // Also assigns dismissOnAction, so calling without that argument resets an earlier true
        // back to false.
        fun setMessage(message: CharSequence?, dismissOnAction: Boolean = false) {
            this.message = message
            this.dismissOnAction = dismissOnAction
        }

        fun setImage(image: Drawable?, checked: Boolean) {
            this.image = image
            this.checked = checked
        }

        fun setIcon(icon: Drawable?) {
            this.icon = icon
        }

        // Overwrites all four fields on each call, including with nulls; the last setButtons-based
        // call wins.
        fun setButtons(positiveText: CharSequence? = null,
                       checkboxText: CharSequence? = null,
                       neutralText: CharSequence? = null,
                       action: ((DialogHandle, View) -> Unit)? = null) {
            this.positiveText = positiveText
            this.checkboxText = checkboxText
            this.neutralText = neutralText
            this.positiveAction = action
        }

        fun setNegativeButton(text: CharSequence?, action: ((DialogHandle, View) -> Unit)?) {
            this.negativeText = text
            this.negativeAction = action
        }

        fun setThemeAndRightAction(themeResId: Int, rightAction: ((DialogHandle, View) -> Unit)?) {
            this.themeResId = themeResId
            this.rightAction = rightAction
        }

        // The purchase button's title becomes the positive text and its text becomes the checkbox
        // text. A click passes only the clicked view to the button's clickAction.
        fun setPromo(model: PurchaseModel, checked: Boolean = false) {
            val promoAction = model.getPurchaseButton(checked, PurchaseFeature.FEATURE_PREVIEW)
            setButtons(promoAction.title, promoAction.text) { dialog, view ->
                promoAction.clickAction(view)
            }
        }

        // Offers an enable button when the feature is purchased, otherwise a purchase promo.
        fun setPurchaseAction(model: PurchaseModel,
                              dismissOnAction: Boolean,
                              onClick: ((DialogHandle) -> Unit)? = null,
                              onChecked: ((DialogHandle, Boolean) -> Unit)?
        ) {
            // Pro status is read here to choose the button and read again inside the click lambda,
            // so a status change after building routes the click to onClick. With dismissOnAction
            // false and still pro, the button reads button_enable and a click calls
            // onChecked(dialog, true). With dismissOnAction true, it reads button_keep_enabled and
            // a click calls onClick.
            if (model.getPurchaseStatus().isPro) {
                setEnableButton(dismissOnAction) { dialog, view ->
                    if (dismissOnAction || !model.getPurchaseStatus().isPro) {
                        onClick?.invoke(dialog)
                    } else {
                        onChecked?.invoke(dialog, true)
                    }
                }
            } else {
                // Non-pro users get the preview promo with checked false instead of an enable
                // button.
                setPromo(model)
            }

            // The negative button is installed whichever branch ran above. With dismissOnAction
            // true, it reads button_disable and calls onChecked(dialog, false). With
            // dismissOnAction false, it reads button_keep_disabled and calls onClick.
            setDisableButton(dismissOnAction) { dialog, _ ->
                if (dismissOnAction) {
                    onChecked?.invoke(dialog, false)
                } else {
                    onClick?.invoke(dialog)
                }
            }
        }

        /** Shows [layoutRes] under the message; [init] sets the inflated view up. */
        fun setContent(layoutRes: Int, init: ((DialogHandle, View) -> Unit)? = null) {
            this.contentLayout = layoutRes
            this.contentInit = init
        }

        // Called without an argument, this makes the dialog cancelable regardless of the
        // constructor's value.
        fun setCancelable(cancelable: Boolean = true) {
            this.cancelable = cancelable
        }

        // Called without an argument, this turns the checkbox on.
        fun setShowCheckbox(showCheckbox: Boolean = true) {
            this.showCheckbox = showCheckbox
        }

        // Stored for a checkbox state change, and receives the new checked value.
        fun setCheckedChangeAction(action: ((DialogHandle, Boolean) -> Unit)?) {
            this.checkedChangeAction = action
        }
    }

}
