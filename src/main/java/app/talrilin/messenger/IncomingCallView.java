/*
 * Builds a full-screen incoming call screen as one custom ViewGroup. The constructor creates and
 * adds a brand label, a round portrait, the caller name, a call-type line, accept and decline
 * buttons with their captions, and ties each button to its runnable. onMeasure and onLayout use
 * the same orientation rule: when the content is wider than 1.2 times its height, the caller
 * details go in the left half and the buttons on the right; otherwise everything stacks in one
 * column. onSizeChanged rebuilds the gradient that onDraw paints behind the children, and setPhoto
 * replaces the portrait's initials with a cropped photo.
 */
package app.talrilin.messenger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

final class IncomingCallView extends ViewGroup {
    private final TextView brand;
    private final Portrait portrait;
    private final TextView name;
    private final TextView kind;
    final View accept;
    final View decline;
    private final TextView acceptLabel;
    private final TextView declineLabel;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once at construction and used only by dp.
     */
    private final float density = getResources().getDisplayMetrics().density;

    IncomingCallView(Context c, String remote, boolean video, Runnable answer, Runnable decline) {
        super(c);
        // ViewGroups skip onDraw by default, so without this call the background gradient would
        // never be painted.
        setWillNotDraw(false);
        // Forces left-to-right so the fixed left and right positions in onLayout stay the same in
        // right-to-left locales.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        brand = text("Talrilin", 16, 0xcce9eafa);
        brand.setLetterSpacing(0.12f);
        // Initials are computed once from the remote name and never change afterwards.
        portrait = new Portrait(c, initials(remote));
        addView(portrait);
        name = text(remote, 30, 0xffffffff);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setAccessibilityHeading(true);
        kind = text(video ? "Входящий видеозвонок" : "Входящий аудиозвонок", 16, 0xdde8eafa);
        kind.setMaxLines(2);
        // Only the accept button gets the video flag, so only it can show the camera icon.
        accept = action(c, video ? "Принять видеозвонок" : "Принять звонок", video, false, answer);
        // The constructor parameter shadows the field, so the field has to be named through this.
        this.decline = action(c, "Отклонить звонок", false, true, decline);
        acceptLabel = text("Принять", 14, 0xffffffff);
        declineLabel = text("Отклонить", 14, 0xffffffff);
        // The round buttons carry their own content descriptions, so hiding the captions keeps the
        // same action from being announced twice.
        acceptLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        declineLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Adds the new view to this group as a side effect, so children are drawn in creation order.
     * Font padding is off because onLayout stacks views by their bottoms plus fixed gaps.
     */
    private TextView text(String value, float sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        addView(view);
        return view;
    }

    /**
     * Each click runs the runnable. Callers stop repeated clicks through setActionsEnabled(false).
     */
    private View action(Context c, String description, boolean video, boolean reject, Runnable click) {
        CallButton button = new CallButton(c, video, reject);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(view -> click.run());
        addView(button);
        return button;
    }

    /**
     * Passing null returns the portrait to initials, because Portrait.onDraw falls back when photo
     * is null. Only the portrait is redrawn.
     */
    void setPhoto(Bitmap photo) {
        portrait.photo = photo;
        portrait.invalidate();
    }

    void setActionsEnabled(boolean enabled) {
        accept.setEnabled(enabled);
        decline.setEnabled(enabled);
    }

    /**
     * Takes the first code point of the first and last whitespace-separated words. For example,
     * "anna maria petrova" gives "AP", "bob" gives "B", and null or blank input gives "?". Working
     * by code point keeps a leading surrogate pair whole.
     */
    static String initials(String value) {
        if (value == null || value.trim().isEmpty()) return "?";
        String[] words = value.trim().split("\\s+");
        StringBuilder result = new StringBuilder(new String(Character.toChars(words[0].codePointAt(0))));
        if (words.length > 1) result.append(new String(Character.toChars(words[words.length - 1].codePointAt(0))));
        return result.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 32 dp becomes 88 px.
     */
    private int dp(float value) { return Math.round(value * density); }

    /**
     * Width is exact and height is only a cap, so a TextView takes its own text height up to that
     * limit. Negative sizes on tiny screens are clamped to 0 to avoid an invalid spec.
     */
    private void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST));
    }

    /**
     * Uses the spec sizes whatever their mode, so the view fills whatever its parent offers.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec); int h = MeasureSpec.getSize(heightSpec); setMeasuredDimension(w, h);
        int cw = w - getPaddingLeft() - getPaddingRight(); int ch = h - getPaddingTop() - getPaddingBottom();
        // At density 3 on a 1080x2340 screen, 1080 > 2808 is false, so this is column mode and
        // metaW = 1080 − 120 = 960. On a 2340x1080 screen it is side mode and metaW = 1170 − 96 =
        // 1074.
        boolean side = cw > ch * 1.20f; int metaW = side ? cw / 2 - dp(32) : cw - dp(40);
        // The portrait is capped at 204 dp, a share of the width, and 30% of the height. In the
        // column example this is min(612, 518, 702) = 518 px; in the side example it is min(612,
        // 585, 324) = 324 px.
        int art = Math.min(dp(204), Math.min(Math.round(cw * (side ? 0.25f : 0.48f)), Math.round(ch * 0.30f)));
        portrait.measure(MeasureSpec.makeMeasureSpec(art, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(art, MeasureSpec.EXACTLY));
        measure(brand, cw - dp(32), dp(32)); measure(name, metaW, Math.round(ch * 0.20f)); measure(kind, metaW, dp(70));
        // Buttons get a square spec: 259 px in the column example and 288 px in the side example.
        int controlSize = Math.min(dp(96), Math.round(cw * (side ? 0.15f : 0.24f))); measure(accept, controlSize, controlSize); measure(this.decline, controlSize, controlSize);
        // Each caption gets half the width in column mode and a quarter in side mode, minus a
        // margin.
        int labelW = (side ? cw / 4 : cw / 2) - dp(side ? 16 : 24); measure(acceptLabel, labelW, dp(64)); measure(declineLabel, labelW, dp(64));
    }

    /**
     * x is the horizontal centre but y is the top edge, not a vertical centre.
     */
    private void center(View view, int x, int y) { int left = x - view.getMeasuredWidth() / 2; view.layout(left, y, left + view.getMeasuredWidth(), y + view.getMeasuredHeight()); }

    /**
     * The side test must stay identical to the one in onMeasure, or children would be placed with
     * sizes meant for the other arrangement.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(); int top = getPaddingTop(); int cw = r - l - left - getPaddingRight(); int ch = b - t - top - getPaddingBottom();
        boolean side = cw > ch * 1.20f; center(brand, left + cw / 2, top + dp(16));
        // The details column is centred at a quarter of the width in side mode and at the middle
        // otherwise. The portrait's top is kept at least 56 dp down so it clears the brand label.
        int metaX = left + (side ? cw / 4 : cw / 2); int artTop = top + Math.max(dp(56), Math.round(ch * (side ? 0.17f : 0.16f)));
        center(portrait, metaX, artTop); center(name, metaX, portrait.getBottom() + dp(10)); center(kind, metaX, name.getBottom() + dp(10));
        // Keeps a bottom margin of 25% or 12% of the height. Above it come the taller caption, an
        // 8 dp gap and the button, so the captions end at that margin.
        int labelH = Math.max(acceptLabel.getMeasuredHeight(), declineLabel.getMeasuredHeight()); int controlY = top + ch - Math.round(ch * (side ? .25f : .12f)) - labelH - dp(8) - accept.getMeasuredHeight();
        // In column mode the buttons are pushed down to at least 24 dp below the call-type line.
        if (!side) controlY = Math.max(controlY, kind.getBottom() + dp(24));
        // In column mode the buttons sit at 23.5% and 76.5%, symmetric about the centre; in side
        // mode both sit in the right half.
        int acceptX = left + Math.round(cw * (side ? .62f : .235f)); int declineX = left + Math.round(cw * (side ? .85f : .765f));
        center(accept, acceptX, controlY); center(this.decline, declineX, controlY); center(acceptLabel, acceptX, accept.getBottom() + dp(8)); center(declineLabel, declineX, this.decline.getBottom() + dp(8));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs from the top-right corner to the bottom-left, with three evenly spaced colours
        // because positions is null. It is rebuilt on every size change because its endpoints are
        // in pixels.
        background.setShader(new LinearGradient(w, 0, 0, h, new int[] {0xff213b68, 0xff303b7b, 0xff4b367a}, null, Shader.TileMode.CLAMP));
    }
    /**
     * ViewGroup draws children after onDraw, so this fill always stays behind them.
     */
    @Override protected void onDraw(Canvas canvas) { canvas.drawRect(0, 0, getWidth(), getHeight(), background); }

    /**
     * A round avatar that hides itself from accessibility, since the name label already carries
     * the caller.
     */
    private static final class Portrait extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final String initials;
        private Bitmap photo;
        Portrait(Context c, String initials) { super(c); this.initials = initials; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas c) {
            // r is half the shorter side. Two translucent rings are drawn at r and 0.91r, then the
            // content disk at 0.81r.
            float cx = getWidth() / 2f; float cy = getHeight() / 2f; float r = Math.min(cx, cy); paint.setShader(null);
            paint.setColor(0x0ef4f2ff); c.drawCircle(cx, cy, r, paint);
            paint.setColor(0x14f4f2ff); c.drawCircle(cx, cy, r * .91f, paint);
            float inner = r * .81f; paint.setColor(0xffffffff);
            if (photo != null) {
                BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Scales the photo's shorter side to the disk diameter for a centre crop. With
                // inner = 150 and a 600x400 photo, scale = 300/400 = 0.75, giving 450x300, and the
                // circle clips the sides.
                float scale = inner * 2f / Math.min(photo.getWidth(), photo.getHeight()); Matrix matrix = new Matrix(); matrix.setScale(scale, scale);
                // Moves the scaled bitmap so its centre lands on the view centre.
                matrix.postTranslate(cx - photo.getWidth() * scale / 2f, cy - photo.getHeight() * scale / 2f); shader.setLocalMatrix(matrix);
                // The shader is cleared before returning so the shared paint does not carry the
                // bitmap into the next draw.
                paint.setShader(shader); c.drawCircle(cx, cy, inner, paint); paint.setShader(null); return;
            }
            paint.setShader(new LinearGradient(cx - inner, cy - inner, cx + inner, cy + inner, 0xff6580bc, 0xff8264b2, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, inner, paint); paint.setShader(null); paint.setColor(0xffffffff); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(inner * .70f); Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the glyphs sit vertically centred.
            c.drawText(initials, cx, cy - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    /**
     * Round action button whose icon is a path on a 24-unit grid, scaled at draw time.
     */
    private static final class CallButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path icon = new Path();
        private final boolean reject;
        CallButton(Context c, boolean video, boolean reject) {
            super(c); this.reject = reject; GradientDrawable mask = new GradientDrawable(); mask.setShape(GradientDrawable.OVAL); mask.setColor(0xffffffff);
            // The white oval mask keeps the ripple inside the circle instead of filling the square
            // bounds.
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x55ffffff), null, mask));
            // The video flag is checked first, so it wins over reject.
            if (video) { icon.addRoundRect(3, 6, 16, 18, 2, 2, Path.Direction.CW); icon.moveTo(17, 10); icon.lineTo(22, 7); icon.lineTo(22, 17); icon.lineTo(17, 14); icon.close(); return; }
            if (reject) {
                icon.moveTo(12, 9); icon.cubicTo(8.4f, 9, 5.1f, 10.4f, 2.6f, 12.7f); icon.lineTo(1, 14.3f); icon.cubicTo(.6f, 14.7f, .6f, 15.3f, 1, 15.7f);
                icon.lineTo(3.5f, 18.2f); icon.cubicTo(3.9f, 18.6f, 4.5f, 18.6f, 4.9f, 18.2f); icon.lineTo(7.2f, 15.9f); icon.lineTo(7.2f, 12.7f); icon.cubicTo(10.3f, 11.5f, 13.7f, 11.5f, 16.8f, 12.7f);
                icon.lineTo(16.8f, 15.9f); icon.lineTo(19.1f, 18.2f); icon.cubicTo(19.5f, 18.6f, 20.1f, 18.6f, 20.5f, 18.2f); icon.lineTo(23, 15.7f);
                icon.cubicTo(23.4f, 15.3f, 23.4f, 14.7f, 23, 14.3f); icon.lineTo(21.4f, 12.7f); icon.cubicTo(18.9f, 10.4f, 15.6f, 9, 12, 9); icon.close(); return;
            }
            icon.moveTo(6.6f, 10.8f); icon.cubicTo(8, 13.6f, 10.4f, 16, 13.2f, 17.4f); icon.lineTo(15.4f, 15.2f); icon.cubicTo(15.7f, 14.9f, 16.1f, 14.8f, 16.5f, 14.9f);
            icon.cubicTo(17.6f, 15.3f, 18.8f, 15.5f, 20, 15.5f); icon.cubicTo(20.6f, 15.5f, 21, 15.9f, 21, 16.5f); icon.lineTo(21, 20);
            icon.cubicTo(21, 20.6f, 20.6f, 21, 20, 21); icon.cubicTo(10.6f, 21, 3, 13.4f, 3, 4); icon.cubicTo(3, 3.4f, 3.4f, 3, 4, 3); icon.lineTo(7.5f, 3);
            icon.cubicTo(8.1f, 3, 8.5f, 3.4f, 8.5f, 4); icon.cubicTo(8.5f, 5.2f, 8.7f, 6.4f, 9.1f, 7.5f); icon.cubicTo(9.2f, 7.9f, 9.1f, 8.3f, 8.8f, 8.6f); icon.close();
        }
        /**
         * The parent passes controlSize for both width and height, so the button comes out square.
         */
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h)); }
        @Override protected void onDraw(Canvas canvas) {
            // The reject button draws its two halo rings with colour 0, which is fully
            // transparent, so only the accept button shows rings.
            float cx = getWidth() / 2f; float cy = getHeight() / 2f; float r = Math.min(cx, cy); paint.setColor(reject ? 0 : 0x0cffffff); canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(reject ? 0 : 0x13ffffff); canvas.drawCircle(cx, cy, r * .89f, paint); paint.setColor(reject ? 0xffef2948 : 0xff32c65b); canvas.drawCircle(cx, cy, r * .76f, paint);
            // Lightens the disk while the button is pressed or focused. drawableStateChanged
            // triggers the redraw.
            if (isPressed() || isFocused()) { paint.setColor(0x30ffffff); canvas.drawCircle(cx, cy, r * .76f, paint); }
            // The 24-unit icon spans 0.74r after scaling and is centred by shifting 12 units back.
            // Save and restore keep the transform from affecting later drawing.
            float scale = r * .74f / 24f; canvas.save(); canvas.translate(cx - 12 * scale, cy - 12 * scale); canvas.scale(scale, scale); paint.setColor(0xffffffff); canvas.drawPath(icon, paint); canvas.restore();
        }
        @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
        /**
         * Reports the view as a Button so accessibility services announce it as one.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName()); }
    }
}
