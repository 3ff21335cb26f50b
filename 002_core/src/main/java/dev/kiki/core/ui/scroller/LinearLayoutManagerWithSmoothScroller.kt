/*
 * Supplies a LinearLayoutManager whose smooth scrolls end with the target item aligned to the
 * start of a vertical list. The default scroller would only bring the item into view at whichever
 * edge is nearest.
 */
package dev.kiki.core.ui.scroller

import android.content.Context
import android.graphics.PointF
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutManagerWithSmoothScroller constructor(context: Context,  orientation : Int =VERTICAL,reverseLayout: Boolean = false) : LinearLayoutManager(context,orientation,reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        // A new scroller is built for each request, and the position comes from the caller.
        val startSmoothScroller = PositionSmoothScroller(recyclerView.context)
        startSmoothScroller.targetPosition = position
        startSmoothScroll(startSmoothScroller)
    }

    private inner class PositionSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        /**
         * Delegates to the outer layout manager, which accounts for orientation and reverse
         * layout, to get the direction toward the target.
         */
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@LinearLayoutManagerWithSmoothScroller
                .computeScrollVectorForPosition(targetPosition)
        }

        /**
         * SNAP_TO_START puts the target's top at the list's top. Horizontal snapping keeps the
         * LinearSmoothScroller default.
         */
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }
}
