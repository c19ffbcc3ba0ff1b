/*
 * Function object that returns the given String unchanged, typed as CharSequence.
 */
package weather

internal object StringToCharSequence : (String) -> CharSequence {
    override fun invoke(str: String): CharSequence { return str }
}
