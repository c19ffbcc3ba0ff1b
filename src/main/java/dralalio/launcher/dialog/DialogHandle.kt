/*
 * Fills the sheet's views from an ActionDialog model once, in the constructor. Parts without a
 * value are hidden. Buttons get click listeners that call the model's action with this handle. An
 * optional custom layout is inflated into the content frame and handed to the model's contentInit.
 * show only makes the sheet visible. A dismiss request goes through onDismissRequested, which runs
 * the cancel action and closes the sheet only when the model is cancelable.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R

/**
 * The bottom sheet that shows an [ActionDialog]: title, message, icon, image, an optional checkbox
 * and up to three buttons. The actions receive this handle, to dismiss the dialog or to run work
 * in its [scope].
 */
class DialogHandle(
    host: DialogHost,
    model: ActionDialog
) : SheetDialog<ActionDialog>(host, model, R.layout.dialog_sheet_action) {

    val context: Context get() = host.activity

    private val checkBox: CheckBox = sheetView.findViewById(R.id.dialog_checkbox)

    /** The checkbox state; starts as the model's. */
    val isChecked: Boolean get() = checkBox.isChecked

    init {
        sheetView.findViewById<TextView>(R.id.dialog_title).text = model.title
        bindText(sheetView.findViewById(R.id.dialog_message), model.message)
        bindImage(sheetView.findViewById(R.id.dialog_icon), model)
        sheetView.findViewById<ImageView>(R.id.dialog_image).apply {
            visibility = if (model.image != null) View.VISIBLE else View.GONE
            setImageDrawable(model.image)
        }

        // The box shows when the model asks for it or when it has text.
        checkBox.visibility = if (model.showCheckbox || model.checkboxText != null) View.VISIBLE else View.GONE
        checkBox.text = model.checkboxText
        // Setting the state from code fires no click, so the model's callback never sees the
        // initial state.
        checkBox.isChecked = model.checked
        // Only a tap reports a change: restoring the box's saved state in a re-created activity
        // sets it without one.
        checkBox.setOnClickListener { model.checkedChangeAction?.invoke(this, checkBox.isChecked) }

        bindButton(sheetView.findViewById(R.id.dialog_button_positive), model.positiveText, model.positiveAction)
        bindButton(sheetView.findViewById(R.id.dialog_button_neutral), model.neutralText, model.rightAction)
        bindButton(sheetView.findViewById(R.id.dialog_button_negative), model.negativeText, model.negativeAction)

        val content = sheetView.findViewById<FrameLayout>(R.id.dialog_content)
        // A contentLayout of 0 means no custom content, so the frame is hidden.
        if (model.contentLayout != 0) {
            // Inflated with the frame as parent for its layout params but not attached, then
            // added. contentInit runs afterwards, so it can reach the view's children and this
            // handle.
            val view = getInflater().inflate(model.contentLayout, content, false)
            content.addView(view)
            model.contentInit?.invoke(this, view)
        } else {
            content.visibility = View.GONE
        }
    }

    private fun bindText(view: TextView, text: CharSequence?) {
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.text = text
    }

    private fun bindImage(view: ImageView, model: ActionDialog) {
        view.visibility = if (model.icon != null) View.VISIBLE else View.GONE
        view.setImageDrawable(model.icon)
    }

    /** A button without text is hidden; one without an action just closes the dialog. */
    private fun bindButton(button: Button, text: CharSequence?, action: ((DialogHandle, View) -> Unit)?) {
        bindText(button, text)
        button.setOnClickListener { view ->
            if (action == null) {
                dismiss()
            } else {
                action(this, view)
                // After the action runs, dismissOnAction decides whether the sheet also closes.
                if (dialog.dismissOnAction) dismiss()
            }
        }
    }

    override fun show() {
        sheetView.visibility = View.VISIBLE
    }

    override fun onDismissRequested() {
        // A non-cancelable dialog ignores every dismiss request that reaches here; neither
        // cancelAction nor the dismissal runs.
        if (dialog.cancelable) {
            dialog.cancelAction?.invoke(this)
            super.onDismissRequested()
        }
    }
}
