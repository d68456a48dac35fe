/*
 * Builds and styles single views and drawables in code. @file:JvmName exposes these top-level
 * functions to Java as static methods of Widgets. Sizes given in dp go through applyDimension with
 * the context's display metrics.
 */
@file:JvmName("Widgets")

package widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/** View helpers shared by every screen. */
fun dp(context: Context, value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

fun label(context: Context, text: String, sizeSp: Float, color: Int, bold: Boolean): TextView =
    TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        // Passing the current typeface keeps its family and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

/** A bold label whose digits keep one width, so a ticking clock does not jump. */
fun digitLabel(context: Context, text: String, sizeSp: Float, color: Int): TextView =
    label(context, text, sizeSp, color, true).apply { fontFeatureSettings = "tnum" }

fun inputField(context: Context, hint: String, inputType: Int): EditText =
    EditText(context).apply {
        this.hint = hint
        this.inputType = inputType
    }

fun roundedBackground(context: Context, fill: Int, radiusDp: Float, stroke: Int?): GradientDrawable =
    GradientDrawable().apply {
        setColor(fill)
        // Unlike dp, the radius stays a float, so fractional pixels are kept.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, context.resources.displayMetrics)
        // A null stroke means no border; otherwise the border is 1 dp wide, truncated by dp, e.g.
        // 1 px at density 1.5.
        if (stroke != null) setStroke(dp(context, 1), stroke)
    }

fun iconView(context: Context, drawableRes: Int, tint: Int, sizeDp: Int): ImageView =
    ImageView(context).apply {
        setImageResource(drawableRes)
        setColorFilter(tint)
        // Width and height are both sizeDp, e.g. 24 at density 2 gives a 48 px square.
        layoutParams = ViewGroup.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
    }
