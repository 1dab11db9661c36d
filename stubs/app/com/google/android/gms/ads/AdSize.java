// Stand-in for Google's ads library: a banner size in dp; a width of -1 fills the screen's width.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int _widthDp;
	final int _heightDp;

	public AdSize(int widthDp, int heightDp) {
		_widthDp = widthDp;
		_heightDp = heightDp;
	}
}
