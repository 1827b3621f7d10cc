// Stand-in for Compose graphics internals: draw scope, shape outlines, draw style and blend mode.
package unnamed

interface DrawingScope {
    fun drawPath(path: Any, color: Long, style: FillDrawStyle, blendMode: Int)
    fun drawRect(color: Long, topLeft: Long, size: Long, alpha: Float, style: FillDrawStyle, blendMode: Int)
    fun drawRoundRect(color: Long, topLeft: Long, size: Long, cornerRadius: Long, style: FillDrawStyle, blendMode: Int)
}

class RectBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)

// Corner radii pack x in the high 32 bits and y in the low 32 bits of each float pair.
class RoundedBounds(val left: Float, val top: Float, val right: Float, val bottom: Float, val topLeftRadius: Long) {
    fun width() = right - left
    fun height() = bottom - top
}

abstract class ShapeOutline

class PathOutline(val path: Any) : ShapeOutline()

class RectOutline(val rect: RectBounds) : ShapeOutline()

class RoundedOutline(val roundRect: RoundedBounds, val path: Any? = null) : ShapeOutline()

class FillDrawStyle private constructor() {
    companion object {
        @JvmField
        val INSTANCE = FillDrawStyle()
    }
}

object BlendModes {
    // SrcOver, as in Compose's BlendMode.
    const val defaultMode = 3
}
