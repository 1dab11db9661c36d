package com.velmevel.waves.billing;

import android.app.Activity;

/**
 * Asks an activity to rebuild its options menu, so items shown or hidden by billing state follow
 * a billing answer that comes after the menu was created.
 */
public class MenuInvalidator {
	private static final MenuInvalidator _instance = new MenuInvalidator();

	public static MenuInvalidator getMenuInvalidator() {
		return _instance;
	}

	public void invalidateMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}
