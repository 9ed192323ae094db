/*
 * Draws one of a fixed set of toolbar glyphs directly on a Canvas and gives the view a rounded
 * ripple and a Button role for accessibility. The constructor stores the symbol and tint, sets the
 * label and builds the ripple. update and setCount change that state and invalidate only when
 * something differs. onDraw moves the origin to the view's center and scales by density so that
 * every glyph coordinate is in dp. It paints the focus and hover highlight first, then resets the
 * shared Paint and draws the chosen symbol with the shared Path.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

final class BrowserIcon extends View {
    /**
     * Some constants share a drawing branch in onDraw: BACK and FORWARD, BOOKMARK and BOOKMARKED,
     * and CLEAR and CLOSE.
     */
    enum Symbol {
        SEARCH,
        GLOBE,
        SECURE,
        BACK,
        FORWARD,
        HOME,
        BOOKMARK,
        BOOKMARKED,
        SHARE,
        TABS,
        MENU,
        RELOAD,
        STOP,
        CLEAR,
        CLOSE,
        ADD,
        ALERT
    }

    private static final float STROKE_WIDTH = 1.75f;
    /**
     * Side length in dp of the square ripple mask; at density 2 it becomes a 68 px square.
     */
    private static final int INTERACTION_SIZE = 34;
    private static final float INTERACTION_RADIUS = 12f;
    private static final Typeface TAB_NUMBER =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RippleDrawable ripple;
    private Symbol symbol;
    /**
     * Digits drawn inside the TABS glyph; this stays empty until setCount is called.
     */
    private String count = "";
    private int tint;

    BrowserIcon(Context context, Symbol symbol, String description, int tint) {
        super(context);
        this.symbol = symbol;
        this.tint = tint;
        setLabel(description);
        setFocusable(true);
        setClickable(true);

        float density = getResources().getDisplayMetrics().density;
        // Converts the dp constants to pixels because drawables are sized in pixels.
        int size = Math.round(INTERACTION_SIZE * density);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffffffff);
        shape.setCornerRadius(INTERACTION_RADIUS * density);
        LayerDrawable mask = new LayerDrawable(new Drawable[] { shape });
        // Fixes the mask layer at the interaction size and centers it, so the ripple keeps that
        // size whatever the view's own bounds are.
        mask.setLayerSize(0, size, size);
        mask.setLayerGravity(0, Gravity.CENTER);
        // The content is null, so the ripple only paints feedback and the mask only limits where
        // it spreads.
        ripple = new RippleDrawable(rippleColor(tint), null, mask);
        setBackground(ripple);
    }

    void update(Symbol symbol, String description, int tint) {
        // Returns early when the symbol, tint and label all match what is already set, which
        // avoids a redraw.
        if (this.symbol == symbol && this.tint == tint &&
                description.contentEquals(getContentDescription())) return;
        this.symbol = symbol;
        // The ripple color is rebuilt only when the tint changes, because it is derived from the
        // tint.
        if (this.tint != tint) {
            this.tint = tint;
            ripple.setColor(rippleColor(tint));
        }
        setLabel(description);
        invalidate();
    }

    void setCount(int count, boolean privateMode) {
        String value = Integer.toString(count);
        // For example, count 1 in private mode gives "Switch tabs, 1 private tab", and count 3
        // otherwise gives "Switch tabs, 3 open tabs".
        String description = "Switch tabs, " + value +
                (privateMode ? " private " : " open ") +
                (count == 1 ? "tab" : "tabs");
        // Only a change in the digits needs a redraw; a change of private mode alone only replaces
        // the label below.
        if (!value.equals(this.count)) {
            this.count = value;
            invalidate();
        }
        if (!description.contentEquals(getContentDescription())) setLabel(description);
    }

    /**
     * Keeps the content description and the tooltip identical.
     */
    private void setLabel(String description) {
        setContentDescription(description);
        setTooltipText(description);
    }

    private static ColorStateList rippleColor(int tint) {
        // Keeps the tint's RGB but drops its alpha, using a fixed alpha of 42 out of 255 so the
        // ripple is a faint wash of the icon color.
        return ColorStateList.valueOf(Color.argb(42,
                Color.red(tint), Color.green(tint), Color.blue(tint)));
    }

    /**
     * Accessibility services announce this view as a button.
     */
    @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawInteraction reads the focused, activated, hovered and enabled states at draw time,
        // so any state change needs a repaint.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // After these two steps one unit equals one dp from the center; at density 3, x = 8 lands
        // 24 px right of center.
        canvas.scale(density, density);
        drawInteraction(canvas);
        paint.setColor(tint);
        // A disabled icon is drawn at alpha 82 instead of fully opaque.
        paint.setAlpha(isEnabled() ? 255 : 82);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Every draw starts from STROKE style; branches that switch to FILL only affect the
        // current frame because the paint is reset above.
        switch (symbol) {
            case SEARCH:
                canvas.drawCircle(-1.9f, -1.9f, 5.65f, paint);
                canvas.drawLine(2.1f, 2.1f, 7.6f, 7.6f, paint);
                break;
            case GLOBE:
                canvas.drawCircle(0, 0, 8f, paint);
                canvas.drawOval(-3.6f, -8f, 3.6f, 8f, paint);
                canvas.drawLine(-8f, 0, 8f, 0, paint);
                break;
            case SECURE:
                canvas.drawRoundRect(-6f, -1f, 6f, 8f, 2f, 2f, paint);
                canvas.drawArc(-3.5f, -8.5f, 3.5f, 0f, 180f, 180f, false, paint);
                canvas.drawLine(-3.5f, -4.2f, -3.5f, -1f, paint);
                canvas.drawLine(3.5f, -4.2f, 3.5f, -1f, paint);
                break;
            case BACK:
            case FORWARD:
                // Arrow points the other way in right-to-left layouts
                float direction = symbol == Symbol.BACK ? 1f : -1f;
                // BACK in a left-to-right layout gives direction 1, so the tip sits at x = -6 and
                // the arrow points left; right-to-left flips both values.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) direction = -direction;
                float x = direction * -6f;
                line(canvas, 0, -6f, x, 0, 0, 6f);
                canvas.drawLine(direction * -5.5f, 0, direction * 7.5f, 0, paint);
                break;
            case HOME:
                line(canvas, -8f, -1f, 0, -8f, 8f, -1f);
                // Outline of the house body, including the door notch between x = -2 and x = 2.
                line(canvas, -6f, -2f, -6f, 7f, -2f, 7f,
                        -2f, 2f, 2f, 2f, 2f, 7f, 6f, 7f, 6f, -2f);
                break;
            case BOOKMARK:
            case BOOKMARKED:
                // BOOKMARKED fills the same ribbon outline that BOOKMARK strokes.
                if (symbol == Symbol.BOOKMARKED) {
                    paint.setStyle(Paint.Style.FILL);
                }
                line(canvas, -5.5f, 8f, -5.5f, -7.5f, 5.5f, -7.5f, 5.5f, 8f, 0, 4f, -5.5f, 8f);
                break;
            case SHARE:
                canvas.drawLine(-4.8f, -1.05f, 4.2f, -5.45f, paint);
                canvas.drawLine(-4.8f, 1.05f, 4.2f, 5.45f, paint);
                canvas.drawCircle(6.2f, -6.45f, 2.25f, paint);
                canvas.drawCircle(-6.8f, 0, 2.25f, paint);
                canvas.drawCircle(6.2f, 6.45f, 2.25f, paint);
                break;
            case TABS:
                drawTabs(canvas);
                break;
            case MENU:
                paint.setStyle(Paint.Style.FILL);
                // Draws three dots at y = -5, 0 and 5.
                for (int offset = -5; offset <= 5; offset += 5) {
                    canvas.drawCircle(0, offset, 1.25f, paint);
                }
                break;
            case RELOAD:
                // The arc starts at 15 degrees and sweeps 300, which leaves a 60 degree gap where
                // the arrowhead is drawn.
                canvas.drawArc(-7.4f, -7.4f, 7.4f, 7.4f, 15f, 300f, false, paint);
                line(canvas, 5.25f, -9.2f, 5.25f, -5.25f, 1.25f, -5.25f);
                break;
            case STOP:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(-5.4f, -5.4f, 5.4f, 5.4f, 1.75f, 1.75f, paint);
                break;
            case CLEAR:
            case CLOSE:
                canvas.drawLine(-5.5f, -5.5f, 5.5f, 5.5f, paint);
                canvas.drawLine(-5.5f, 5.5f, 5.5f, -5.5f, paint);
                break;
            case ADD:
                canvas.drawLine(-6f, 0, 6f, 0, paint);
                canvas.drawLine(0, -6f, 0, 6f, paint);
                break;
            case ALERT:
                // The path returns to its first point so the triangle outline closes.
                line(canvas, 0, -8f, 8f, 7f, -8f, 7f, 0, -8f);
                canvas.drawLine(0, -2f, 0, 2f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(0, 4.5f, 0.95f, paint);
                break;
            default:
                break;
        }
        canvas.restore();
    }

    private void drawInteraction(Canvas canvas) {
        boolean focused = isFocused();
        boolean activated = isActivated();
        // Nothing is drawn unless the view is enabled and is focused, activated or hovered.
        if (!isEnabled() || !(focused || activated || isHovered())) return;

        paint.setColor(tint);
        // Focus or activation gives a stronger fill (30) than hover alone (18).
        paint.setAlpha(focused || activated ? 30 : 18);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(-16.5f, -16.5f, 16.5f, 16.5f,
                INTERACTION_RADIUS, INTERACTION_RADIUS, paint);

        if (!focused && !activated) return;
        // The outline is drawn at 170 for focus and at 87 when only activated; its 1 dp width is
        // replaced when onDraw resets the stroke.
        paint.setAlpha(focused ? 170 : 87);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawRoundRect(-16.5f, -16.5f, 16.5f, 16.5f,
                INTERACTION_RADIUS, INTERACTION_RADIUS, paint);
    }

    private void drawTabs(Canvas canvas) {
        // baseAlpha already holds the enabled or disabled alpha, so the back tab stays in
        // proportion: 255 becomes 143 and 82 becomes 46.
        int baseAlpha = paint.getAlpha();
        paint.setAlpha(Math.round(baseAlpha * 0.56f));
        path.rewind();
        path.moveTo(-5f, -10f);
        path.lineTo(7.5f, -10f);
        path.quadTo(11f, -10f, 11f, -6.5f);
        path.lineTo(11f, 4.5f);
        canvas.drawPath(path, paint);
        paint.setAlpha(baseAlpha);
        canvas.drawRoundRect(-9f, -6.4f, 7.5f, 9f, 3.1f, 3.1f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(TAB_NUMBER);
        paint.setTextAlign(Paint.Align.CENTER);
        // Two or more digits use the smaller size so they fit inside the tab outline.
        paint.setTextSize(count.length() <= 1 ? 10.5f : 9.5f);
        // ascent is negative and descent is positive, so subtracting half their sum centers the
        // glyphs vertically on y = 1.3.
        float y = 1.3f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(count, -0.75f, y, paint);
    }

    /**
     * points holds x,y pairs that are joined into one open polyline; the shared path is rewound
     * first so earlier shapes are not redrawn.
     */
    private void line(Canvas canvas, float... points) {
        path.rewind();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        canvas.drawPath(path, paint);
    }
}
