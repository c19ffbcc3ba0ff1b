package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import dralalio.launcher.util.AppLauncher

class SesameConfigActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Finishes as soon as handleConfig returns; the activity sets no layout of its own.
    AppLauncher.handleConfig(this)
    finish()
  }
}
