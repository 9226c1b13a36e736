/*
 * Maps a number to a one-character string: 65.9 truncates to 65, giving "A".
 */
package ad.cache

object CharToStringMapper : (Number)->String { override fun invoke(p1: Number): String = p1.toInt().toChar().toString() }
