/*
 * Turns touches on a MenuView into item selections. The constructor stacks one full-width hit band
 * per item below the view's separator position. A press highlights the item under the finger, and
 * the release reports that item's id to the SelectListener.
 */
package com.prirolix.tunestar.gui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.prirolix.tunestar.util.Util;

public class MenuController implements View.OnTouchListener, View.OnClickListener {

	private MenuView menu;
	private SelectListener listener;
	private Rect[] hitRects;
	private int index;
	
	public MenuController(MenuView menu, SelectListener listener) {
		this.menu = menu;
		this.listener = listener;
		menu.setOnTouchListener(this);  
		menu.setOnClickListener(this);
		
		int width = Util.getDisplayWidth(menu.getContext());
		
		hitRects = new Rect[menu.getItemsCount()];
		int separatorPosition = menu.getSeparatorPosition();
		for(int i = 0; i < hitRects.length; i++) {
			// Each band starts 2 px below its separator. With separator 100 and item height 80,
			// item 0 spans y 102 to 180 and item 1 starts at 182.
			hitRects[i] = new Rect(0, separatorPosition + 2, width, separatorPosition + menu.getItemHeight());  
			separatorPosition += menu.getItemHeight();
		}
		this.index = -1;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			index = hitTest(event);
			if (index > -1)
			{
				menu.setSelected(index);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// index keeps the value found on the press, so the release reports that item wherever
			// the finger is lifted.
			if (index > -1)
				listener.onItemSelected(menu.getItemAt(index).id);
		}
		// Returning false leaves the event to the view's own handling.
		return false;
	}

	private int hitTest(MotionEvent event) {
		int hitIndex = -1;
		for (int i = 0; i<hitRects.length; ++i) {
			if (hitRects[i].contains((int) event.getX(), (int) event.getY())) {
				hitIndex = i;
				break;
			}             
		}
		return hitIndex;
	} 
}
