/*
 * Parses strings to Double or Float and returns null instead of throwing. Each public extension
 * first runs the private shape check, which trims the string and then walks it with two indices,
 * and calls the standard parser only when the check passes. A NumberFormatException that still
 * escapes is caught and turned into null.
 */
package app.text

/** Checks whether [input] has the shape of a Java floating-point literal, so that parsing it is worth trying. */
private fun isDecimalString(input: String): Boolean {
    var left = 0
    var right = input.length - 1
    // Skip leading and trailing whitespace and control characters
    while (left <= right && input[left] <= ' ') {
        left++
    }
    if (left > right) {
        return false
    }
    // The loop stops at right > left, so one non-blank character always remains. A blank-only
    // string has already returned false.
    while (right > left && input[right] <= ' ') {
        right--
    }
    if (input[left] == '+' || input[left] == '-') {
        left++
    }
    if (left > right) {
        return false
    }
    var isHex = false
    if (input[left] == '0') {
        val next = left + 1
        // A bare "0", with or without a sign, is a complete number.
        if (next > right) {
            return true
        }
        // OR-ing with 0x20 folds ASCII upper case to lower case, so both 0x and 0X start a
        // hexadecimal literal.
        if ((input[next].code or 0x20) == 'x'.code) {
            left += 2
            var pos = left
            while (pos <= right) {
                val c = input[pos]
                if (c !in '0'..'9' && (c.code or 0x20) !in 'a'.code..'f'.code) {
                    break
                }
                pos++
            }
            val hasIntegerDigits = left != pos
            if (pos <= right) {
                val hasFractionDigits: Boolean
                if (input[pos] == '.') {
                    pos++
                    left = pos
                    while (left <= right) {
                        val c = input[left]
                        if (c !in '0'..'9' && (c.code or 0x20) !in 'a'.code..'f'.code) {
                            break
                        }
                        left++
                    }
                    hasFractionDigits = pos != left
                } else {
                    left = pos
                    hasFractionDigits = false
                }
                // At least one hex digit must appear on one side of the point. Setting left to -1
                // marks the shape as rejected.
                if (!hasIntegerDigits && !hasFractionDigits) {
                    left = -1
                }
            } else {
                left = -1
            }
            // A hexadecimal literal needs digits and a binary exponent
            if (left == -1 || left > right) {
                return false
            }
            isHex = true
        }
    }
    if (!isHex) {
        var pos = left
        while (pos <= right && input[pos] in '0'..'9') {
            pos++
        }
        val hasIntegerDigits = left != pos
        if (pos > right) {
            left = pos
        } else {
            val hasFractionDigits: Boolean
            if (input[pos] == '.') {
                pos++
                left = pos
                while (left <= right && input[left] in '0'..'9') {
                    left++
                }
                hasFractionDigits = pos != left
            } else {
                left = pos
                hasFractionDigits = false
            }
            if (!hasIntegerDigits && !hasFractionDigits) {
                // Without any digits only NaN or Infinity may follow
                val special = when (right) {
                    left + 2 -> "NaN"
                    left + 7 -> "Infinity"
                    else -> null
                }
                left = if (special == null || input.indexOf(special, left, false) != left) -1 else right + 1
            }
        }
        if (left == -1) {
            return false
        }
        // Everything was consumed as digits with an optional point, e.g. "12.5", "7." or ".5", so
        // neither an exponent nor a suffix follows.
        if (left > right) {
            return true
        }
    }
    var pos = left + 1
    val marker = input[left].code or 0x20
    // After the digits, a decimal literal may only continue with e/E and a hexadecimal one only
    // with p/P.
    if (marker != (if (isHex) 'p'.code else 'e'.code)) {
        // A decimal literal may end with a single f/d type suffix
        return !isHex && (marker == 'f'.code || marker == 'd'.code) && pos > right
    }
    if (pos > right) {
        return false
    }
    // An optional exponent sign is skipped, and a sign with nothing after it, as in "1e-", is
    // rejected.
    if (input[pos] == '+' || input[pos] == '-') {
        pos = left + 2
        if (pos > right) {
            return false
        }
    }
    while (pos <= right && input[pos] in '0'..'9') {
        pos++
    }
    if (pos > right) {
        return true
    }
    // Exactly one character may follow the exponent digits, and it must be an f/d suffix, e.g.
    // "1e5f".
    if (pos == right) {
        val suffix = input[pos].code or 0x20
        return suffix == 'f'.code || suffix == 'd'.code
    }
    return false
}
fun String.parseDoubleOrNull(): Double? = try {
    if (isDecimalString(this)) toDouble() else null
} catch (ignored: NumberFormatException) {
    null
}
fun String.parseFloatOrNull(): Float? = try {
    // Uses the same pre-check and fallback as parseDoubleOrNull, but parses to Float.
    if (isDecimalString(this)) toFloat() else null
} catch (ignored: NumberFormatException) {
    null
}
