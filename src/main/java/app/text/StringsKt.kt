/*
 * substringAfter finds the last delimiter through lastIndexOfChar, which uses String.lastIndexOf
 * for case-sensitive Strings and otherwise falls back to the backward scan in lastIndexOfAny.
 */
package app.text

// String search helpers that scan backwards from the end of the sequence.

internal val CharSequence.lastIndex: Int get() = length - 1

internal inline fun CharSequence.lastIndexOfChar(c: Char, startIndex: Int = lastIndex, ignoreCase: Boolean = false): Int =
        if (!ignoreCase && this is String) lastIndexOf(c, startIndex)
        else lastIndexOfAny(charArrayOf(c), startIndex, ignoreCase)

internal inline fun CharSequence.lastIndexOfAny(chars: CharArray, startIndex: Int = lastIndex, ignoreCase: Boolean = false): Int {
    if (!ignoreCase && chars.size == 1 && this is String) return lastIndexOf(chars.single(), startIndex)
    // On an empty sequence lastIndex is -1, so the loop never runs and -1 is returned.
    for (index in startIndex.coerceAtMost(lastIndex) downTo 0) {
        if (chars.any { it.equals(this[index], ignoreCase) }) return index
    }
    return -1
}

internal inline fun String.substringAfter(delimiter: Char, missingDelimiterValue: String = this): String {
    val index = lastIndexOfChar(delimiter)
    // For "a.b.c" and '.', index is 3, giving "c"; with no delimiter, the whole string is returned
    // by default.
    return if (index == -1) missingDelimiterValue else substring(index + 1, length)
}
