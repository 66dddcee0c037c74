package com.prirolix.tunestar.gui;

import android.view.View;

import java.util.ArrayList;

/**
 * Buttons of which one is selected: the first one added after a reset, later the one clicked.
 * Clicks go on to the listener, normally the activity.
 */
public class ButtonGroup implements View.OnClickListener {

	private View.OnClickListener listener;
	private ArrayList<ButtonView> buttons = new ArrayList<ButtonView>();

	public ButtonGroup(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void resetSelected() {
		buttons.clear();
	}

	public void addButton(ButtonView button) {
		button.setSelectionState(buttons.isEmpty());
		button.setOnClickListener(this);
		buttons.add(button);
	}

	public void onClick(View v) {
		for (ButtonView b : buttons)
			b.setSelectionState(b == v);
		listener.onClick(v);
	}
}
