/*
 * Draws a vertically centered menu on a full-screen background: an optional header with an
 * enlarged first letter, separators, an icon and label per row, and a highlight behind the
 * selected row. The constructor picks text sizes and row height from screen density. It also
 * computes separatorPos, the top of the first row, which MenuController reads to build its hit
 * bands. setSelected stores the index and repaints the list band, and onDraw then uses it for the
 * highlight and icon.
 */
package com.prirolix.tunestar.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.util.Util;

public class MenuView extends View {

	public static class MenuItem {
		public int id;
		public Bitmap icon;
		public Bitmap iconSelected;
		public String text;
		
		public MenuItem(int id, Bitmap icon, Bitmap iconSelected, String text) {
			this.id = id;
			this.icon = icon;
			this.iconSelected = iconSelected;
			this.text = text;
		}
	}
	
	protected Bitmap background = null;
	protected Bitmap backgroundSelected = null;
	protected Bitmap separator = null;
	protected Paint paint = null;
	protected Paint paintInitial = null;
	
	private MenuItem[] items;
	
	private int itemHeight;
	private boolean isHighDensity;
	private int selected;
	private boolean homeActivity;
	protected int separatorPos;
	protected String header;
	
	public MenuView(Context ctx) {
		super(ctx);
	}
	
	public MenuView(Context ctx, MenuItem[] items, String header, boolean isHomeActivity) {
		super(ctx);
		this.items = items;
		background			= TuneStar.background;
		backgroundSelected	= TuneStar.backgroundSelected;
		separator			= TuneStar.separator;

		int textSize, textSizeInitial;		
		textSize = 22;
		textSizeInitial = 30;
		itemHeight = 80; //item height
		isHighDensity = Util.isHighDensity(ctx);
		if(!isHighDensity) {
			textSize = 18;
			textSizeInitial = 28;
			itemHeight = 50; //item height
		}else {
			textSize = 22;
			textSizeInitial = 30;
			itemHeight = 80; //item height
		}

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		paintInitial = new Paint();
		paintInitial.setColor(Color.WHITE);
		paintInitial.setTextSize(textSizeInitial);
		paintInitial.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		selected = -1;
		
		homeActivity = isHomeActivity;
		int height = Util.getDisplayHeight(getContext());
		// Centers the item block and lifts it 40 px. For an 800 px display with 5 items of 80 px
		// this gives 400 - 200 - 40 = 160.
		separatorPos = height/2 - (items.length*itemHeight)/2 - 40;
		
		this.header = header;
	}
	
	private Bitmap resizeBitmap(Bitmap origBitmap, int width, int height) {
		int actualWidth = origBitmap.getWidth();
		int actualHeight = origBitmap.getHeight();
		// The two scale factors are independent, so the result is exactly width by height without
		// keeping the aspect ratio.
		float scaleWidth = ((float) width) / actualWidth;
		float scaleHeight = ((float) height) / actualHeight;
		Matrix matrix = new Matrix(); 
		matrix.postScale(scaleWidth, scaleHeight); 
		return Bitmap.createBitmap(origBitmap, 0, 0, actualWidth, actualHeight, matrix, false);
	}
	
	
	public int getSelected() { 
		return selected;
	}

	public void setSelected(int index) { 
		selected = index;
		// Invalidates only the band from the first separator to the bottom of the last row, which
		// covers both the old and the new highlight.
		Rect dirty = new Rect(0, separatorPos, Util.getDisplayWidth(getContext()), separatorPos + itemHeight * items.length);
		this.invalidate(dirty);
	}
	
	public int getItemsCount() {
		return items.length;
	}
	
	int getSeparatorPosition() {
		return this.separatorPos;
	}
	
	public int getItemHeight() {
		return this.itemHeight;
	}
	
	MenuItem getItemAt(int index) {
		return index >= items.length ? null : items[index];
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Rect whole = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.drawBitmap(background, whole, whole, paint);
		
		if (selected > -1) {
			// The highlight starts one pixel below the top of that row's separator.
			final int y = separatorPos + (itemHeight*selected) + 1;
			Rect highlight = new Rect(0, y, this.getWidth(), y + itemHeight);
			canvas.drawBitmap(backgroundSelected, highlight, highlight, paint);	
		}
		
		final int w = canvas.getWidth();
	
		final int count = items.length;
		
		if (header != null) {
			// The header's first character uses the larger paint, and the rest follows at x 45
			// after 'M' and at x 37 otherwise.
			canvas.drawText(Character.toString(header.charAt(0)), 20, separatorPos - 14, paintInitial);
			if(header.charAt(0) == 'M')
				canvas.drawText(header.substring(1), 45, separatorPos - 14, paint);
			else
				canvas.drawText(header.substring(1), 37, separatorPos - 14, paint);
		}
		int top = separatorPos;
		
		// one separator more than items, except for the last one on the home screen
		for (int i = 0; i <= count; i++) {
			// With count items the loop draws count + 1 separators, one above each row and one
			// below the last, and drops that last one on the home screen.
			if(!(homeActivity && i == count)) {
				Rect rectsep = new Rect(0, top, w, top + 2);
				canvas.drawBitmap(separator, null, rectsep, paint);
			}
			if (i < count) {
				//set gray if Logged out & Downloaded files exist & Wishlist item || Logged out & no Downloaded files & Downloads and Wishlist || Logged out & Account item
						
				boolean condition1 = !TuneStar.isLoggedIn && TuneStar.downloadedFiles && items[i].text.equals("Wunschliste");
				boolean condition2 = !TuneStar.isLoggedIn && !TuneStar.downloadedFiles && (items[i].text.equals("Downloads") || items[i].text.equals("Wunschliste"));
				boolean condition3 = !TuneStar.isLoggedIn && items[i].text.equals("Dein Account");
				// When logged out, the account item and the wishlist are always grayed, and the
				// downloads item is grayed only when no downloaded files exist.
				if (condition1 || condition2 || condition3) {
					paint.setColor(Color.GRAY);
				}
				else
					paint.setColor(Color.WHITE);
				
				int y = top + 50;
				
				int textX = 140;
				if(!isHighDensity) {
					y = top + 34;
					textX = 94;
				}
				
				if (items[i].icon != null) {
					int iconY = top + 14;
					if(!isHighDensity) {
						textX = 124;
						iconY = top + 10;
					}

					// A selected value of -2 shows the selected icon on index 4 without any
					// highlight, since the highlight needs selected > -1.
					if(i == selected || (i == 4 && selected == -2))
						canvas.drawBitmap(items[i].iconSelected, 76.0f, iconY, paint);
					else
						canvas.drawBitmap(items[i].icon, 76.0f, iconY, paint);
				}
				canvas.drawText(items[i].text, textX, y, paint);
				// Resets the color because the same paint serves the background, the header and
				// the next row.
				paint.setColor(Color.WHITE);
				top += itemHeight;
			}		
		}
	}
}
