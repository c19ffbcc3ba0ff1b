package weather

/**
 * The launcher button's icon: a glyph tinted on a round background, drawn as a [WidgetIcon] is.
 */
typealias NiagaraIcon = WidgetIcon
