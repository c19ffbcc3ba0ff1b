/*
 * A font option identified only by its fontType integer: two instances with equal fontType are
 * equal and share a hashCode.
 */
package dralalio.launcher.text

class StandardFontOption(
        val fontType: Int
) : FontOption() {
    override fun equals(other: Any?) = this === other || (other is StandardFontOption && fontType == other.fontType)

    override fun hashCode() = fontType

    override fun toString() = "StandardFontOption(fontType=$fontType)"
}
