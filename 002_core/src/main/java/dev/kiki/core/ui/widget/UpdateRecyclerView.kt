/*
 * Extends RecyclerView so that vertical flings are slowed to two thirds of their velocity, while
 * horizontal flings are left unchanged.
 */
package dev.kiki.core.ui.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

class UpdateRecyclerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attr, defStyleAttr) {
    companion object {
        private const val VELOCITY_RATIO = 0.6666667F
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // For example, a vertical fling of 3000 px/s becomes 2000 px/s.
        return super.fling(velocityX, (VELOCITY_RATIO * velocityY).toInt())
    }
}
