/*
 * Custom view that draws a press bed with nine selectable sensor rings, a note box, corner labels,
 * X/Y arrows and a front label. Selection lives in one int mask, and each set bit fills the inner
 * dot of its ring. All geometry is computed in onSizeChanged as fractions of a padded rectangle
 * and is reused by both onDraw and hit testing, so radius and centers stay zero until the first
 * layout. A touch-down within 1.35 times the outer radius of a ring toggles that bit, notifies the
 * listener with the new mask and redraws.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interactive placement diagram for the press bed (9 sensor positions).
 *
 * <p>Bitmask contract:
 * Each position corresponds to one bit in an <code>int</code> mask, starting at one (1),
 * then two (2), four (4), etc.
 * Tapping a position toggles its bit.
 */
public class PlacementDiagramView extends View {

    /**
     * Require an interface so the container view can be notified when a change
     * happens to our mask.
     */
    public interface Listener {
        /**
         * Receives the whole mask after every tap toggle; setMask does not trigger it.
         */
        void onMaskChanged(int mask);
    }

    // Bit definitions, one per position.
    public static final int POS_LR = 1 << 0;
    /**
     * The bits run from 1 up to 256 (POS_FC is 1 << 8), so all nine positions selected is 511; the
     * order is the one PdfExport and XlsmExport read.
     */
    public static final int POS_RR = 1 << 1;
    public static final int POS_LF = 1 << 2;
    public static final int POS_RF = 1 << 3;
    public static final int POS_L  = 1 << 4;
    public static final int POS_R  = 1 << 5;
    public static final int POS_C  = 1 << 6;
    public static final int POS_RC = 1 << 7;
    public static final int POS_FC = 1 << 8;

    private Listener listener;
    /**
     * Starts at 0, meaning no position is selected; setMask stores any int unchanged.
     */
    private int mask = 0;

    /**
     * All paints are configured once in init; the drawing methods only read them.
     */
    private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCircleOn = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pNoteStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pArrow = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();
    private final RectF noteRect = new RectF();

    // Layout
    private float rOuter;
    /**
     * rInner is always 55% of rOuter.
     */
    private float rInner;

    // Centers (set in onSizeChanged)
    private float cxLR, cyLR;
    private float cxRR, cyRR;
    private float cxLF, cyLF;
    private float cxRF, cyRF;
    private float cxRC, cyRC;
    private float cxFC, cyFC;
    private float cxL, cyL;
    private float cxR, cyR;
    private float cxC, cyC;

    /**
     * Every constructor calls init, so the paints are ready however the view is created.
     */
    public PlacementDiagramView(Context ctx) { super(ctx); init(); }
    public PlacementDiagramView(Context ctx, AttributeSet attrs) { super(ctx, attrs); init(); }
    public PlacementDiagramView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr); init();
    }

    private void init() {
        pBorder.setStyle(Paint.Style.STROKE);
        // dp multiplies by display density; for example, dp(2) is 6 px at density 3.0.
        pBorder.setStrokeWidth(dp(2));
        pBorder.setColor(0xFF2B2B2B);

        pCircle.setStyle(Paint.Style.STROKE);
        pCircle.setStrokeWidth(dp(2));
        pCircle.setColor(0xFF2B2B2B);

        pCircleOn.setStyle(Paint.Style.FILL);
        pCircleOn.setColor(0xFF2B2B2B);

        pLabel.setColor(0xFF2B2B2B);
        pLabel.setTextSize(dp(12));
        pLabel.setFakeBoldText(true);

        pSmall.setColor(0xFF2B2B2B);
        pSmall.setTextSize(dp(10));

        pNoteFill.setStyle(Paint.Style.FILL);
        pNoteFill.setColor(0xFFD8D8D8);

        pNoteStroke.setStyle(Paint.Style.STROKE);
        pNoteStroke.setStrokeWidth(dp(2));
        pNoteStroke.setColor(0xFF2B2B2B);

        pArrow.setStyle(Paint.Style.STROKE);
        pArrow.setStrokeWidth(dp(2));
        pArrow.setColor(0xFF2B2B2B);
    }

    /**
     * Passing null stops notifications, because onTouchEvent checks for null before calling.
     */
    public void setListener(Listener l) { this.listener = l; }

    /**
     * Replaces the mask and redraws without calling the listener, so restoring a saved mask does
     * not fire onMaskChanged.
     */
    public void setMask(int newMask) {
        this.mask = newMask;
        invalidate();
    }

    public int getMask() { return mask; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Press bed rectangle
        float pad = dp(10);
        // Example at density 1 in a 400x300 view: rect is 10,10,390,290, and the two lines below
        // shift it to top 26 and bottom 274.
        rect.set(pad, pad, w - pad, h - pad);

        // push content down a bit so it doesn't hug the border
        rect.top += dp(16);
        rect.bottom -= dp(16);

        // Circle radius scales with view.
        float minSide = Math.min(rect.width(), rect.height());
        // Continuing the example: the width is 380 and the height 248, so minSide is 248, rOuter
        // is 14.88 and rInner about 8.18.
        rOuter = minSide * 0.06f;
        rInner = rOuter * 0.55f;

        // Note box near top
        noteRect.set(
                lerp(rect.left, rect.right, 0.25f),
                rect.top + dp(8),
                lerp(rect.left, rect.right, 0.75f),
                rect.top + dp(32)
        );

        // 9 positions as fractions of the bed rectangle:
        //   - Rear row at y = 0.25, center row at y = 0.49, front row at y = 0.72.
        //   - Outer corners at x = 0.18 / 0.82, center row sides at x = 0.32 / 0.68.
        cxLR = lerp(rect.left, rect.right, 0.18f); cyLR = lerp(rect.top, rect.bottom, 0.25f);
        // Continuing the example: LR sits at x 10 + 380 * 0.18 = 78.4 and RR at 10 + 380 * 0.82 =
        // 321.6, with both at y 26 + 248 * 0.25 = 88.
        cxRR = lerp(rect.left, rect.right, 0.82f); cyRR = lerp(rect.top, rect.bottom, 0.25f);
        cxLF = lerp(rect.left, rect.right, 0.18f); cyLF = lerp(rect.top, rect.bottom, 0.72f);
        cxRF = lerp(rect.left, rect.right, 0.82f); cyRF = lerp(rect.top, rect.bottom, 0.72f);
        // RC, FC and C share x 0.50, forming a vertical center line through the rear, center and
        // front rows.
        cxRC = lerp(rect.left, rect.right, 0.50f); cyRC = lerp(rect.top, rect.bottom, 0.25f);
        cxFC = lerp(rect.left, rect.right, 0.50f); cyFC = lerp(rect.top, rect.bottom, 0.72f);
        cxL = lerp(rect.left, rect.right, 0.32f);  cyL = lerp(rect.top, rect.bottom, 0.49f);
        cxR = lerp(rect.left, rect.right, 0.68f);  cyR = lerp(rect.top, rect.bottom, 0.49f);
        cxC = lerp(rect.left, rect.right, 0.50f);  cyC = lerp(rect.top, rect.bottom, 0.49f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Border
        canvas.drawRect(rect, pBorder);

        // Corner labels (inside)
        drawCornerInside(canvas, rect.left + dp(6), rect.top + dp(18), "LEFT\nREAR", false);
        // Right-side labels pass the right edge as x, and drawCornerInside subtracts each line's
        // width so the text ends at that edge.
        drawCornerInside(canvas, rect.right - dp(6), rect.top + dp(18), "RIGHT\nREAR", true);
        drawCornerInside(canvas, rect.left + dp(6), rect.bottom - dp(26), "LEFT\nFRONT", false);
        drawCornerInside(canvas, rect.right - dp(6), rect.bottom - dp(26), "RIGHT\nFRONT", true);

        // Note box
        canvas.drawRect(noteRect, pNoteFill);
        // The fill is drawn before the stroke so the border stays visible on top.
        canvas.drawRect(noteRect, pNoteStroke);
        drawMultilineCentered(canvas, noteRect, "Note: Load cell placement\nneeds to be symmetrical!", pSmall);

        // Circles + fills
        drawPos(canvas, cxLR, cyLR, POS_LR);
        drawPos(canvas, cxRR, cyRR, POS_RR);
        drawPos(canvas, cxLF, cyLF, POS_LF);
        drawPos(canvas, cxRF, cyRF, POS_RF);

        drawPos(canvas, cxRC, cyRC, POS_RC);
        drawPos(canvas, cxFC, cyFC, POS_FC);
        drawPos(canvas, cxL, cyL, POS_L);
        drawPos(canvas, cxR, cyR, POS_R);
        drawPos(canvas, cxC, cyC, POS_C);

        // Coordinate axes starting at the left center position.
        float ox = rect.left + dp(2);
        // The X arrow starts 6 dp left of the L ring and points left, with its head 2 dp inside
        // the left border.
        float oy = cyL;
        drawArrow(canvas, cxL - rOuter - dp(6), oy, ox, oy);
        canvas.drawText("X", rect.left + dp(12), oy - dp(10), pLabel);

        ox = cxL;
        float topY = cyL + rOuter + dp(8);
        float bottomY = rect.bottom - dp(2);
        // The Y arrow runs from 8 dp below the L ring down to 2 dp above the bottom border, with
        // its head at the bottom.
        drawArrow(canvas, ox, topY, ox, bottomY);
        canvas.drawText("Y", ox + dp(8), topY + dp(18), pLabel);

        // "FRONT OF PRESS BED" label at bottom center
        String front = "FRONT OF PRESS BED";
        // Centered horizontally by starting half the measured width left of the bed's center.
        float tw = pLabel.measureText(front);
        canvas.drawText(front, rect.centerX() - tw / 2f, rect.bottom - dp(6), pLabel);
    }

    private void drawCornerInside(Canvas canvas, float x, float y, String text, boolean rightAligned) {
        // Lines are split on newline, and each baseline sits the text size plus 2 dp below the
        // previous one.
        String[] lines = text.split("\\n");
        float lineH = pSmall.getTextSize() + dp(2);
        float yy = y;
        for (String line : lines) {
            float tw = pSmall.measureText(line);
            float xx = rightAligned ? (x - tw) : x;
            canvas.drawText(line, xx, yy, pSmall);
            yy += lineH;
        }
    }

    private void drawMultilineCentered(Canvas canvas, RectF r, String text, Paint p) {
        String[] lines = text.split("\\n");
        float lineH = p.getTextSize() + dp(1);
        float totalH = lines.length * lineH;
        // drawText takes a baseline, so the first baseline is the block's top plus one text
        // height. For two 10 px lines at density 1, lineH is 11 and totalH 22, giving centerY - 11
        // + 10 = centerY - 1.
        float y = r.centerY() - totalH / 2f + p.getTextSize();
        for (String line : lines) {
            float tw = p.measureText(line);
            canvas.drawText(line, r.centerX() - tw / 2f, y, p);
            y += lineH;
        }
    }

    private void drawPos(Canvas canvas, float cx, float cy, int bit) {
        // The position is shown as selected when its bit is set, whatever other bits the mask
        // holds.
        boolean on = (mask & bit) != 0;

        // Ring
        canvas.drawCircle(cx, cy, rOuter, pCircle);
        // Inner ring
        canvas.drawCircle(cx, cy, rInner, pCircle);

        // The filled dot is 1 dp smaller than the inner ring, so the ring outline still shows
        // around it.
        if (on) {
            // Fill inner dot
            canvas.drawCircle(cx, cy, rInner - dp(1), pCircleOn);
        }
    }

    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        // simple arrow
        canvas.drawLine(x1, y1, x2, y2, pArrow);
        float head = dp(10);
        // Each head stroke leaves the tip at ±150° from the shaft direction; for a shaft pointing
        // right (angle 0) they run up-left and down-left from the tip.
        float angle = (float) Math.atan2(y2 - y1, x2 - x1);
        float a1 = angle + (float) Math.toRadians(150);
        float a2 = angle - (float) Math.toRadians(150);
        canvas.drawLine(x2, y2, x2 + (float) (head * Math.cos(a1)), y2 + (float) (head * Math.sin(a1)), pArrow);
        canvas.drawLine(x2, y2, x2 + (float) (head * Math.cos(a2)), y2 + (float) (head * Math.sin(a2)), pArrow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN can toggle anything; every other action goes to the default View
        // handling.
        if (e.getAction() != MotionEvent.ACTION_DOWN) return super.onTouchEvent(e);

        // Hit test each position; toggle bit
        int hit = hitTest(e.getX(), e.getY());
        if (hit != 0) {
            // XOR flips only the bits that were hit; for example, mask 5 with POS_RR (2) becomes
            // 7, and a second tap returns it to 5.
            mask ^= hit;
            if (listener != null) listener.onMaskChanged(mask);
            invalidate();
            return true;
        }
        return super.onTouchEvent(e);
    }

    private int hitTest(float x, float y) {
        // Slightly larger hit radius than draw radius
        float hr = rOuter * 1.35f;
        // ORs the bit of every position whose hit circle contains the point, not just the closest
        // one, so overlapping circles would toggle several bits at once.
        return nearestIfWithin(x, y, cxLR, cyLR, POS_LR, hr)
                | nearestIfWithin(x, y, cxRR, cyRR, POS_RR, hr)
                | nearestIfWithin(x, y, cxLF, cyLF, POS_LF, hr)
                | nearestIfWithin(x, y, cxRF, cyRF, POS_RF, hr)
                | nearestIfWithin(x, y, cxRC, cyRC, POS_RC, hr)
                | nearestIfWithin(x, y, cxFC, cyFC, POS_FC, hr)
                | nearestIfWithin(x, y, cxL, cyL, POS_L, hr)
                | nearestIfWithin(x, y, cxR, cyR, POS_R, hr)
                | nearestIfWithin(x, y, cxC, cyC, POS_C, hr);
    }

    private int nearestIfWithin(float x, float y, float cx, float cy, int bit, float hr) {
        float dx = x - cx, dy = y - cy;
        // Compares squared distances, avoiding a square root; a touch exactly on the hit circle
        // counts as inside.
        return (dx * dx + dy * dy) <= (hr * hr) ? bit : 0;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private static float lerp(float a, float b, float t) {
        // t = 0 returns a, t = 1 returns b, and t = 0.5 returns the midpoint.
        return a + (b - a) * t;
    }
}
