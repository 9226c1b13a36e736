/*
 * Picks the measure policy for a row: it reuses one shared instance when both arguments equal the
 * defaults, and otherwise builds a new one through z_2.m.
 */
package app.layout

import R.a_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.layout.F_2
import app.layout.b_2
import app.layout.i_2
import app.layout.q_2
import app.layout.z_2

// Shared policy for rows that use the default arrangement and vertical alignment.
private val DefaultRowMeasurePolicy =
    z_2.m(
        q_2.Horizontal,
        { totalSize, size, layoutDirection, density, outPosition ->
            b_2.a.b().b(density, totalSize, size, layoutDirection, outPosition)
        },
        b_2.a.b().a(),
        F_2.Wrap,
        i_2.a.b(a_2.a.j())
    )

@Composable
internal fun rowMeasurePolicy(
    horizontalArrangement: b_2.d_2,
    verticalAlignment: a_2.c_2
) = remember(horizontalArrangement, verticalAlignment) {
    // Because remember keys on both arguments, this check runs again, and any new policy is built
    // again, only when one of them changes.
    if (horizontalArrangement == b_2.a.b() && verticalAlignment == a_2.a.j()) {
        DefaultRowMeasurePolicy
    } else {
        // Same shape as the shared policy, except that the lambda and the second argument come
        // from horizontalArrangement and the last argument comes from verticalAlignment.
        z_2.m(
            q_2.Horizontal,
            { totalSize, size, layoutDirection, density, outPosition ->
                horizontalArrangement.b(density, totalSize, size, layoutDirection, outPosition)
            },
            horizontalArrangement.a(),
            F_2.Wrap,
            i_2.a.b(verticalAlignment)
        )
    }
}
