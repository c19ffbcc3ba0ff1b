package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import dralalio.launcher.settings.SettingsActivity

class SesameConfigActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Hands over to the launcher settings, where the integration is configured, and finishes;
    // the activity sets no layout of its own.
    startActivity(Intent(this, SettingsActivity::class.java))
    finish()
  }
}
