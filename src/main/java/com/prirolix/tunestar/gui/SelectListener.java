/*
 * Callback that MenuController calls on release with the touched item's id.
 */
package com.prirolix.tunestar.gui;

public interface SelectListener {

	public void onItemSelected(int index);
}
