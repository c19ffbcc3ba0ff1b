package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser
import weather.Logger
import weather.report
import weather.logError

/**
 * Reads a drawable list from another package's resources and turns it into icon items, and loads
 * drawables by name or by id from those resources. The parser comes from
 * IconPackManager.openIconPackXml. String and drawable attribute values go through the two private
 * resolvers before items and categories are built.
 */
open class IconPackData(protected val context: Context, val resources: Resources, val packageName: String) {

    // Resolves "@<id>" or "@<type>/<name>" references; any other value is returned as is.
    private fun resolveString(resources: Resources, value: String?): String? {
        return try {
            // A null value fails this test, so null is returned unchanged.
            if (value?.startsWith("@") == true) {
                val reference = value.substring(1)
                try {
                    // A numeric reference such as "@2131230" is read directly as a string resource
                    // id.
                    resources.getString(reference.toInt())
                } catch (e: NumberFormatException) {
                    // A named reference such as "@string/title" splits into type "string" and name
                    // "title". Trailing empty parts are dropped first.
                    val splitResource = reference.split('/').dropLastWhile { it.isEmpty() }
                    // Fewer than two parts makes check throw IllegalStateException, which the
                    // outer catch turns into the raw value.
                    check(splitResource.size >= 2)

                    val resourceId = resources.getIdentifier(splitResource[1], splitResource[0], packageName)
                    resources.getString(resourceId)
                } catch (e: Resources.NotFoundException) {
                    val splitResource = reference.split('/').dropLastWhile { it.isEmpty() }
                    check(splitResource.size >= 2)

                    val resourceId = resources.getIdentifier(splitResource[1], splitResource[0], packageName)
                    resources.getString(resourceId)
                }
            } else {
                value
            }
        } catch (e: Exception) {
            // Any failure while resolving falls back to the attribute text as written.
            value
        }
    }

    // Values that are not "@" references are looked up as drawable names.
    private fun resolveResourceId(resources: Resources, value: String?): Int {
        // A null value gives 0, which callers treat as no resource.
        return if (value != null) try {
            // A failed check here, or the split-size check below, is caught and the whole value is
            // looked up as a drawable name.
            check(value.startsWith("@"))
            val reference = value.substring(1)
            try {
                // "@2131230" is taken as the id itself, without asking the resources whether it
                // exists.
                reference.toInt()
            } catch (e: NumberFormatException) {
                val splitResource = reference.split('/').dropLastWhile { it.isEmpty() }
                check(splitResource.size >= 2)

                // "@drawable/ic_x" becomes getIdentifier("ic_x", "drawable", packageName), which
                // returns 0 when there is no match.
                resources.getIdentifier(splitResource[1], splitResource[0], packageName)
            }
        } catch (e: IllegalStateException) {
            resources.getIdentifier(value, "drawable", packageName)
        } else {
            0
        }
    }

    /**
     * Returns null when the name resolves to id 0 or the lookup throws.
     */
    fun loadDrawable(path: String): Drawable? {

        val id = try {
            resources.getIdentifier(path, "drawable", packageName)
        } catch (e: Exception) {
            e.report()
            0
        }

        return if (id != 0) {
            getDrawableById(id)
        } else {
            null
        }
    }

    /**
     * A missing resource gives null without a report. Other exceptions are reported and also give
     * null.
     */
    fun getDrawableById(id: Int): Drawable? {
        var drawable: Drawable? = null
        try {
            drawable = resources.getDrawable(id, null)
        } catch (e: Resources.NotFoundException) {
        } catch (e: Exception) {
            e.report()
        }

        return drawable
    }

    /**
     * The flow sends results of these two kinds: one or more Items batches, then one Categories
     * result.
     */
    sealed class IconListResult {
        class Items(val items: List<IconItem>) : IconListResult()
        class Categories(val categories: List<IconEntryList>) : IconListResult()
    }

    fun loadIconList(): Flow<IconListResult> {
        return flow {
            try {
                val iconItemList = arrayListOf<IconItem>()
                val categories = arrayListOf<IconEntryList>()
                var category: IconEntryList? = null
                // With no parser the flow completes without emitting anything.
                val parser = IconPackManager.openIconPackXml(context, resources, packageName, "drawable") ?: return@flow
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }

                    // Start tags with a null name are skipped.
                    when (parser.name ?: continue) {
                        "category" -> {
                            category = IconEntryList(resolveString(resources, parser.getAttributeValue(null, "title")))
                            categories.add(category)
                        }

                        "item" -> {
                            val resourceId = resolveResourceId(resources, parser.getAttributeValue(null, "drawable"))
                            if (resourceId == 0) {
                                continue
                            }

                            val iconItem = IconItem(this@IconPackData, resourceId)
                            // Items that come before any category tag go only into the flat list.
                            category?.addEntry(iconItem)
                            iconItemList.add(iconItem)
                            // At 1001 collected items, a copy is emitted and the list is cleared,
                            // which keeps each batch bounded.
                            if (iconItemList.size > 1000) {
                                emit(IconListResult.Items(ArrayList(iconItemList)))
                                iconItemList.clear()
                            }
                        }
                    }
                }

                // This emits the remaining items, even when there are none, so at least one Items
                // result always comes before Categories.
                emit(IconListResult.Items(ArrayList(iconItemList)))

                // The categories hold every entry added across all batches, not just the last one.
                emit(IconListResult.Categories(categories))
            } catch (e: Exception) {
                // Errors are logged and the flow ends normally, so batches that were already
                // emitted stay with the collector.
                logError(e)
            }
        }.flowOn(Dispatchers.IO)
    }
}
