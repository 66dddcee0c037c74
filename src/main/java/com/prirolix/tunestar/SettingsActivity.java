/*
 * Shows a two-item menu and starts the account screen, the login screen or the help pages for the
 * picked item. onActivityResult then closes this screen on a home request, or passes close and
 * logout results back to its caller.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.prirolix.tunestar.gui.MenuController;
import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.gui.SelectListener;
import com.prirolix.tunestar.util.Util;

/**
 * The "Einstellungen" menu: the account and settings screen (logged out, the login first) and
 * the help pages. Results are passed on as the music menu does.
 */
public class SettingsActivity extends Activity implements SelectListener {

	public static final int MENU_ITEM_ACCOUNT = 1;
	public static final int MENU_ITEM_HELP = 2;

	private MenuView menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MenuView.MenuItem[] items = { new MenuView.MenuItem(MENU_ITEM_ACCOUNT, null, null, "Dein Account"),
				new MenuView.MenuItem(MENU_ITEM_HELP, null, null, "Hilfe") };
		menu = new MenuView(this, items, "Einstellungen", false);
		new MenuController(menu, this);
		setContentView(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		menu.setSelected(-1);
	}

	public void onItemSelected(int id) {
		Util.makeAPause();
		// Only the account screen is started with REQUEST_CODE_SETTINGS, and login and help use 0.
		// Any id other than MENU_ITEM_ACCOUNT opens help.
		if (id == MENU_ITEM_ACCOUNT && TuneStar.isLoggedIn)
			startActivityForResult(new Intent(this, AccountActivity.class), R.id.REQUEST_CODE_SETTINGS);
		else if (id == MENU_ITEM_ACCOUNT)
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
		else
			startActivityForResult(new Intent(this, HelpActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		menu.invalidate();
		// The home request arrives either as a result code or through the shared
		// TuneStar.homeRequest flag. The flag is cleared once it has been acted on here.
		if (resultCode == R.id.RESULT_CODE_HOME || TuneStar.homeRequest) {
			TuneStar.homeRequest = false;
			finish();
		}
		// Close and logout are forwarded through setResult before finishing, so the caller
		// receives the same code. This check runs even when the home branch above has already
		// called finish.
		if (resultCode == R.id.ACTION_CLOSE || resultCode == R.id.ACTION_LOGOUT) {
			setResult(resultCode);
			finish();
		}
	}
}
