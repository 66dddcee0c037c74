/*
 * Draws one row of the membership table in three equal columns: the service name, then the Free
 * and the Premium column, each either a centred yes or no bitmap or lines of condition text.
 * setMemberType supplies the row's data and redraws. A click marks the view selected before the
 * click listeners run, and onDraw fills the background while it is selected.
 */
package com.prirolix.tunestar.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prirolix.tunestar.MembershipActivity;
import com.prirolix.tunestar.R;

/**
 * A row of the Free/Premium table: the service, then for Free and for Premium either a yes/no
 * mark or the condition text, where '$' starts a new line. A tapped row stays highlighted until
 * the table clears it.
 */
public class ButtonMember extends View {

	/**
	 * onDraw reads this without a check, so setMemberType has to be called before the row is first
	 * drawn.
	 */
	private MembershipActivity.MemberType type;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Decoded once per view in the constructor and used by both columns.
	 */
	private final Bitmap yes, no;

	public ButtonMember(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		paint.setTextSize(16);
		yes = BitmapFactory.decodeResource(getResources(), R.drawable.abo_in);
		no = BitmapFactory.decodeResource(getResources(), R.drawable.abo_out);
	}

	public void setMemberType(MembershipActivity.MemberType type) {
		this.type = type;
		invalidate();
	}

	@Override
	public boolean performClick() {
		// Set before super.performClick, so the click listener already sees the row selected;
		// nothing in this class clears it again.
		setSelected(true);
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full width the parent offers and asks for 60 px of height, which resolveSize
		// limits under an AT_MOST spec or replaces under an EXACTLY one.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(60, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(isSelected() ? Color.rgb(0x2a, 0x5d, 0x9f) : Color.TRANSPARENT);
		paint.setColor(Color.WHITE);
		// Example: a 300 px row gives column 100, so Free starts at x 100 and Premium at x 200.
		int column = getWidth() / 3;
		canvas.drawText(type.service, 10, getHeight() / 2 + 6, paint);
		drawColumn(canvas, column, type.setForFree, type.freeConditions, type.textFreeYOffset);
		drawColumn(canvas, 2 * column, type.setForPremium, type.premiumConditions, type.textPremiumYOffset);
	}

	private void drawColumn(Canvas canvas, int left, boolean set, String conditions, int yOffset) {
		if (conditions == null) {
			Bitmap mark = set ? yes : no;
			// Centres the mark in its third: width 300 and a 40 px mark give left + (100 - 40) /
			// 2, so x is left + 30.
			canvas.drawBitmap(mark, left + (getWidth() / 3 - mark.getWidth()) / 2, (getHeight() - mark.getHeight()) / 2, paint);
		} else {
			int y = yOffset + 16;
			// split takes a regular expression, so the dollar sign is escaped to match it
			// literally.
			for (String line : conditions.split("\\$")) {
				canvas.drawText(line, left + 10, y, paint);
				y += 18;
			}
		}
	}
}
