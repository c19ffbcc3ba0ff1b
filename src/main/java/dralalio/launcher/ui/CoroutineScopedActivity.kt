package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren

abstract class CoroutineScopedActivity : AppCompatActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    override fun onStop() {
        // Only the running children are cancelled: the scope stays usable after a restart.
        coroutineContext.cancelChildren()
        super.onStop()
    }

    override fun onDestroy() {
        // The activity is gone for good: so is all work launched in its scope.
        coroutineContext.cancel()
        super.onDestroy()
    }
}
