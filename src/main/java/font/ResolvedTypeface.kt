/*
 * Captures a ResolveResult's value at construction; isStale reports when the result now holds a
 * different object, compared by identity.
 */
package font

import android.graphics.Typeface

import state.ResolveResult

internal class ResolvedTypeface(private val resolveResult: ResolveResult) {
    private val typeface: Any? = resolveResult.value
    fun getTypeface(): Typeface {
        return typeface as Typeface
    }

    fun isStale(): Boolean {
        return resolveResult.value !== typeface
    }
}
