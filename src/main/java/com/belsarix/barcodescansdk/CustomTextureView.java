/*
 * Draws a barcode-scanning overlay as an Android View: it maps points from the analyzer's
 * camera-frame coordinates into view coordinates for the current display rotation, then draws
 * guide marks, the detected line, label or quad, the result text and hints, a torch button and an
 * action panel. The analyzer and controller are held only through weak references, set by
 * setAnalyzer and attach. onScanResult stores the text, format name and extra text in fields, and
 * the next onDraw reads them. Touches go to the torch button and the action panel first, and
 * otherwise to a pinch detector that sends a cumulative zoom to the controller. Torch and action
 * callbacks are routed back to the controller or the SDK listener.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

/**
 * One object receives overlay redraw events, pinch gestures, analyzer results and action-panel
 * presses, so all of them share the fields declared at the end of the class.
 */
public class CustomTextureView extends View implements
	OverlayLayer,
	ScaleGestureDetector.OnScaleGestureListener,
	ScanCallbacks.ScanResultListener,
    ActionPanel.ActionPanelListener
{
    public CustomTextureView(Context context) {
		super(context);
	}

    public CustomTextureView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

    public CustomTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

    /**
     * The old reference is cleared first, so passing null detaches the current analyzer. Otherwise
     * this view registers as the analyzer's result listener, which is how onScanResult gets
     * called. The weak reference does not keep the analyzer alive.
     */
    public void setAnalyzer(PdfTarget analyzer) {
        this.analyzerRef = null;
        if (analyzer == null) {
            return;
        }

        this.analyzerRef = new WeakReference<>(analyzer);
        analyzer.setResultListener(this);
    }

    /**
     * Returns null both when no analyzer was set and when the weakly held one has been collected.
     * onDraw then draws nothing at all.
     */
    public PdfTarget getAnalyzer() {
        return this.analyzerRef == null ? null : this.analyzerRef.get();
    }

    protected float ptToPx(float pt) {
        // Treats pt as points (1/72 inch) and converts them to pixels at 160 dpi times density.
        // Example: ptToPx(25) with density 2.0 gives about 111 px.
        return pt * 160.0f / 72.0f * this.density;
    }

    /**
     * The frame's rotation is taken relative to the display rotation. For 90, 180 and 270 the axes
     * are swapped or flipped, and any other angle is treated as 0. The product is formed before
     * the integer division to keep precision. Example: view width 1080, frame 1920x1080, rotation
     * 90 and display 0 map frame point (960, 270) to 1080*(1080-270)/1080 = 810.
     */
    protected int mapX(int x, int y, int frameWidth, int frameHeight, int rotation) {
        int angle = (((rotation - this.rotationDegrees) + 360) % 360);
        if (angle != 90) {
            if (angle != 180) {
                if (angle == 270) {
                    return (this.viewRect.width() * y) / frameHeight;
                }
            } else {
                x = frameWidth - x;
            }
            return (this.viewRect.width() * x) / frameWidth;
        }
        return (this.viewRect.width() * (frameHeight - y)) / frameHeight;
    }

    /**
     * This is the vertical counterpart of mapX and uses the same relative angle. At 90 the frame x
     * becomes the view y; at 270 it is mirrored first. Example: view height 1920, frame width 1920
     * and angle 90 map x = 960 to 1920*960/1920 = 960. Both methods return offsets from zero
     * scaled to viewRect's size.
     */
    protected int mapY(int x, int y, int frameWidth, int frameHeight, int rotation) {
        int angle = (((rotation - this.rotationDegrees) + 360) % 360);
        if (angle != 90) {
            if (angle == 180) {
                return (this.viewRect.height() * (frameHeight - y)) / frameHeight;
            }
            if (angle != 270) {
                return (this.viewRect.height() * y) / frameHeight;
            }
            x = frameWidth - x;
        }
        return (this.viewRect.height() * x) / frameWidth;
    }

    // Returns the next line of at most 45 characters starting at 'start',
    // broken after a separator when one lies past the 20th character.
    private String nextLine(String str, int start) {
        int length = str.length();
        if (start >= length) {
            return null;
        }
        // The candidate window is 45 characters long. When fewer than that remain, the tail is
        // taken whole.
        int end = start + 45;
        if (end > length) {
            String substring = str.substring(start);
            int indexOf = substring.indexOf('\n');
            // A newline ends the line early and is returned as a space, so a newline first gives a
            // blank line. The returned length then equals the characters used, including the
            // newline, and the caller advances its offset by that length.
            return indexOf >= 0 ? substring.substring(0, indexOf) + " " : substring;
        }
        // Scans back from the window's last character for a break character, but not below
        // start+20. Stopping at minPos counts as no break found, so a separator exactly at
        // start+20 is ignored.
        int breakPos = end - 1;
        int minPos = start + 20;
        while (breakPos > minPos && !isBreakChar(str.charAt(breakPos))) {
            breakPos--;
        }
        // With a separator found, the line ends just after it. Example: start 0 with the last
        // space in the window at index 30 gives a 31-character line. With none found, the line is
        // cut hard at 45 characters.
        String substring2 = str.substring(start, breakPos != minPos ? breakPos + 1 : end);
        int indexOf2 = substring2.indexOf('\n');
        return indexOf2 >= 0 ? substring2.substring(0, indexOf2) + " " : substring2;
    }

    /**
     * A newline also counts as a break, so a wrapped chunk can end at one and then be cut there by
     * nextLine.
     */
    private boolean isBreakChar(char c) {
        return c == '\n' || c == ' ' || c == '$' || c == '&' || c == '*' || c == '/' || c == '?' || c == '\\';
    }

    // Places the result marker above or below the tracked quad.
    private void drawMarker(Canvas canvas, int cx, int cy, int y1, int y2, int y3, int y4) {
        // With the caller's argument order, these four averages are the y values of the midpoints
        // of the quad's four edges, paired as opposite edges. Each pair is then ordered top to
        // bottom.
        int top = (y1 + y3) / 2;
        int bottom = (y2 + y4) / 2;
        int top2 = (y1 + y2) / 2;
        int bottom2 = (y3 + y4) / 2;
        if (top > bottom) {
            int tmp = bottom;
            bottom = top;
            top = tmp;
        }
        if (top2 > bottom2) {
            int tmp = bottom2;
            bottom2 = top2;
            top2 = tmp;
        }
        // The pair whose top is higher on screen is kept as the span that the marker must avoid.
        if (top > top2) {
            top = top2;
            bottom = bottom2;
        }
        // The marker is a fifth of the view height and a third of its width. The margin is a fifth
        // of the marker height.
        int markerHeight = this.viewRect.height() / 5;
        int width = this.viewRect.width() / 3;
        int margin = markerHeight / 5;
        // The margin shifts the two comparisons in opposite directions, so the side flips only
        // after a clear change. Example: a view 0..1000, margin 40 and a span of 450..550 keep
        // arrowDown true (490 is not less than 410) and also keep it false (410 is not at least
        // 490).
        if (this.arrowDown) {
            if ((top + margin) - this.viewRect.top < this.viewRect.bottom - ((margin + bottom))) {
                this.arrowDown = false;
            }
        } else if ((top - margin) - this.viewRect.top >= this.viewRect.bottom - ((bottom - margin))) {
            this.arrowDown = true;
        }
        // When arrowDown is set the marker sits just above the span, ending one pixel above it.
        // Otherwise it starts one pixel below.
        if (this.arrowDown) {
            this.tempRect.top = (top - markerHeight);
            this.tempRect.bottom = top - 1;
        } else {
            this.tempRect.top = bottom + 1;
            this.tempRect.bottom = bottom + markerHeight;
        }
        // Centred on cx, the marker is then clamped inside the view's left and right edges while
        // keeping its width.
        this.tempRect.left = cx - (width / 2);
        if (this.tempRect.left < this.viewRect.left) {
            this.tempRect.left = this.viewRect.left;
        }
        this.tempRect.right = this.tempRect.left + width;
        if (this.tempRect.right > this.viewRect.right) {
            this.tempRect.right = this.viewRect.right;
            this.tempRect.left = this.viewRect.right - width;
        }
        // The renderer draws into the computed box and also gets the tracked centre.
        this.resultRenderer.drawOverlay(canvas, this.tempRect, cx, cy);
    }

    public void setHasTorch(boolean value) {
        this.hasTorch = value;
    }

    public void setSDKListener(SdkListener sdkListener) {
        this.listener = sdkListener;
    }

    /**
     * Hints are drawn only while scan text exists, and onScanResult clears them, so hints set
     * before a result stay hidden until one arrives. The 10 ms delayed invalidate schedules a
     * redraw.
     */
    public void setHints(String top, String bottom) {
        this.hintTop = top;
        this.hintBottom = bottom;
        postInvalidateDelayed(10L);
    }

    /**
     * postInvalidate can be called from a thread other than the UI thread.
     */
    @Override
    public void onRedraw() {
        postInvalidate();
    }

    @Override
    public void onRefresh() {
	    postInvalidate();
    }

    /**
     * This only asks the controller to switch the torch. Unlike toggleTorch, it leaves torchOn and
     * the button's active image unchanged.
     */
    public void onTorchTap() {
        ScanController controller = getController();
        if (controller == null) {
            return;
        }
        controller.switchTorch();
    }

    @Override
    public void onOverlayTouch(int id) {

    }

    @Override
    public void onOverlayEvent(int id) {
        // Only event id 1 is acted on, and it toggles the torch. Any exception is swallowed, so a
        // failed torch call does not reach the caller.
        try {
            if (id == 1) {
                toggleTorch();
            }
        } catch (Throwable unused) {
        }
    }

	@Override
	public void onActionPressed(int actionId) {
		try {
            // The torch action (203) is checked before the listener null test, so it works even
            // with no SDK listener. Other ids are matched against the ids handed to the panel in
            // attach.
            if (actionId == 203) {
			    onTorchTap();
			    return;
		    }
			if (listener == null) return;
            if (actionId == action1Id)
            	listener.onAction1();
            else
            if (actionId == action2Id)
            	listener.onAction2();
        } catch (Throwable unused) {
        }
	}

	/**
	 * Keeps the last four centres. Until the arrays are full, the new point is appended. After
	 * that, entries shift one slot left, dropping the oldest, and the new point goes last.
	 * Example: with 1,2,3,4 stored, adding 5 leaves 2,3,4,5.
	 */
	private void addHistory(int x, int y) {

		int hl = historyX.length;
		if (historyCount < hl) {
			historyX[historyCount] = x;
			historyY[historyCount] = y;
			historyCount++;
			return;
		}

		for (int i = 1; i < hl; i++) {
			historyX[i-1] = historyX[i];
			historyY[i-1] = historyY[i];
		}

		historyX[hl-1] = x;
		historyY[hl-1] = y;
	}

	/**
	 * Resetting historyCount alone would be enough for the averages, which read only the first
	 * historyCount entries. The slots are also zeroed.
	 */
	private void clearHistory() {
		int hl = historyX.length;
		historyCount = 0;
		for (int i = 0; i < hl; i++) {
			historyX[i] = 0;
			historyY[i] = 0;
		}
	}

	/**
	 * Averages the filled entries only, with integer division, and returns 0 when none are filled.
	 * Example: 10, 12, 13 and 15 give 50/4 = 12.
	 */
	private int getAverageCX() {
		int hl = historyX.length;
		if (hl > historyCount) hl = historyCount;
		if (hl <= 0) return 0;

		int sum = 0;
		for (int i = 0; i < hl; i++)
			sum += historyX[i];

		return sum/hl;
	}

	private int getAverageCY() {
		int hl = historyY.length;
		if (hl > historyCount) hl = historyCount;
		if (hl <= 0) return 0;

		int sum = 0;
		for (int i = 0; i < hl; i++)
			sum += historyY[i];

		return sum/hl;
	}

    /**
     * Reads controllerRef, so it must run after attach stores the controller. Any failure leaves
     * beepPlayer null, and playBeep then does nothing.
     */
    protected void initBeep() {
        if (getController() == null) return;
        try {
            this.beepPlayer = new BeepPlayer(getController().getContext());
            this.beepPlayer.load(0, R.raw.beep);
        } catch (Throwable unused) {
        }
    }

    protected void playBeep() {
        if (this.beepPlayer == null) return;
        try {
            this.beepPlayer.play(0, false);
        } catch (Throwable unused) {
        }
    }

    protected ScanController getController() {
        return this.controllerRef == null ? null : this.controllerRef.get();
    }

    /**
     * Runs on every size change, after the history is cleared so the smoothing does not mix old
     * layout coordinates. Any exception leaves the previous bounds in place.
     */
    protected void layoutViews() {
        try {
            int size;
            clearHistory();

            getDrawingRect(this.viewRect);
            int viewWidth = this.viewRect.width();
            int height = this.viewRect.height();
            // textSize calculations
            //
            if (height < viewWidth)
                this.textSize = height / 20;
            else
                this.textSize = viewWidth / 15;

            // Torch button
            //
            size = (int) ptToPx(25.0f);
            // The torch button is a square 25 pt wide, inset half its size from the right and top
            // edges. Example: density 2 gives size 111 and delta 166, so there is a 55 px gap.
            int delta = (int) ((size * 0.5f) + size);

            this.tempRect.left = (this.viewRect.right - delta);
            this.tempRect.right = (this.tempRect.left + size);
            this.tempRect.top = (this.viewRect.top + ((int) (size * 0.5f)));
            this.tempRect.bottom = (this.tempRect.top + size);
            this.torchButton.setBounds(this.tempRect);

            // Action panel
            //
            int min = (height < viewWidth) ? height : viewWidth;
            // The action panel spans the full width along the bottom, and its height is an eighth
            // of the shorter side.
            delta = min/8;
            this.tempRect.left = this.viewRect.left;
            this.tempRect.right = this.viewRect.right;
            this.tempRect.top = this.viewRect.bottom - delta;
            this.tempRect.bottom = this.viewRect.bottom;
            this.actionPanel.setBounds(this.tempRect);

            // Checking the rotation here lets the camera be told when a resize comes from turning
            // the device.
            updateRotation();
        }
        catch( Throwable ex ) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PdfTarget analyzer = getAnalyzer();
        if (analyzer == null) return;

        // Each shared field is read once, so the whole frame uses the same values even if a new
        // result replaces them while drawing.
        String str = this.scanText;
        int st = this.scanType;
        String fname = this.formatName;
        String ex = this.extraText;
        String hintTop = this.hintTop;
        String hintBottom = this.hintBottom;

        getDrawingRect(this.viewRect);

        int rot = analyzer.rotation;
        int panelHeight = this.actionPanel.getHeight();

        // A zero frame size would mean division by zero in mapX and mapY, so the crosshair and the
        // guide lines are skipped then.
        boolean isFrameInvalid = analyzer.frameWidth <= 0 || analyzer.frameHeight <= 0;

        // Draw crosshair
        //
        if (analyzer.showCrosshair && !isFrameInvalid) {
            // The crosshair takes precedence over the guide lines. The frame centre is mapped to
            // view coordinates, and a cross with arms ptToPx(4) long (17 px at density 2) is
            // drawn.
            this.paint.setColor(Color.WHITE);
            this.paint.setStrokeWidth(3.0f);

            int frameHeight = analyzer.frameHeight;
            int my = frameHeight / 2;
            int frameWidth = analyzer.frameWidth;
            int mx = frameWidth/2;

            int y = mapY(mx, my, frameWidth, frameHeight, rot);
            int x = mapX(mx, my, analyzer.frameWidth, analyzer.frameHeight, rot);
            int r = (int) ptToPx(4);
            canvas.drawLine(x, y-r, x, y+r, this.paint);
            canvas.drawLine(x-r, y, x+r, y, this.paint);

        } else
        // Draw lines
        //
        if (analyzer.showLines && !isFrameInvalid) {
            // The guide lines join the mapped midpoints of opposite frame edges, in a translucent
            // colour.
            this.paint.setColor(0x998888FF);
            this.paint.setStrokeWidth(3.0f);

            int frameHeight = analyzer.frameHeight;
            int my = frameHeight/2;
            int frameWidth = analyzer.frameWidth;
            int mx = frameWidth/2;
            // horizontal middle line
            int y1 = mapY( 0, my, frameWidth, frameHeight, rot);
            int x1 = mapX( 0, my, analyzer.frameWidth, analyzer.frameHeight, rot );
            int y2 = mapY( frameWidth, my, frameWidth, analyzer.frameHeight, rot);
            int x2 = mapX( frameWidth, my, frameWidth, analyzer.frameHeight, rot );
            canvas.drawLine(x1, y1, x2, y2, this.paint);
            // vertical middle line
            y1 = mapY( mx, 0, analyzer.frameWidth, analyzer.frameHeight, rot);
            x1 = mapX( mx, 0, analyzer.frameWidth, analyzer.frameHeight, rot );
            y2 = mapY( mx, frameHeight, analyzer.frameWidth, frameHeight, rot);
            x2 = mapX( mx, frameHeight, analyzer.frameWidth, frameHeight, rot );
            canvas.drawLine(x1, y1, x2, y2, this.paint);
        }

        // Draw for doc
        //
        if (st == 7) {
            // For format 7, which onScanResult reports as "QR", the label's four corners are
            // mapped and outlined as a closed path. The region and quad branches below are
            // skipped.
            LabelEditDialog label = analyzer.getLabel();
            if (label != null) {
                this.path.reset();
                this.paint.setColor( 0x881485F4 );
	            this.paint.setStrokeWidth(2.0f);
                int x1 = label.getX1();
                int y1 = label.getY1();
                float startX = mapX(x1, y1, analyzer.frameWidth, analyzer.frameHeight, rot);
                float startY = mapY(x1, y1, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.moveTo(startX, startY);
                int x2 = label.getX2();
                int y2 = label.getY2();
                int px2 = mapX(x2, y2, analyzer.frameWidth, analyzer.frameHeight, rot);
                int py2 = mapY(x2, y2, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(px2, py2);
                int x3 = label.getX3();
                int y3 = label.getY3();
                int px3 = mapX(x3, y3, analyzer.frameWidth, analyzer.frameHeight, rot);
                int py3 = mapY(x3, y3, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(px3, py3);
                int x4 = label.getX4();
                int y4 = label.getY4();
                int px4 = mapX(x4, y4, analyzer.frameWidth, analyzer.frameHeight, rot);
                int py4 = mapY(x4, y4, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(px4, py4);
                // Returning to the first corner closes the outline.
                this.path.lineTo(startX, startY);
                canvas.drawPath(this.path, this.paint);
            }
        } else
        if (!analyzer.showRegion) {

            // Without region display, only the optional single detection line and the result box
            // are drawn.
            this.paint.setColor(Color.GREEN);
            this.paint.setStrokeWidth(3.0f);

            // Draw single line point
            //
            if (analyzer.hasPoint) {
                this.paint.setColor(Color.BLUE);

                ResultPoint point = analyzer.point;

                int y1 = mapY(point.x, point.y, analyzer.frameWidth, analyzer.frameHeight, rot);
                int x1 = mapX(point.x, point.y, analyzer.frameWidth, analyzer.frameHeight, rot);
                int y2 = mapY(point.x2, point.y2, analyzer.frameWidth, analyzer.frameHeight, rot);
                int x2 = mapX(point.x2, point.y2, analyzer.frameWidth, analyzer.frameHeight, rot);

                canvas.drawLine(x1, y1, x2, y2, this.paint);
            }

            if (str != null && this.resultRenderer != null) {
			    // The result box is half the view height, vertically centred and a third of the
			    // width, flush with the right edge. It passes -1 for both centre coordinates
			    // instead of a tracked point.
			    final int height = this.viewRect.height() / 2;
			    int width = this.viewRect.width() / 3;
                this.tempRect.top = this.viewRect.top + ((this.viewRect.height() - height) / 2);
                this.tempRect.bottom = this.tempRect.top + height;
                this.tempRect.left = this.viewRect.right - width;
                this.tempRect.right = this.tempRect.left + width;
			    this.resultRenderer.drawOverlay(canvas, this.tempRect, -1, -1);
            }
        } else {
            if (analyzer.isTrackingQuad()) {
                // The segment from points 1 to 2 is drawn as a thick translucent line. Points 3 to
                // 6 then form the quad, drawn in the analyzer's colour.
                this.paint.setColor(0x99FF0000);
                this.path.reset();
                int lineStartX = analyzer.getX1();
                int lineStartY = analyzer.getY1();
                int x = mapX(lineStartX, lineStartY, analyzer.frameWidth, analyzer.frameHeight, rot);
                int y = mapY(lineStartX, lineStartY, analyzer.frameWidth, analyzer.frameHeight, rot);
                int lineEndX = analyzer.getX2();
                int lineEndY = analyzer.getY2();
                int x2 = mapX(lineEndX, lineEndY, analyzer.frameWidth, analyzer.frameHeight, rot);
                int y2 = mapY(lineEndX, lineEndY, analyzer.frameWidth, analyzer.frameHeight, rot);

                this.paint.setStrokeWidth(6.0f);
                canvas.drawLine(x, y, x2, y2, this.paint);

                this.paint.setColor(analyzer.getColor());
                this.paint.setStrokeWidth(2.0f);
                int x3 = analyzer.getX3();
                int y3 = analyzer.getY3();
                int p1x = mapX(x3, y3, analyzer.frameWidth, analyzer.frameHeight, rot);
                int p1y = mapY(x3, y3, analyzer.frameWidth, analyzer.frameHeight, rot);
                float startX = p1x;
                float startY = p1y;
                this.path.moveTo(startX, startY);
                int x4 = analyzer.getX4();
                int y4 = analyzer.getY4();
                int p2x = mapX(x4, y4, analyzer.frameWidth, analyzer.frameHeight, rot);
                int p2y = mapY(x4, y4, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(p2x, p2y);
                int x5 = analyzer.getX5();
                int y5 = analyzer.getY5();
                int p3x = mapX(x5, y5, analyzer.frameWidth, analyzer.frameHeight, rot);
                int p3y = mapY(x5, y5, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(p3x, p3y);
                int x6 = analyzer.getX6();
                int y6 = analyzer.getY6();
                int p4x = mapX(x6, y6, analyzer.frameWidth, analyzer.frameHeight, rot);
                int p4y = mapY(x6, y6, analyzer.frameWidth, analyzer.frameHeight, rot);
                this.path.lineTo(p4x, p4y);
                this.path.lineTo(startX, startY);
                canvas.drawPath(this.path, this.paint);

                String subText = analyzer.getSubText();
                int cx = this.lastX;
                int cy = this.lastY;
                long now = SystemClock.uptimeMillis();
                // The centre is found by writing each diagonal (p1 to p3 and p2 to p4) as y =
                // grad*x + c and solving for their crossing. Example: p1 (0,0), p3 (100,100), p2
                // (100,0) and p4 (0,100) give grad1 1, c1 0, grad2 -1, c2 100 and a centre of (50,
                // 50). A vertical diagonal skips this step and keeps the previous centre.
                int dx1 = p3x - p1x;
                int dx2 = p4x - p2x;
                // Center is the intersection of the two diagonals
                if (!(dx1 == 0 || dx2 == 0)) {

                    float grad1 = ((float) (p3y - p1y)) / ((float) (dx1));
                    float c1 = ((float) ((p1y * p3x) - (p3y * p1x))) / ((float) (dx1));

                    float grad2 = ((float) (p4y - p2y)) / ((float) (dx2));
                    float c2 = ((float) ((p2y * p4x) - (p2x * p4y))) / ((float) (dx2));

                    float denom = grad1 - grad2;
                    cx = (int) ((c2 - c1) / denom);
                    cy = (int) (((grad1 * c2) - (grad2 * c1)) / denom);
                    // Quads arriving within 300 ms of the last one are smoothed over the last four
                    // centres. A longer gap empties the history, and the raw centre is used for
                    // that frame.
                    if ((now - this.lastTime) < 300) {
                        addHistory(cx, cy);
                        cx = getAverageCX();
                        cy = getAverageCY();
                    } else {
                        clearHistory();
                    }
                }

                // The centre and time are stored even when the intersection was skipped, so the
                // next frame's 300 ms test measures from this frame.
                this.lastX = cx;
                this.lastY = cy;
                this.lastTime = now;

                if (subText != null) {
                    // The sub-text is centred horizontally on the tracked centre, with its
                    // baseline at cy.
                    this.textPaint.getTextBounds(subText, 0, subText.length(), this.tempRect);
                    canvas.drawText(subText, cx - (this.tempRect.width() / 2), cy, this.textPaint);
                }

                // Marker
                //
                if (this.resultRenderer != null)
                    drawMarker(canvas, cx, cy, p1y, p2y, p4y, p3y);
            }
        }

		if (str != null) {

			float ts = this.textSize;
			int baseY;
			if (st == 7) {
				// Format 7 text is drawn at half size, with tabs widened to three spaces, and
				// wrapped through nextLine.
				this.textPaint.setTextSize(ts/2);
				str = str.replaceAll("\t", "   ");
				int len = str.length();
				// The block starts above the bottom baseline by an estimated number of lines,
				// len/45 plus 3. Example: 100 characters reserve 5 line heights.
				int lineCount = 3 + (len/45);
				int shortDescent = (int) this.textPaint.descent();

				int textX = this.viewRect.left;
				int textY = (this.viewRect.bottom - shortDescent) - panelHeight;
				int lineSpace = ((int) this.textPaint.getFontSpacing()) / 4;
				int lineLeft = textX + lineSpace;
				float textHeight = this.textPaint.getTextSize();
                int y = (int) (textY - lineSpace - (lineCount * textHeight));
				this.textPaint.setColor(Color.WHITE);

				int offset = 0;
				while (offset < len) {
					String extractLine = nextLine(str, offset);
					if (extractLine == null) {
						break;
					}
					// The offset advances by the returned length, which equals the characters
					// consumed because nextLine returns a cut newline as a space.
					offset += extractLine.length();
					canvas.drawText(extractLine, lineLeft, y, this.textPaint);
					y = (int) (y + textHeight);
				}

                // baseY anchors the hints and the right-hand format name and extra text, just
                // above the action panel.
                baseY = this.viewRect.bottom - shortDescent - panelHeight - lineSpace;

                // The hints stack upward from baseY. The bottom hint sits two text heights above
                // it and the top hint one more above. Without a bottom hint, the top hint drops
                // into its place.
                int ty = baseY - (int) textHeight;

				if (hintBottom != null) {
                    this.textPaint.setTextSize(ts * 0.75f);
                    ty = (int) (ty - textHeight);
                    canvas.drawText(hintBottom, lineLeft, ty, this.textPaint);
                }

                if (hintTop != null) {
                    this.textPaint.setTextSize(ts * 0.85f);
                    canvas.drawText(hintTop, lineLeft, (int) (ty - textHeight), this.textPaint);
                }

			} else {
                // Other formats show the result on one line at full size, inset by a quarter of
                // the font spacing and sitting above the action panel.
                this.textPaint.setTextSize(ts);
				int descent = (int) this.textPaint.descent();

				int textX = this.viewRect.left;
				int lineSpace = ((int) this.textPaint.getFontSpacing()) / 4;
				baseY = ((this.viewRect.bottom - descent) - panelHeight) - lineSpace;
				float textHeight = this.textPaint.getTextSize();
				this.textPaint.setColor(Color.WHITE);
				float x = textX + lineSpace;
                canvas.drawText( str, x, baseY, this.textPaint);

                int hintY = baseY - ((int) textHeight);

				if (hintBottom != null) {
                    this.textPaint.setTextSize(ts * 0.75f);
                    hintY = (int) (hintY - textHeight);
                    canvas.drawText(hintBottom, x, hintY, this.textPaint);
                }

                if (hintTop != null) {
                    this.textPaint.setTextSize(ts * 0.85f);
                    canvas.drawText(hintTop, x, (int) (hintY - textHeight), this.textPaint);
                }
            }

			// The extra text and the format name are drawn at 0.7 of the text size, right-aligned
			// one font spacing from the right edge. The extra text sits on baseY and the name one
			// spacing above it.
			this.textPaint.setTextSize(ts * 0.7f);
            this.textPaint.descent();

            int spacing = (int) this.textPaint.getFontSpacing();
            int rightX = this.viewRect.right - spacing;
			if (ex != null) {
				this.textPaint.getTextBounds(ex, 0, ex.length(), this.infoRect);
				int extraX = rightX - this.infoRect.width();
				this.textPaint.setColor(Color.WHITE);
				canvas.drawText(ex, extraX, baseY, this.textPaint);
			}

			int nameY = baseY - spacing;
			int nameRight = this.viewRect.right - spacing;
			if (fname != null) {
				this.textPaint.getTextBounds(fname, 0, fname.length(), this.infoRect);
				int nameX = nameRight - this.infoRect.width();
				this.textPaint.setColor(Color.WHITE);
				canvas.drawText(fname, nameX, nameY,
					this.textPaint);
            }
        }

        // The torch button is drawn only when the device reported a torch. The action panel is
        // always drawn.
        if (this.hasTorch) this.torchButton.draw(canvas);
		this.actionPanel.draw(canvas);
    }

    private void toggleTorch() {
        ScanController controller = getController();
        if (controller == null) return;

        // The flag, the button image and the controller's torch are changed together so they stay
        // in step.
        if (this.torchOn) {
            this.torchButton.setInactive();
            this.torchOn = false;
            controller.torchOff();
        }
        else {
            this.torchButton.setActive();
            this.torchOn = true;
            controller.torchOn();
        }
    }

    public void attach(Activity activity, ScanController controller) {
   		// The density is stored here for ptToPx. The scale detector created here is what
   		// onTouchEvent falls back to for pinches.
   		this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
   		this.density = activity.getResources().getDisplayMetrics().density;
   		this.scaleDetector = new ScaleGestureDetector(activity, this);
   		this.controllerRef = new WeakReference<>(controller);

        this.resultRenderer = null;
        if (controller != null)
            this.resultRenderer = controller.getResultRenderer();

   		// Must follow the controllerRef assignment, because initBeep reads the controller.
   		initBeep();

        Drawable torch = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.torchb, null);
        this.torchButton.setDrawable(torch);
        Drawable torchOn = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.torch, null);
        this.torchButton.setActiveDrawable(torchOn);
        this.torchButton.setName("torch");
   		this.torchButton.setListener(this);

		this.actionPanel.init(activity);
		this.actionPanel.setListener(this);

   		WindowManager wm = activity.getWindowManager();
   		// A missing window manager returns early, so the rotation, the panel text and the action
   		// labels are all left unset.
   		if (wm == null) return;

		// The display rotation is stored as degrees and subtracted from the frame rotation in mapX
		// and mapY.
		this.rotationDegrees = 0;
   		try {
   			int rotation = wm.getDefaultDisplay().getRotation();
   	   		switch (rotation) {
			case Surface.ROTATION_90:
				this.rotationDegrees = 90;
				break;
			case Surface.ROTATION_180:
				this.rotationDegrees = 180;
				break;
			case Surface.ROTATION_270:
				this.rotationDegrees = 270;
				break;
			default:
				break;
   	   		}

			if (controller != null) {
				String panelText = controller.getPanelText();
				this.actionPanel.setText(panelText);
			}

			// The SDK listener must be set with setSDKListener before attach for the action labels
			// to appear. An action whose text is null gets no button.
			if (listener != null) {
				String action1Text = listener.getAction1Text();
				String action2Text = listener.getAction2Text();
				if (action1Text != null)
					this.actionPanel.setAction1(action1Text, this.action1Id);
				if (action2Text != null)
					this.actionPanel.setAction2(action2Text, this.action2Id);
			}
   		} catch( Throwable ex ){
   			ex.printStackTrace();
        }
    }
    
    /**
     * The camera is notified only when the rotation differs from the stored one. Because attach
     * already stores the current rotation, a layout in the same orientation sends no notification.
     * Any failure is swallowed.
     */
    private void updateRotation() {
		try {

   	   		ScanController controller = getController();
			if(controller == null) return;

			Context context = getContext();
	    	if( context == null ) return;

   	   		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

			int rotationDegrees = 0;
			int rotation = wm.getDefaultDisplay().getRotation();

			switch( rotation ) {
				case Surface.ROTATION_90:
					rotationDegrees = 90;
					break;
				case Surface.ROTATION_180:
					rotationDegrees = 180;
					break;
				case Surface.ROTATION_270:
					rotationDegrees = 270;
					break;
				default:
					break;
			}

			if( rotationDegrees != this.rotationDegrees )
				controller.getCamera().onRotationChanged();

			this.rotationDegrees = rotationDegrees;

		} catch( Throwable ex ) {
		}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        layoutViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
			boolean handled = false;
            // Both the torch button and the panel see every event. The pinch detector gets it only
            // when neither handled it. An exception makes the event count as consumed.
            if (this.hasTorch && this.torchButton.onTouch(event, 0)) handled = true;
            if (this.actionPanel.onTouch(event)) handled = true;
            if (scaleDetector == null || handled)
            	return handled;
        	else
        		return this.scaleDetector.onTouchEvent(event);
        }
        catch (Throwable th) {
        }
        return true;
    }
    
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (detector == null) return false;
		try {
			// The zoom is cumulative across pinches and clamped below at 1.2, with no upper limit.
			// Example: 1.2 times 1.5 gives 1.8, and a following 0.5 gives 0.9, raised back to 1.2.
			this.scaleFactor *= detector.getScaleFactor();
			// Don't let the zoom go below the minimum.
			if (this.scaleFactor < 1.2f)
				this.scaleFactor = 1.2f;
			
			ScanController controller = null;
			if (controllerRef != null)
				controller = controllerRef.get();

			if (controller != null) {
				controller.setZoom(scaleFactor);
			}
			return true;
		} catch (Throwable ex) {
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public void onScanResult(String text, int format, float zoomFactor, boolean continuous) {
		if (text != null) {

			// A result gives haptic feedback and a beep, and requests garbage collection, before
			// the state is updated.
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
   			playBeep();
   			System.gc();
   			
   			String res = text;
			this.scanText = text;
			this.scanType = format;
            // Hints are cleared so the result text is not crowded by stale hints.
            this.hintTop = null;
            this.hintBottom = null;

			PdfTarget analyzer = getAnalyzer();
			if (analyzer != null) {
                // Format 7 shows the fixed name "QR" with empty extra text. Other formats ask the
                // analyzer.
                this.formatName = (this.scanType == 7) ? "QR" : analyzer.getFormatName(this.scanType);
                this.extraText  = (this.scanType == 7) ? "" : analyzer.getExtraText(scanText, scanType);
			}

			ScanController controller = getController();
			if (controller != null) {
                controller.onScanZoom(zoomFactor);

				// In limited mode without activation, the listener receives the controller's
				// limited text and the displayed result is half masked.
				if (controller.limited) {
                    res = controller.limitedText;
                    if (!controller.isActivated()) {
                    	text = res;
	                    maskText();
                    }
                }
            }

			// Call callback
			SdkListener listener = this.listener;
            if (listener != null) {
                try {
                	listener.onScanResult(text, this.formatName);
                }
                catch (Throwable ex) {
                	ex.printStackTrace();
                }
            }
        } else if (continuous) {
			ScanController controller = getController();
			if (controller != null) {
				controller.onSearchZoom(zoomFactor);
			}
		}
		
        // A redraw is requested whether or not a result arrived.
        postInvalidate();
    }

    /**
     * Keeps the first half of the result, rounded down, and replaces the rest with asterisks.
     * Example: "ABCDE" becomes "AB***". Text of one character or fewer stays as it is.
     */
    private void maskText() {
	    String s = this.scanText;
	    if (s == null) return;

	    int len = s.length();
	    if (len <= 1) return;

	    int half = len / 2;
	    String res = s.substring(0, half);
	    StringBuilder sb = new StringBuilder(res);

	    int rem = len - half;
	    for (int i = 0; i < rem; i++) {
		    sb.append('*');
	    }

	    this.scanText = sb.toString();
    }

	protected ColorPicker torchButton = new ColorPicker(1);
    private boolean torchOn = false;
    private boolean hasTorch = false;
    private BeepPlayer beepPlayer = null;
	private ActionPanel actionPanel = new ActionPanel();
    private SdkListener listener = null;
    /**
     * These ids are given to the action panel in attach and matched in onActionPressed. They must
     * stay distinct from each other and from the torch id 203.
     */
    private int action1Id = 101;
    private int action2Id = 102;
    private String hintTop = null;
    private String hintBottom = null;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect viewRect = new Rect();
    protected Rect infoRect = new Rect();
    /**
     * The display rotation in degrees (0, 90, 180 or 270), set by attach and updateRotation.
     */
    protected int rotationDegrees = 0;
    protected WeakReference<PdfTarget> analyzerRef = null;
    protected WeakReference<ScanController> controllerRef = null;
    protected String scanText = null;
    private int scanType = 0;
    private String formatName = null;
    private String extraText = null;
    private ScaleGestureDetector scaleDetector;
    /**
     * The cumulative pinch zoom. It starts at 1.2, which is also its lower clamp.
     */
    private float scaleFactor = 1.2f;
    
    protected Rect tempRect = new Rect();
    protected float density = 1.0f;
   	/**
   	 * Recomputed from the view size in layoutViews and scaled for each kind of text in onDraw.
   	 */
   	private float textSize = 10.0f;

    protected Path path = new Path();

    private ScanCallback resultRenderer = null;
    /**
     * Remembers which side the marker was on, so the next frame can apply the margin and avoid
     * flipping.
     */
    private boolean arrowDown = false;

    /**
     * The last drawn centre and its time. Together they decide whether the next centre is smoothed
     * and what is reused when the diagonals are vertical.
     */
    private int lastX = 0;
    private int lastY = 0;
	private long lastTime = 0;

	/**
	 * A four-entry window of recent centres used to average the quad centre.
	 */
	private int[] historyX = new int[4];
	private int[] historyY = new int[4];
	private int historyCount = 0;
}
