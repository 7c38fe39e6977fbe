/*
 * A ConstraintLayout whose background is a rounded, stroked GradientDrawable, wrapped in a
 * RippleDrawable on API 21 and above. Styled attributes are read once, in the constructor, into
 * five properties delegated to InvalidatingProperty. Setting any of these properties rebuilds the
 * whole background and then invalidates the view.
 */
package com.evbelor.ads.library.core

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.AttributeSet

import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.evbelor.ads.library.R

class BorderedConstraintLayout @JvmOverloads constructor(
context: Context,
attrs: AttributeSet? = null,
@AttrRes defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

private var defaultValue: Int = 0
/**
 * Must be declared before the delegated properties, because property initializers run in
 * declaration order and each of them reads from this TypedArray.
 */
private var attributes: TypedArray = context.obtainStyledAttributes(
    attrs,
    R.styleable.BorderedTextView
)

var fillColor: Int by InvalidatingProperty(
    this,
    attributes.getInt(R.styleable.BorderedTextView_fill_color, defaultValue)
) {
    applyBackground()
}

var strokeColor: Int by InvalidatingProperty(
    this,
    attributes.getInt(R.styleable.BorderedTextView_stroke_color, defaultValue)
) {
    applyBackground()
}

/**
 * getDimension returns pixels, which toInt truncates, so 10.7 becomes 10; without the attribute
 * the stroke is 10 px.
 */
var strokeWidth: Int by InvalidatingProperty(
    this,
    attributes.getDimension(R.styleable.BorderedTextView_stroke_width, 10f).toInt()
) {
    applyBackground()
}

var cornerRadius: Float by InvalidatingProperty(
    this,
    attributes.getDimension(R.styleable.BorderedTextView_corner_radius, 0f)
) {
    applyBackground()
}

var rippleColor: Int by InvalidatingProperty(
    this,
    attributes.getColor(R.styleable.BorderedTextView_ripple_color, Color.parseColor("#0D000000"))
) {
    applyBackground()
}

/**
 * A single empty state set matches every view state, so the ripple always uses rippleColor; the
 * list is rebuilt on each read.
 */
private val rippleColorStateList: ColorStateList
    get() = ColorStateList(
        arrayOf(intArrayOf()),
        intArrayOf(rippleColor)
    )

private fun applyBackground() {
    var drawable: Drawable = GradientDrawable().apply {
        cornerRadius = this@BorderedConstraintLayout.cornerRadius
        setStroke(strokeWidth, strokeColor)
        setColor(fillColor)
    }

    // Below API 21 the plain shape is used with no ripple; with a null mask the ripple is clipped
    // to the rounded content layer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable = RippleDrawable(
            rippleColorStateList,
            drawable,
            null
        )
    }
    background = drawable
}

/**
 * Placed after every property so all delegates exist before applyBackground reads them; after
 * recycle the attributes must not be read again.
 */
init {
    applyBackground()
    attributes.recycle()
}
}
