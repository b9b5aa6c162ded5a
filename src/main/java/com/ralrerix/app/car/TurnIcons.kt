package com.ralrerix.app.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.car.app.navigation.model.Maneuver
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the maneuver arrows, lane strips and action glyphs at runtime in the requested color.
 *
 * Geometry — in a normalised 0..1 icon space, rotated by the maneuver bearing (straight = up,
 * right = +x, left = -x):
 *   #1 shaft from the bottom up to the corner, #2 a linear elbow that turns at the intersection and
 *   heads straight down the new road, #3 big triangular arrowhead on the elbow tip.
 */
object TurnIcons {

    /** Turn-by-turn blue. */
    const val BLUE = 0xFF2F8FE6.toInt()

    /**
     * A maneuver glyph of [size] px. [background] adds a rounded-square chip behind the glyph.
     */
    fun maneuver(
        type: Int,
        exitAngle: Int?,
        size: Int,
        color: Int = Color.WHITE,
        background: Int? = null,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s = size.toFloat()
        if (background != null) {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = background }
            canvas.drawRoundRect(RectF(0f, 0f, s, s), s * 0.22f, s * 0.22f, bg)
            // Inner glyph gets a touch of padding inside the chip.
            val pad = s * 0.12f
            // 0.12 + 0.76 + 0.12 = 1, so the full-size drawing lands centred with equal margins;
            // at 100 px the glyph spans 12..88.
            canvas.translate(pad, pad)
            canvas.scale(0.76f, 0.76f)
        }
        drawManeuver(canvas, s, type, exitAngle, color)
        return bmp
    }

    private fun stroke(s: Float, color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = s * width
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    private fun drawManeuver(canvas: Canvas, s: Float, type: Int, exitAngle: Int?, color: Int) {
        if (Maneuvers.isDestination(type)) return drawPin(canvas, s, type, color)
        if (Maneuvers.isRoundabout(type)) return drawRoundabout(canvas, s, type, exitAngle, color)
        // A type with no arrow angle falls back to straight up.
        drawArrow(canvas, s, Maneuvers.arrowAngle(type) ?: 0f, color, 0.13f, 0.5f)
    }

    /**
     * Straight arrow head-UP, rotated by [angle] (0 = straight up, ±90 = right/left); [cx] is the
     * shaft's horizontal position in 0..1 (0.5 centred, smaller = left) and [width] the stroke weight —
     * the same drawing doubles as the primary lane glyph and the faint secondary lane arrows.
     */
    fun drawArrow(canvas: Canvas, s: Float, angle: Float, color: Int, width: Float, cx: Float) {
        val paint = stroke(s, color, width)
        val fillPaint = fill(color)
        // Shaft direction (rotated).
        val dx: Float
        val dy: Float
        val tailY: Float
        val elbowY: Float
        // The U-turn branch returns, so these are read only after the else branch has assigned
        // them.
        when {
            // U-turn: a hairpin.
            (angle <= -179f || angle >= 179f) -> {
                // Negative angles put the shaft on the right and bend over the top to the left;
                // positive angles mirror it.
                val left = if (angle < 0f) -1f else 1f
                val ox = cx - 0.16f * left
                val ex = cx + 0.16f * left
                val path = Path().apply {
                    moveTo(ox * s, 0.92f * s)
                    lineTo(ox * s, 0.42f * s)
                    // The rect is centred on cx at y 0.42, where the shaft stops; the start angle
                    // picks the shaft's side and a positive sweep runs clockwise over the top.
                    arcTo(
                        RectF(min(ox, ex) * s, 0.26f * s, max(ox, ex) * s, 0.58f * s),
                        if (left < 0f) 0f else 180f,
                        if (left < 0f) -180f else 180f,
                    )
                    lineTo(ex * s, 0.56f * s)
                }
                canvas.drawPath(path, paint)
                // The head points straight down (0, 1) at the end of the descending leg.
                drawHead(canvas, s, ex, 0.56f, 0f, 1f, fillPaint, width)
                return
            }
            else -> {
                val rad = Math.toRadians(angle.toDouble())
                dx = sin(rad).toFloat()
                // Screen y grows downward, hence the minus: 0° gives (0, -1), up, and 90° gives
                // (1, 0), right.
                dy = -cos(rad).toFloat()
                tailY = if (angle == 0f) 0.92f else 0.95f
                elbowY = if (angle == 0f) 0.30f else 0.55f
            }
        }
        // The elbow runs headLen along the turn direction; the head sits at its end.
        val headLen = if (angle == 0f) 0f else 0.27f
        val baseX = cx + dx * headLen
        val baseY = elbowY + dy * headLen
        val path = Path().apply {
            moveTo(cx * s, tailY * s)
            lineTo(cx * s, elbowY * s)
            if (headLen > 0f) lineTo(baseX * s, baseY * s)
        }
        canvas.drawPath(path, paint)
        drawHead(canvas, s, baseX, baseY, dx, dy, fillPaint, width)
    }

    /** Wide triangular head whose tip sits 1.7 stroke-widths ahead of its base (base at the line end). */
    private fun drawHead(
        canvas: Canvas,
        s: Float,
        baseX: Float,
        baseY: Float,
        dx: Float,
        dy: Float,
        paint: Paint,
        width: Float,
    ) {
        // (dx, dy) must be unit length; the base corners lie on the perpendicular (-dy, dx). Width
        // 0.13 gives a head 0.221 long and 0.377 wide.
        val head = width * 1.7f
        val halfW = width * 1.45f
        val path = Path().apply {
            moveTo((baseX + dx * head) * s, (baseY + dy * head) * s)
            lineTo((baseX - dy * halfW) * s, (baseY + dx * halfW) * s)
            lineTo((baseX + dy * halfW) * s, (baseY - dx * halfW) * s)
            close()
        }
        canvas.drawPath(path, paint)
    }

    /** Roundabout: a ring with an exit arrow branching off the approach side. */
    private fun drawRoundabout(canvas: Canvas, s: Float, type: Int, exitAngle: Int?, color: Int) {
        // Ring.
        val ring = stroke(s, (color and 0xFFFFFF) or (0x77 shl 24), 0.07f)
        canvas.drawCircle(0.5f * s, 0.42f * s, 0.2f * s, ring)
        // Entry stub from the bottom, then the exit arrow branching onto the ring.
        val exitStroke = stroke(s, color, 0.12f)
        // The exit-only types always exit at 90°; otherwise a null exitAngle means 180°.
        val deg = if (type == Maneuver.TYPE_ROUNDABOUT_EXIT_CW || type == Maneuver.TYPE_ROUNDABOUT_EXIT_CCW) 90 else exitAngle ?: 180
        // The entry-only types take a fixed quarter sweep and ignore deg.
        val quarterExit = type == Maneuver.TYPE_ROUNDABOUT_ENTER_CCW || type == Maneuver.TYPE_ROUNDABOUT_ENTER_CW
        // Entry stub plus the exit arrow drawn as sweep + linear head (same geometry as [drawArrow]).
        val entryY = 0.62f
        val path = Path().apply {
            moveTo(0.5f * s, 0.95f * s)
            lineTo(0.5f * s, entryY * s)
        }
        // Same centre (0.5, 0.42) and radius 0.2 as the ring, and its bottom point is exactly
        // entryY, so the arc continues from the stub without a jump.
        val rim = RectF(0.3f * s, (0.42f - 0.2f) * s, 0.7f * s, entryY * s)
        if (quarterExit) {
            // Quarter sweep to the ring's right side, head pointing up.
            path.arcTo(rim, 90f, -90f)
            canvas.drawPath(path, exitStroke)
            drawHead(canvas, s, 0.7f, 0.42f, 0f, -1f, fill(color), 0.1f)
            return
        }
        // Sweeping -deg from the ring's bottom (90°) ends at centre + 0.2 × (sin deg, cos deg), so
        // the head below continues radially from that point; deg 180 ends at the top, (0.5, 0.22).
        path.arcTo(rim, 90f, -deg.toFloat())
        // Exit arrow head.
        val rad = Math.toRadians(deg.toDouble())
        val sdx = sin(rad).toFloat()
        val sdy = cos(rad).toFloat()
        // The head base sits 0.14 beyond the ring on the same radius, 0.5 + (0.2 + 0.14) × sin;
        // deg 90 gives (0.84, 0.42), pointing right.
        val headBaseX = sdx * 0.2f + 0.5f + sdx * 0.14f
        val headBaseY = 0.2f * sdy + 0.42f + 0.14f * sdy
        path.lineTo(headBaseX * s, headBaseY * s)
        canvas.drawPath(path, exitStroke)
        drawHead(canvas, s, headBaseX, headBaseY, sdx, sdy, fill(color), 0.11f)
    }

    /** Destination pin (optionally offset with a side bar for arrive-left / arrive-right). */
    private fun drawPin(canvas: Canvas, s: Float, type: Int, color: Int) {
        val lean = when (type) {
            Maneuver.TYPE_DESTINATION_LEFT -> -0.12f
            Maneuver.TYPE_DESTINATION_RIGHT -> 0.12f
            else -> 0f
        }
        val cx = 0.5f + lean
        val pin = Path().apply {
            moveTo(cx * s, 0.9f * s)
            lineTo((cx - 0.2f) * s, 0.45f * s)
            // The arc's centre (cx, 0.34) is also the hole's centre; 155° + 230° ends at 25°,
            // mirroring the start point.
            arcTo(RectF((cx - 0.22f) * s, 0.12f * s, (cx + 0.22f) * s, 0.56f * s), 155f, 230f)
            close()
        }
        canvas.drawPath(pin, fill(color))
        // Punch the centre hole.
        val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.TRANSPARENT
            // CLEAR erases everything under the circle to transparent, the background chip
            // included, rather than painting over it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.drawCircle(cx * s, 0.34f * s, 0.08f * s, hole)
        if (lean != 0f) {
            // Side glyph: a vertical bar beside the pin hinting at left/right.
            val gx = (0.5f - lean * 2.2f) * s
            canvas.drawLine(gx, 0.15f * s, gx, 0.92f * s, stroke(s, color, 0.06f))
        }
    }

    /** Lane-guidance strip: one arrow cell per lane, the recommended lane solid/white, others faint. */
    fun lanes(lanes: List<LaneInfo>, modifier: String?, h: Int): Bitmap {
        // An empty list still yields one blank cell; lanes past the twelfth are not drawn.
        val n = lanes.size.coerceIn(1, 12)
        val cellW = (h * 0.75f).toInt()
        val bmp = Bitmap.createBitmap(cellW * n, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (i in 0 until n) {
            val lane = lanes.getOrNull(i) ?: break
            // A lane with no indications is drawn as straight.
            val inds = lane.indications.ifEmpty { listOf("straight") }
            // An invalid lane, or a negative result, leaves every arrow faint; a non-negative
            // result must index into inds.
            val recommended = if (!lane.valid) -1 else Maneuvers.recommendedIndication(inds, modifier)
            // Center the square content box in the cell.
            canvas.save()
            // Content is drawn in an h-wide square shifted left by (h - cellW) / 2, so cx 0.5
            // lands mid-cell: h 100 gives cellW 75 and a centre at 37.5.
            canvas.translate(i * cellW - (h - cellW) / 2f, 0f)
            inds.forEachIndexed { idx, ind ->
                if (idx != recommended) {
                    drawArrow(canvas, h.toFloat(), Maneuvers.laneAngle(ind), 0x66FFFFFF, 0.085f, 0.5f)
                }
            }
            if (recommended >= 0) {
                // Recommended lane: a pure-white arrow drawn over the faint ones.
                drawArrow(canvas, h.toFloat(), Maneuvers.laneAngle(inds[recommended]), Color.WHITE, 0.085f, 0.5f)
            }
            canvas.restore()
            // Separator between lanes.
            if (i > 0) {
                val sep = stroke(h.toFloat(), 0x55FFFFFF, 0.025f)
                // Dashes 0.1h long every 0.2h, giving four per separator, starting at 0.1, 0.3,
                // 0.5 and 0.7 of h.
                var y = 0.1f * h
                while (y < 0.9f * h) {
                    canvas.drawLine(i * cellW.toFloat(), y, i * cellW.toFloat(), y + 0.1f * h, sep)
                    y += 0.2f * h
                }
            }
        }
        return bmp
    }

    // ── Small overlay action icons ───────────────────────────────────────────

    /**
     * Small flat action glyphs in full white stroke/fill.
     */
    fun action(kind: String, size: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s = size.toFloat()
        val white = Color.WHITE
        val p = stroke(s, white, 0.1f)
        // An unknown kind returns a fully transparent bitmap.
        when (kind) {
            "muted", "sound" -> {
                val spk = Path().apply {
                    moveTo(0.12f * s, 0.38f * s); lineTo(0.3f * s, 0.38f * s)
                    lineTo(0.52f * s, 0.18f * s); lineTo(0.52f * s, 0.82f * s)
                    lineTo(0.3f * s, 0.62f * s); lineTo(0.12f * s, 0.62f * s); close()
                }
                canvas.drawPath(spk, fill(white))
                val w = stroke(s, white, 0.07f)
                if (kind == "sound") {
                    canvas.drawArc(RectF(0.4f * s, 0.32f * s, 0.76f * s, 0.68f * s), -50f, 100f, false, w)
                    canvas.drawArc(RectF(0.36f * s, 0.18f * s, 0.92f * s, 0.82f * s), -50f, 100f, false, w)
                } else {
                    canvas.drawLine(0.64f * s, 0.36f * s, 0.9f * s, 0.64f * s, w)
                    canvas.drawLine(0.9f * s, 0.36f * s, 0.64f * s, 0.64f * s, w)
                }
            }
            "recenter" -> {
                val arrow = Path().apply {
                    moveTo(0.5f * s, 0.12f * s)
                    lineTo(0.82f * s, 0.86f * s)
                    lineTo(0.5f * s, 0.7f * s)
                    lineTo(0.18f * s, 0.86f * s)
                    close()
                }
                canvas.drawPath(arrow, fill(white))
            }
            "plus" -> {
                canvas.drawLine(0.22f * s, 0.5f * s, 0.78f * s, 0.5f * s, p)
                canvas.drawLine(0.5f * s, 0.22f * s, 0.5f * s, 0.78f * s, p)
            }
            "minus" -> canvas.drawLine(0.22f * s, 0.5f * s, 0.78f * s, 0.5f * s, p)
        }
        return bmp
    }

    /** FOLLOW cursor arrow — [BLUE] fill with a white outline so it reads on any basemap. */
    fun carArrow(size: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s = size.toFloat()
        val arrow = Path().apply {
            moveTo(0.5f * s, 0.08f * s)
            lineTo(0.84f * s, 0.88f * s)
            lineTo(0.5f * s, 0.7f * s)
            lineTo(0.16f * s, 0.88f * s)
            close()
        }
        canvas.drawPath(arrow, fill(BLUE))
        // The outline is drawn after the fill so it sits on top of the blue edge.
        canvas.drawPath(arrow, stroke(s, Color.WHITE, 0.06f))
        return bmp
    }
}
