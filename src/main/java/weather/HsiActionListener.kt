package weather

/**
 * Marks home screen items whose view handles its own touches (a hosted widget, media controls):
 * the list does not treat a tap on them as a tap on the item.
 */
interface HsiActionListener
