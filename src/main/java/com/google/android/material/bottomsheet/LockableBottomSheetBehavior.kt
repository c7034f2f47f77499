/*
 * Adds a locked flag to the bottom sheet behavior. While the flag is true, the sheet ignores touch
 * drags, nested scrolls and flings, so it stays where it is. While it is false, every call goes to
 * the parent behavior. The flag is read on each event, so changing it affects the very next event.
 */
package com.google.android.material.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

class LockableBottomSheetBehavior<T : View>(context: Context, attrs: AttributeSet) : BottomSheetBehavior<T>(context, attrs) {

    var locked = false

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: T, event: MotionEvent): Boolean {
        // Returning false leaves the touch with the child views instead of letting the behavior
        // start dragging the sheet.
        return if (locked) false else super.onInterceptTouchEvent(parent, child, event)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: T, event: MotionEvent): Boolean {
        return if (locked) false else super.onTouchEvent(parent, child, event)
    }

    override fun onStartNestedScroll(parent: CoordinatorLayout, child: T, directTargetChild: View, target: View, axes: Int): Boolean {
        return if (locked) false else super.onStartNestedScroll(parent, child, directTargetChild, target, axes)
    }

    /**
     * Skipping super leaves consumed untouched, so the scrolling child keeps the whole dy.
     */
    override fun onNestedPreScroll(parent: CoordinatorLayout, child: T, target: View, dx: Int, dy: Int, consumed: IntArray) {
        if (!locked)
            super.onNestedPreScroll(parent, child, target, dx, dy, consumed)
    }

    override fun onStopNestedScroll(parent: CoordinatorLayout, child: T, target: View) {
        if (!locked)
            super.onStopNestedScroll(parent, child, target)
    }

    /**
     * Returning false lets the nested child handle the fling itself rather than the sheet
     * settling.
     */
    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: T, target: View, velocityX: Float, velocityY: Float): Boolean {
        return if (locked)
            false
        else
            super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

}
