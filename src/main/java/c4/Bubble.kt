/*
 * Draws a coloured bubble from two drawable resources. Both resources are kept at this drawable's
 * bounds, and the padding comes from the mask.
 */
package c4

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import sa.saheb.student.R

// The text bubble: the mask drawn in its colour over the shadow; its padding is the mask's.
class BubbleDrawable(context: Context) : Drawable() {
    private val mask = context.getDrawable(R.drawable.amu_bubble_mask)!!
    private val shadow = context.getDrawable(R.drawable.amu_bubble_shadow)!!
    @JvmField var color = Color.WHITE

    /**
     * Order matters. The mask paints the shape, the colour fills it, and the shadow goes on last
     * so it keeps its own colours.
     */
    override fun draw(canvas: Canvas) {
        mask.draw(canvas)
        // SRC_IN keeps the colour only where pixels are already painted, scaled by their alpha.
        // The mask's shape therefore becomes solid color.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
        shadow.draw(canvas)
    }

    /**
     * Both layers follow every bounds change, so they always fill exactly this drawable.
     */
    override fun onBoundsChange(bounds: Rect) {
        mask.bounds = bounds
        shadow.bounds = bounds
    }

    override fun getPadding(padding: Rect) = mask.getPadding(padding)

    /**
     * Alpha and colour filters have no effect; only color changes how the bubble looks.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
