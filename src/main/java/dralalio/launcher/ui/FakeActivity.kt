/*
 * Finishes inside onCreate, right after the super call, so starting it shows nothing and leaves no
 * activity on the back stack.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second HOME activity of this app, disabled in the manifest. It is enabled for a moment so
 * that the system, seeing two home activities, shows the home app chooser; if it is ever
 * started itself, it closes at once.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
