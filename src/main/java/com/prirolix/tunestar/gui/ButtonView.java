/*
 * A clickable view that stretches an off or on bitmap over its whole area and draws centred white
 * text on it. The layout constructor uses the fixed 128 images and reads text and size from
 * attributes; the other constructor takes the images, size, offsets and bold flag. The on image
 * shows while the selection state is set, as ButtonGroup does, or while the view is pressed. Its
 * wanted size is that of the off bitmap.
 */
package com.prirolix.tunestar.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.prirolix.tunestar.R;

/**
 * A drawn button: the "on" image while pressed or selected, else the "off" image, with its text
 * centred and shifted by the text offsets. From a layout it takes android:text and
 * android:textSize.
 */
public class ButtonView extends View {

	private Bitmap off, on;
	private String text;
	private int textXOffset, textYOffset;
	/**
	 * Kept apart from View's own selected flag; only setSelectionState changes it.
	 */
	private boolean selectionState;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ButtonView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// The TypedArray's indexes follow this array: 0 is textSize and 1 is text, hence
		// getString(1) and getDimensionPixelSize(0, 16).
		TypedArray a = ctx.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.text });
		// Buttons from a layout are never bold and keep zero text offsets.
		init(R.drawable.btn_off_128, R.drawable.btn_on_128, a.getString(1), a.getDimensionPixelSize(0, 16), false);
		a.recycle();
	}

	public ButtonView(Context ctx, int drawableOff, int drawableOn, String text, int fontSize, int xOffset, int yOffset,
			boolean bold) {
		super(ctx);
		init(drawableOff, drawableOn, text, fontSize, bold);
		textXOffset = xOffset;
		textYOffset = yOffset;
	}

	private void init(int drawableOff, int drawableOn, String text, int fontSize, boolean bold) {
		off = BitmapFactory.decodeResource(getResources(), drawableOff);
		on = BitmapFactory.decodeResource(getResources(), drawableOn);
		// A missing text becomes an empty string, so drawText always gets a string after
		// construction.
		this.text = text == null ? "" : text;
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		if (bold)
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Makes taps reach performClick and set the pressed state that onDraw checks.
		setClickable(true);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setTextXOffset(int offset) {
		textXOffset = offset;
		invalidate();
	}

	public void setTextYOffset(int offset) {
		textYOffset = offset;
		invalidate();
	}

	public void setSelectionState(boolean selected) {
		selectionState = selected;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressing and releasing change the drawable state; redrawing here lets onDraw switch the
		// image at once.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(off.getWidth(), widthMeasureSpec), resolveSize(off.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap image = selectionState || isPressed() ? on : off;
		// Scales the bitmap to the view's bounds, so a layout size other than the bitmap's
		// stretches it.
		canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		// ascent is negative and descent positive, so this centres the text vertically: height 60,
		// ascent -15 and descent 4 give a baseline of (60 + 15 - 4) / 2 = 35.5, then textYOffset
		// is added.
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2 + textYOffset;
		// The paint aligns text at its centre, so x is the horizontal middle plus the offset.
		canvas.drawText(text, getWidth() / 2 + textXOffset, y, paint);
	}
}
