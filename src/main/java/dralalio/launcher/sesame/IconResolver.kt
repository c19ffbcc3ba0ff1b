package dralalio.launcher.sesame

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.SwitchCaseException
import weather.BitmapIconDrawable
import weather.HsiAdapter
import weather.ContrastPicker
import weather.LetterIconDrawable
import weather.ContextResources as ResourceUtil
import weather.ScaledDrawable
import weather.WidgetIcon

object IconResolver {

  /** Parses resource id from a Uri having exactly 1 path segment. */
  private fun parseResourceId(uri: Uri): Int {
    val path = uri.pathSegments
    try {
      return path[0].toInt()
    } catch (e: NumberFormatException) {
      throw IllegalArgumentException(
        "Unrecognized Uri format: $uri",
        e)
    }
  }

  /**
   * Attempts to load a resource in the android resource format:
   *  `android.resource://[package]/...`.
   */
  private fun loadResourceDrawable(context: Context, uri: Uri): Drawable? {
    // A Uri without an authority yields null before any package lookup.
    val packageName = uri.authority ?: return null
    val packageContext = resolveContext(context, uri, packageName)
    return ResourceUtil.getDrawable(packageContext, resolveResourceId(packageContext, uri))
  }

  /**
   * Attempts to retrieve a resource id based on the paths of a Uri. Supported formats:
   *  - `android.resource://[package]/[resource_id]`
   *  - `android.resource://[package]/[resource_type]/[resource_name]`
   */
  private fun resolveResourceId(context: Context, uri: Uri): Int {
    val path = uri.pathSegments

    val pathSize = path.size
    // One segment is a numeric id, two are type and name; any other count throws.
    return if (pathSize == 1) {
      // parse as resource id
      parseResourceId(uri)
    } else if (pathSize == 2) {
      // get resource id by type and name
      resolveNamedResource(context, uri)
    } else {
      // unrecognized Uri format
      throw IllegalArgumentException("Unrecognized Uri format: $uri")
    }
  }

  /**
   * Builds a [Drawable] based on a [Uri].
   *
   * @param app the app object
   * @return the loaded [Drawable], or `null` if failed to load
   */
  private fun loadUriDrawable(app: AppComponent, uri: Uri, packageName: String?): Drawable? {
    val context = app.context
    return try {
      when (uri.scheme) {
        ContentResolver.SCHEME_ANDROID_RESOURCE -> {
          loadResourceDrawable(context, uri)?.let {
            // Only Uris flagged commonIcon get the tinted frame; other resource icons are just
            // scaled.
            if (uri.getBooleanQueryParameter("commonIcon", false)) {
              applyTintedFrame(app, it, packageName)
            } else {
              ScaledDrawable(it, 0.9166667f)
            }
          }
        }
        ContentResolver.SCHEME_CONTENT -> {
          val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
          if (bitmap != null) {
            BitmapIconDrawable(bitmap, 0.9166667f)
          } else null
        }
        else -> null
      }
    } catch (e: Exception) {
      null
    } catch (e: OutOfMemoryError) {
      null
    }
  }

  private fun lookupPackageColor(app: AppComponent, packageName: String?): Int? {
    // check if we have an entry for the package id in the database
    return packageName?.let {
      // A transparent stored color counts as no color, so callers use the default foreground.
      app.database.appDao.findColor(it, app.userProfiles.serialOf(app.userProfiles.userHandle))?.let { color ->
        if (color != Color.TRANSPARENT) color else null
      }
    }
  }

  /**
   * Resolves a resource drawable by type and name, rather than the actual resource identifier.
   */
  private fun resolveNamedResource(context: Context, uri: Uri): Int {
    val path = uri.pathSegments
    val packageName = uri.authority
    val drawableType = path[0]
    val drawableName = path[1]
    // look for the resource in the package, fallback to the system package
    var id = context.resources.getIdentifier(drawableName, drawableType,
                                             packageName)
    if (id == 0) {
      // fallback to system
      id = Resources.getSystem().getIdentifier(drawableName, drawableType,
                                               "android")
    }

    if (id == 0) {
      // identifier not found
      throw IllegalArgumentException("Failed to find resource id for: $uri")
    }

    return id
  }

  private fun resolveContext(
    context: Context,
    uri: Uri,
    packageName: String): Context
  {
    // The own package reuses the given context; other packages need a package context so their
    // resource ids resolve. A missing package becomes IllegalArgumentException.
    return if (packageName == context.packageName) {
      context
    } else {
      try {
        // package context through which the resource can be obtained
        context.createPackageContext(packageName, 0)
      } catch (e: PackageManager.NameNotFoundException) {
        if (packageName.equals(context.packageName)) {
          // fall back to the given context
          context
        } else {
          throw IllegalArgumentException(
            "Failed to obtain context or unrecognized " +
              "Uri format for: $uri", e)
        }
      }
    }
  }

  fun applyTintedFrame(app: AppComponent, drawable: Drawable, packageName: String?): Drawable {
    val context = app.context
    // Mutated so tinting does not change other drawables that share the same state.
    val wrapped = DrawableCompat.wrap(drawable).mutate()

    // check the database for color data
    val color = lookupPackageColor(app, packageName)
      ?: ResourceUtil.getColor(context, R.color.sesame_shortcut_foreground_color)

    val backgroundColor = ResourceUtil.getColor(context, R.color.sesame_shortcut_background_color)

    // Lightened against the shared background color until their contrast ratio reaches 2.0.
    val foregroundColor = HsiAdapter.ensureContrast(color = color,
                                             other = backgroundColor,
                                             isBgDarker = true,
                                             minRatio = 2.0)

    return WidgetIcon(
      context = context,
      glyph = wrapped,
      foregroundColor = foregroundColor,
      backgroundColor = backgroundColor
    )
  }

  /**
   * Only sms, call and email are handled, the same categories otherActions keeps; anything else
   * throws SwitchCaseException.
   */
  fun getCategoryIcon(app: AppComponent, category: String, packageName: String?): Drawable {
    val context = app.context
    return applyTintedFrame(app, when (category) {
      "sms" -> ResourceUtil.getDrawable(context, R.drawable.ic_chat_bubble_outline_24dp)
      "call" -> ResourceUtil.getDrawable(context, R.drawable.ic_phone_24dp)
      "email" -> ResourceUtil.getDrawable(context, R.drawable.ic_mail_outline_white_24dp)
      else -> throw SwitchCaseException(category)
    }, packageName)
  }

  /** Resolves the icon of a shortcut.
   * @param app the app object
   * @param uri the icon Uri, if any
   * @param title the label of the shortcut
   * @param packageName the shortcut package
   * @return the resolved icon drawable
   */
  fun resolveShortcutIcon(app: AppComponent, uri: Uri?, title: CharSequence?, packageName: String?): Drawable? {

    val context = app.context

    val backgroundColor = ResourceUtil.getColor(context, R.color.sesame_shortcut_background_color)

    val uriDrawable = if (uri != null) {
      loadUriDrawable(app, uri, packageName)
    } else null

    // Order of preference: the Uri icon, then a letter icon, then a tinted link icon.
    val loadedDrawable = if (uriDrawable != null) {
      uriDrawable
    } else {
      val letterIcon = title?.firstOrNull()
      if (letterIcon != null) {
        val foreground = lookupPackageColor(app, packageName)
          ?: ResourceUtil.getColor(context, R.color.sesame_shortcut_foreground_color)
        // The letter color is picked by ContrastPicker from the circle color, which is the package
        // color or the default foreground.
        val letterColor = ContrastPicker(foreground).pick()
        LetterIconDrawable(
          context = context,
          letterIcon = letterIcon,
          letterColor = letterColor,
          circleColor = foreground
        )
      } else {
        // This fallback returns directly and does not pass through loadedDrawable.
        val drawable = ResourceUtil.getDrawable(context, R.drawable.ic_link_24dp)
        return WidgetIcon(
          context = context,
          glyph = drawable,
          foregroundColor = ResourceUtil.getColor(context, R.color.sesame_shortcut_foreground_color),
          backgroundColor = backgroundColor
        )
      }
    }
    return loadedDrawable
  }
}
