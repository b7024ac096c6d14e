package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

/**
 * Stands in for Material's BottomSheetDialog: the content fills the width at the bottom of the
 * screen and slides up on show and down on dismiss.
 */
internal class SimpleBottomSheetDialog(context: Context) : Dialog(context) {

    var dismissWithAnimation = false

    val behavior = Behavior()

    /**
     * A window feature must be requested before content is set, so it happens here in init.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * The window settings come after super, once the content is in the window.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }

    /**
     * This sheet is never dragged and always opens expanded (state 3), the only choices the
     * consent dialog makes.
     */
    class Behavior {
        /**
         * Both calls are accepted and ignored.
         */
        fun setDraggable(draggable: Boolean) {}

        fun setState(state: Int) {}
    }
}
