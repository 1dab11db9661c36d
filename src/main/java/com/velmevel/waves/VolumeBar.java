/*
 * Draws a horizontal level meter as one semi-transparent bar per percent, up to 100 bars, spaced
 * evenly across the bounds set by setBounds.
 */
package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public class VolumeBar {
	
	protected Rect _bounds = new Rect();
	
	protected Rect _tmpRect = new Rect();
	
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	protected int _barStep = 0;
	protected int _barFill = 0;
	
	public VolumeBar() {
		super();
	}
	
	public void draw(Canvas canvas, int volPercents) {
		
		if (canvas == null) return;
		
		// Zero or negative levels draw nothing, and levels above 100 are drawn as 100.
		if (volPercents <= 0) return;
		
		try {
			if (volPercents > 100) {
				volPercents = 100;
			}
			
			int x = _bounds.left;
			_tmpRect.top = _bounds.top;
			_tmpRect.bottom = _bounds.bottom;
			
			_paint.setStyle(Style.FILL_AND_STROKE);
			_paint.setColor(0x88DDDFDE);
			
			for (int i = 0; i < volPercents; ++i) {
				
				_tmpRect.left = x;
				_tmpRect.right = x + _barFill;
				
				canvas.drawRect(_tmpRect, _paint);
				
				x += _barStep;
			}
		} catch (Throwable e) {}
	}
	
	public void setBounds(final Rect bounds) {
		
		if (bounds == null) return;
		
		_bounds.set(bounds);
		
		// Example: width 500 gives a step of 5 and a fill of (int)3.5 = 3; widths under 100 give a
		// step of 0, so the bars have no width.
		_barStep = _bounds.width()/100;
		_barFill = (int)(_barStep*0.7f);
	}
}
