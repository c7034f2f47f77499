/*
 * An ImageSpan that changes only drawing and inherits measuring from ImageSpan, so the span still
 * takes the drawable's width.
 */
package com.drasavik.facebook.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Draws its drawable at the top of the line, as a badge beside the next character, instead of on
 * the baseline.
 */
class BadgeSpan(drawable: Drawable) : ImageSpan(drawable) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        // Saving and restoring keeps the translate from shifting whatever the canvas draws after
        // this span.
        canvas.save()
        canvas.translate(x, top.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
