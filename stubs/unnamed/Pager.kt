// Stand-in for Compose foundation's pager state and snapping constants.
package unnamed

enum class Orientation { Vertical, Horizontal }

enum class LayoutDirection { Ltr, Rtl }

class PagerLayoutInfo(@JvmField val orientation: Orientation, @JvmField val pageSize: Int)

// dragDelta is the drag gesture's distance along the pager's axis in px; negative moves toward later pages.
class PagerScrollState(
    @JvmField val density: DensityConverter, orientation: Orientation, pageSize: Int,
    private val pageSpacing: Int = 0, @JvmField var dragDelta: Float = 0f
) {
    private val layoutInfo = PagerLayoutInfo(orientation, pageSize)

    fun layoutInfo() = layoutInfo
    fun pageSizeWithSpacing() = (layoutInfo.pageSize + pageSpacing).toFloat()
    fun isScrollingForward() = dragDelta < 0
}

object FlingThresholds {
    // dp per second, below which a fling snaps by position.
    const val minVelocity = 400f
}

object SnapTargets {
    const val next = true
    const val previous = 2
}

object SnapThresholds {
    // dp
    const val positionalThreshold = 56f
}
