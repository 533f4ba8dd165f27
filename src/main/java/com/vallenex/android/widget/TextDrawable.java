/*
 * Paints a text string centred in its bounds, at a size equal to the bounds' height. It switches
 * between two colours, resolved once from resources, as the view's state changes. Alpha and the
 * colour filter go straight to the single Paint.
 */
package com.vallenex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text, such as an IcoFont glyph, filling its bounds' height: in the first colour,
 * or in the second while its view is focused, pressed or selected.
 */
public class TextDrawable extends Drawable {
    private final String text;
    private final int color;
    private final int activeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(Context context, String text, int colorResId, int activeColorResId) {
        this.text = text;
        this.color = context.getColor(colorResId);
        this.activeColor = context.getColor(activeColorResId);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Text size follows the bounds on every draw, so a resize needs no extra call.
        paint.setTextSize(bounds.height());
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically; with ascent -80 and descent 20, the baseline is centreY + 30.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Any one of focused, pressed or selected picks the active colour; an empty state keeps
        // the first colour.
        int newColor = color;
        for (int s : state) {
            if (s == android.R.attr.state_focused || s == android.R.attr.state_pressed || s == android.R.attr.state_selected) {
                newColor = activeColor;
            }
        }
        // Returning false tells the framework that the unchanged colour needs no redraw.
        if (newColor == paint.getColor()) {
            return false;
        }
        paint.setColor(newColor);
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
