package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class CoroutineScopedActivity : AppCompatActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    override fun onStop() {
        // Cancelling is permanent: anything launched in this scope after a restart is cancelled at
        // once.
        coroutineContext.cancel()
        super.onStop()
    }
}
