/*
 * Builds the look of buttons: a text color list that switches to a disabled color, and a
 * background that draws pressed, enabled and fallback shapes with one corner radius. createButton
 * puts both on a label widget and sets a click listener built from the given callback.
 * createBackground picks the stroke and the pressed fill by checking whether the base color is one
 * of four theme colors; any other color is pressed to a darker shade made by darken. palette holds
 * six fixed colors.
 */
package app.punch;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function0;
import widgets.Widgets;

public abstract class ButtonStyles {
    /**
     * Six colors built with Color.rgb, so each has full alpha (255).
     */
    public static final int[] palette = {
        Color.rgb(224, 67, 0),
        Color.rgb(29, 78, 216),
        Color.rgb(21, 128, 61),
        Color.rgb(126, 34, 206),
        Color.rgb(190, 24, 93),
        Color.rgb(15, 118, 110)
    };

    public static final ColorStateList buildTextColors(int foregroundColor) {
        // ColorStateList uses the first state set that matches, so the enabled entry must come
        // first; the empty set matches any state and so covers disabled views.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_enabled},
            new int[0]
        };
        int[] colors = new int[]{foregroundColor, Theme.textDisabled};
        return new ColorStateList(states, colors);
    }

    public static final TextView createButton(AppCompatActivity activity, String label, int foregroundColor, Function0 onClick) {
        TextView button = Widgets.label(activity, label, 15f, foregroundColor, true);
        button.setGravity(android.view.Gravity.CENTER);
        button.setClickable(true);
        button.setMinHeight(Widgets.dp(activity, 48));
        button.setPadding(
            Widgets.dp(activity, 14),
            Widgets.dp(activity, 10),
            Widgets.dp(activity, 14),
            Widgets.dp(activity, 10)
        );
        // A stroke is passed in, so the null-stroke branch of createBackground is not taken here.
        button.setBackground(createBackground(activity, Theme.surface, Theme.buttonBorder));
        // Because the list depends on the enabled state, setEnabled(false) switches the text to
        // Theme.textDisabled without any other call.
        button.setTextColor(buildTextColors(foregroundColor));
        button.setOnClickListener(new ClickActionListener(onClick, 0));
        return button;
    }

    public static final StateListDrawable createBackground(AppCompatActivity activity, int normalColor, Integer strokeColor) {
        float radius = Widgets.dp(activity, 12);
        Integer actualStrokeColor = strokeColor;
        // With no stroke given, the four theme fills get Theme.buttonBorder and any other fill
        // gets no border.
        if (actualStrokeColor == null) {
            if (normalColor != Theme.surface && normalColor != Theme.surfaceAlt
                    && normalColor != Theme.accent && normalColor != Theme.disabledSurface) {
                actualStrokeColor = null;
            } else {
                actualStrokeColor = Theme.buttonBorder;
            }
        }
        int pressedColor;
        // The same four-color test picks the pressed fill: other colors are darkened to 86 percent
        // per channel, and theme colors use Theme.disabledSurface.
        if (normalColor != Theme.surface && normalColor != Theme.surfaceAlt
                && normalColor != Theme.accent && normalColor != Theme.disabledSurface) {
            pressedColor = darken(normalColor);
        } else {
            pressedColor = Theme.disabledSurface;
            // Keep the pressed state visible when the button already uses the disabled color
            if (pressedColor == normalColor) {
                // Each channel is scaled by 0.94 and truncated, and alpha is kept, so 200 becomes
                // 188.
                pressedColor = Color.argb(
                    Color.alpha(pressedColor),
                    (int) (Color.red(pressedColor) * 0.94f),
                    (int) (Color.green(pressedColor) * 0.94f),
                    (int) (Color.blue(pressedColor) * 0.94f)
                );
            }
        }
        StateListDrawable drawable = new StateListDrawable();

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadius(radius);
        if (actualStrokeColor != null) {
            pressed.setStroke(Widgets.dp(activity, 1), actualStrokeColor.intValue());
        }
        // StateListDrawable also uses the first match, so the pressed shape must be added before
        // the enabled one, or an enabled button would never show its pressed look.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

        GradientDrawable enabled = new GradientDrawable();
        enabled.setColor(normalColor);
        enabled.setCornerRadius(radius);
        if (actualStrokeColor != null) {
            enabled.setStroke(Widgets.dp(activity, 1), actualStrokeColor.intValue());
        }
        drawable.addState(new int[]{android.R.attr.state_enabled}, enabled);

        int disabledColor = Theme.disabledSurface;
        Integer disabledStrokeColor = Theme.border;
        GradientDrawable disabled = new GradientDrawable();
        disabled.setColor(disabledColor);
        disabled.setCornerRadius(radius);
        if (disabledStrokeColor != null) {
            disabled.setStroke(Widgets.dp(activity, 1), disabledStrokeColor.intValue());
        }
        // The empty state set matches everything, so it must be added last; it catches disabled
        // views, which always use Theme.disabledSurface with a Theme.border stroke.
        drawable.addState(new int[0], disabled);
        return drawable;
    }

    /**
     * Keeps alpha and multiplies red, green and blue by 0.86 with truncation, so values stay in 0
     * to 255; for example Color.rgb(224, 67, 0) becomes (192, 57, 0).
     */
    public static int darken(int color) {
        return Color.argb(
            Color.alpha(color),
            (int) (Color.red(color) * 0.86f),
            (int) (Color.green(color) * 0.86f),
            (int) (Color.blue(color) * 0.86f)
        );
    }
}
