/*
 * Keeps ad content inside an inner FrameLayout that is the real parent of added children, so
 * callers use an ordinary container while the ad view sits one level down. XML attributes and
 * styles go to the inner layout, and the outer frame gets none. Child additions and removals are
 * redirected to the inner layout. insertContainer can slot another ViewGroup between the frame and
 * the inner layout, and removeAllViews and removeView later unwind it.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.AdsUtils
import com.velvovik.sdk.base.CASHandler

abstract class AdContainerLayout(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    defStyleRes: Int
) : FrameLayout(context, null, 0) {

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop, so older versions drop
     * defStyleRes.
     */
    private val innerLayout =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            FrameLayout(context, attrs, defStyle, defStyleRes)
        else
            FrameLayout(context, attrs, defStyle)

    init {
        super.addView(innerLayout)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CASHandler.main(2000) {
            isSelected = true
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        if (params != null && (params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    || params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
        ) {
            // Only logs, with an Error for the stack trace; the WRAP_CONTENT params are still
            // applied below.
            Log.e(
                "CAS.AI",
                "Native View not supported LayoutParams.WRAP_CONTENT size.: ${javaClass.name}",
                Error()
            )
        }
        super.setLayoutParams(params)
    }

    final override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // An empty frame takes the child directly, which is how innerLayout itself gets attached;
        // every other child goes into innerLayout.
        if (super.getChildCount() == 0 || innerLayout == child) {
            super.addView(child, index, params)
        } else {
            innerLayout.addView(child, index, params)
        }
    }

    final override fun removeAllViews() {
        setOnClickListener(null)
        innerLayout.removeAllViews()
        // If innerLayout sits inside an inserted container, drop that container and reattach
        // innerLayout directly.
        if (indexOfChild(innerLayout) < 0) {
            super.removeAllViews()
            AdsUtils.detachFromParent(innerLayout)
            addView(innerLayout, -1, generateDefaultLayoutParams())
        }
    }

    final override fun removeView(child: View) {
        if (child != innerLayout) {
            innerLayout.removeView(child)
            return
        }
        val group = child.parent as? ViewGroup
            ?: return

        if (group == this) super.removeView(child)
        else {
            group.removeView(child)
            super.removeView(group)
        }
    }

    internal fun insertContainer(container: ViewGroup) {
        AdsUtils.detachFromParent(container)
        // The container sits between this frame and innerLayout, which fills it.
        container.addView(prepareContainer(), -1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        super.addView(container, -1, generateDefaultLayoutParams())
    }

    /**
     * Leaves the frame empty, so addView's empty-frame branch attaches the next child directly
     * until innerLayout is placed again.
     */
    internal fun prepareContainer(): ViewGroup {
        setOnClickListener(null)
        super.removeAllViews()
        AdsUtils.detachFromParent(innerLayout)
        return innerLayout
    }
}
