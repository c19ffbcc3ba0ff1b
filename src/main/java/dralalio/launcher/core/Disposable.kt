/*
 * Declares the single release call that a component makes for each resource it holds.
 */
package dralalio.launcher.core

/**
 * A resource that holds on to something until it is disposed, for example a registered callback.
 * Handed to [AppComponent.addDisposable], it is disposed together with the component.
 */
interface Disposable {
    fun dispose()
}
