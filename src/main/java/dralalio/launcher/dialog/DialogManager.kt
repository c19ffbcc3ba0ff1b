/*
 * Holds at most one current dialog model in LiveData. showDialog and dismissDialog only change
 * that value. observe turns each change into presenter work on the host: it builds, re-shows,
 * cancels or drops the presenter. A new model asks the old one to dismiss before it takes its
 * place.
 */
package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class DialogManager(private val context: Context) {
    private val current = MutableLiveData<DialogModel?>()

    val currentDialog: DialogModel?
        get() = current.value

    fun hasDialog(): Boolean {
        return currentDialog != null
    }

    private fun applyDialog(host: DialogHost, model: DialogModel) {
        val shownStyle = model.shownStyle
        val style = host.dialogStyle

        // A host styled NONE gets no presenter. A model already shown in another style is skipped.
        // Otherwise the model records the host's style.
        when {
            style == DialogStyle.NONE -> {
                return
            }
            shownStyle != null && shownStyle != style -> {
                return
            }
        }

        model.shownStyle = style
        host.dialog = model.createPresenter(host)
    }

    fun onBackPressed(): Boolean {
        return dismissCurrent(true)
    }

    fun dismissDialog(model: DialogModel?, animated: Boolean): Boolean {
        val current = current.value

        // A null model means whatever is current. A different model leaves everything unchanged
        // and returns false.
        if (current == null || (model != null && model != current)) {
            return false
        }
        // Back passes animated=true, so a dialog whose dismissal is not animated stays open and
        // back reports false.
        if (animated && !current.isDismissAnimated) {
            return false
        }
        // The model is told before the value clears, so observers then see null and cancel the
        // presenter.
        this.current.value?.onDismissRequested()
        this.current.value = null
        return true
    }

    fun showDialog(model: DialogModel) {
        current.value?.onDismissRequested()
        current.value = model
    }

    fun dismissTransient() {
        val model = current.value
        // Only transient dialogs close here, without animation.
        if (model != null && model.isTransient) {
            dismissCurrent(false)
        }
    }

    fun dismissCurrent(animated: Boolean): Boolean {
        return dismissDialog(null, animated)
    }

    fun requestDialog(cancelable: Boolean = true, block: ActionDialog.Builder.() -> Unit) {
        showDialog(ActionDialog(context, cancelable, block))
    }

    /** Like [requestDialog], for a block that gets the builder as its argument. */
    fun showDialog(block: (ActionDialog.Builder) -> Unit) {
        requestDialog { block(this) }
    }

    fun observe(host: DialogHost) {
        current.observe(host, Observer { model ->
            when {
                model != null -> {
                    val presenter = host.dialog

                    when {
                        // Below STARTED, the presenter is cancelled and none is built.
                        !host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> {
                            presenter?.cancel()
                            host.dialog = null
                        }
                        presenter != null -> when {
                            // A presenter built for an older model is replaced. For the same
                            // model, the presenter is shown again.
                            model != presenter.dialog -> {
                                presenter.cancel()
                                host.dialog = null
                                applyDialog(host, model)
                            }
                            else -> {
                                presenter.show()
                            }
                        }
                        else -> {
                            applyDialog(host, model)
                        }
                    }
                }
                else -> {
                    // A null model means no dialog remains, so the host's presenter is cancelled
                    // and cleared.
                    host.dialog?.cancel()
                    host.dialog = null
                }
            }
        })
    }
}
