/*
 * Keeps pushed screen states in a deque. back pops the most recently pushed state and transitions
 * to it with force, and the rest of the stack is saved and restored around that call.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * The back stack of the screen states opened on top of each other on the home screen. A state
 * change that is not a step back starts over with [resetStack].
 */
class ScreenStateStack(private val launcher: LauncherImpl) {

    private val stack = ArrayDeque<BaseScreenState>()

    fun push(state: BaseScreenState) {
        stack.addLast(state)
    }

    /**
     * Goes back to the state below the current one. Returns false when the stack is empty.
     */
    fun back(): Boolean {
        val previous = stack.removeLastOrNull() ?: return false
        // The transition resets the stack, so what is left below is kept aside and put back.
        val below = ArrayList(stack)
        // The popped state is not pushed again, whatever the transition returns. Only the states
        // that were below it are restored.
        val moved = launcher.launcherScreen.transitionTo(previous, force = true)
        stack.addAll(below)
        return moved
    }

    fun resetStack() {
        stack.clear()
    }
}
