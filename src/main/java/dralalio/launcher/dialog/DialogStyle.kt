/*
 * Lists the kinds of dialog host; each host reports one of them.
 */
package dralalio.launcher.dialog

/**
 * The kind of screen a [DialogHost] is. A dialog is shown only by hosts of the style it was first
 * shown with; a [NONE] host shows no dialogs.
 */
enum class DialogStyle {
    NONE,
    HOME,
    SETTINGS
}
