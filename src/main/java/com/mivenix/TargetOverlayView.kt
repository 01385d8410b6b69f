package com.mivenix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * 타겟 오버레이: 콘텐츠 영역 안에 정사각 타겟 박스와 중심 십자선을 그리고
 * 박스 밖은 어둡게 칠한다.
 *
 * 콘텐츠 영역은 뷰 안에서 imageAspect(가로/세로) 비율을 유지하며 가운데 맞춘다.
 *
 * 좌표(cx,cy)는 화면 콘텐츠 영역(크롭 없음)에 대한 0~1 비율. 드래그로 이동,
 * 손을 떼면 콜백으로 (비율 좌표, 화면 픽셀)을 돌려준다.
 */
class TargetOverlayView(context: Context) : View(context) {

    /** 손을 떼었을 때: (비율 좌표 cx, cy, 화면 픽셀 x, y) */
    var onTargetMoved: ((Float, Float, Float, Float) -> Unit)? = null

    // 콘텐츠 영역의 가로/세로 비율
    var imageAspect: Float = 3f / 4f
        set(v) { if (field != v) { field = v; invalidate() } }

    /**
     * cx and cy have no setters, so assigning them does not redraw until invalidate() is called.
     */
    var cx = 0.5f          // 0~1, 콘텐츠 좌우 중심 비율
    var cy = 0.5f          // 0~1, 콘텐츠 상하 중심 비율
    /**
     * Fraction of the content's shorter side. For example, 0.15 on a 300×400 area gives a 45 px
     * box.
     */
    var size = 0.15f       // 짧은 변 대비 박스 크기
        set(v) { field = v; invalidate() }
    var color = Color.LTGRAY
        set(v) { if (field != v) { field = v; invalidate() } }

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val dim = Paint().apply { this.color = Color.argb(90, 0, 0, 0) }

    /** 뷰 안에서 imageAspect 비율을 유지하며 가운데 맞춘 콘텐츠 영역 */
    fun contentRect(): RectF {
        val vw = width.toFloat(); val vh = height.toFloat()
        // Before layout this is empty, so drawing and touch do nothing.
        if (vw <= 0f || vh <= 0f) return RectF()
        val a = imageAspect
        // Example: a 1080×1920 view with aspect 0.75 has 0.5625 < 0.75, so the height is 1080/0.75
        // = 1440 and the top is 240.
        return if (vw / vh > a) {
            val cw = vh * a; RectF((vw - cw) / 2, 0f, (vw + cw) / 2, vh)
        } else {
            val ch = vw / a; RectF(0f, (vh - ch) / 2, vw, (vh + ch) / 2)
        }
    }

    private fun targetRect(r: RectF): RectF {
        val s = size * min(r.width(), r.height())
        // Only the drawn center is clamped to keep the box inside; near edges it can differ from
        // cx, cy.
        val x = (r.left + cx * r.width()).coerceIn(r.left + s / 2, r.right - s / 2)
        val y = (r.top + cy * r.height()).coerceIn(r.top + s / 2, r.bottom - s / 2)
        return RectF(x - s / 2, y - s / 2, x + s / 2, y + s / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val r = contentRect()
        if (r.isEmpty) return
        val t = targetRect(r)

        // 타겟 밖을 어둡게 → 박스 영역 시각화
        canvas.drawRect(r.left, r.top, r.right, t.top, dim)
        // The left and right strips span only t.top..t.bottom, so no area is darkened twice.
        canvas.drawRect(r.left, t.bottom, r.right, r.bottom, dim)
        canvas.drawRect(r.left, t.top, t.left, t.bottom, dim)
        canvas.drawRect(t.right, t.top, r.right, t.bottom, dim)

        // 타겟: 정사각 사각형 + 중심 십자선
        stroke.color = color; thin.color = color
        canvas.drawRect(t, stroke)
        val cxp = t.centerX(); val cyp = t.centerY()
        // Each arm runs from the box edge to 0.8× width from the center, sticking out 0.3× width.
        val arm = t.width() * 0.8f
        canvas.drawLine(cxp - arm, cyp, cxp - t.width() / 2, cyp, thin)
        canvas.drawLine(cxp + t.width() / 2, cyp, cxp + arm, cyp, thin)
        canvas.drawLine(cxp, cyp - arm, cxp, cyp - t.height() / 2, thin)
        canvas.drawLine(cxp, cyp + t.height() / 2, cxp, cyp + arm, thin)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val r = contentRect()
        if (r.isEmpty) return false
        when (e.actionMasked) {
            // DOWN must return true or MOVE and UP are not delivered.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                cx = ((e.x - r.left) / r.width()).coerceIn(0f, 1f)
                cy = ((e.y - r.top) / r.height()).coerceIn(0f, 1f)
                invalidate()
                if (e.actionMasked == MotionEvent.ACTION_UP)
                    // The callback fires only on UP. cx and cy are clamped to 0..1, but e.x and
                    // e.y are raw and may lie outside the content.
                    onTargetMoved?.invoke(cx, cy, e.x, e.y)
                return true
            }
        }
        return super.onTouchEvent(e)
    }
}
