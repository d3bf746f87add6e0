/*
 * Converts dp to whole pixels using the system density. For example, 10 dp at density 2.5 gives
 * 25.
 */
package util

import android.content.res.Resources
import kotlin.math.roundToInt

object DisplayUtil {
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
