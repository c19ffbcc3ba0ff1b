package dralalio.launcher.scrollbar

/**
 * A marker section for the `none` label in the fast scroller.
 */
class NoneSection : NavItem(ItemKind.NONE) {
    override val id: Long = 25769803776L
    override val title: CharSequence = "NONE"
    
    /**
     * All instances are equal, and they share a hash from the constant id.
     */
    override fun equals(other: Any?) = (other is NoneSection)
    override fun hashCode() = id.hashCode()
}
