package weather

/** The title row of a [ListScreen]. */
class ScreenHeader(val title: CharSequence)
