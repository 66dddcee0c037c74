/*
 * Swaps a search bar with the home button, title and separator. Each method sets the search layout
 * to one visibility and the three other views to the opposite, using INVISIBLE so they keep their
 * layout space.
 */
package com.prirolix.tunestar.gui;

import android.view.View;
import android.widget.RelativeLayout;

public class SearchViewManager {

	private RelativeLayout searchLayout;
	private View btnHome, title, sep1;
	
	public SearchViewManager(RelativeLayout searchLay, View btnHome, View title, View sep1) {
		this.searchLayout = searchLay;
		this.btnHome = btnHome;
		this.title = title;
		this.sep1 = sep1;
	}
	
	public boolean searchViewIsVisible() {
		return searchLayout.getVisibility() == View.VISIBLE;
	}
	
	public void hideSearchView() {
		searchLayout.setVisibility(View.INVISIBLE);
		btnHome.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		sep1.setVisibility(View.VISIBLE);
	}
	
	public void setSearchView() {
		// Toggles: a visible search layout is hidden, and otherwise it is shown with the others
		// hidden.
		if (searchViewIsVisible()) {
			searchLayout.setVisibility(View.INVISIBLE);
			btnHome.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			sep1.setVisibility(View.VISIBLE);
		}
		else {
			searchLayout.setVisibility(View.VISIBLE);
			btnHome.setVisibility(View.INVISIBLE);
			title.setVisibility(View.INVISIBLE);
			sep1.setVisibility(View.INVISIBLE);
		}
	}
}
