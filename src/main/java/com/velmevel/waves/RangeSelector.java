/*
 * Four push buttons work as a radio group that picks one of four frequency ranges, drawn in a row
 * followed by a label naming the selected range. setBounds lays out the buttons and the label
 * start, so it should run before draw. The buttons call back into onClick, which updates the
 * stored range, leaves only the chosen button on, and then tells the listener the new range and
 * asks it to redraw. Touch events go to each button in turn, and a press that starts inside the
 * bounds keeps claiming the rest of that gesture.
 */
package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

//////////////////////////////////////////////////////////////////////////
// class RangeSelector
//////////////////////////////////////////////////////////////////////////
public class RangeSelector
	implements PushBtn.ButtonListener
{
	// constructor
	public RangeSelector()
	{
		_bounds = new Rect();
		_tmpRect = new Rect();
		_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// init push buttons
		_ultraLowBtn = new PushBtn(RANGE_ULTRA_LOW);
		_ultraLowBtn.setListener(this);
		_ultraLowBtn.setCanBeOff(true);
		_ultraLowBtn.setText("u low");
		_lowBtn = new PushBtn(RANGE_LOW);
		_lowBtn.setListener(this);
		_lowBtn.setCanBeOff(true);
		_lowBtn.setText("low");
		_midBtn = new PushBtn(RANGE_MID);
		_midBtn.setListener(this);
		_midBtn.setCanBeOff(true);
		_midBtn.setText("mid");
		_highBtn = new PushBtn(RANGE_HIGH);
		_highBtn.setListener(this);
		_highBtn.setCanBeOff(true);
		_highBtn.setText("high");
		// mid - default range
		_midBtn.switchOn();		
	}

	// set listener
	public void
	setListener(RangeSelectorListener rsl)
	{
		_listener = rsl;
	}

	// called to draw the selector
	public void
	draw(final Canvas canvas)
	{
		// A null canvas draws nothing instead of throwing.
		if (canvas == null) return;
		try {
			// draw buttons
			_ultraLowBtn.draw(canvas);
			_lowBtn.draw(canvas);
			_midBtn.draw(canvas);
			_highBtn.draw(canvas);
			// draw the range text
			String text = "range: " + getRangeText();
			// Text size is 45% of the bounds height, so the label scales with the row.
			final float tsize = _bounds.height()*0.45f;
			_paint.setTextSize(tsize);
			_paint.getTextBounds(text, 0, text.length(), _tmpRect);
			final int x = _textStart;
			// Puts the baseline so the measured text box is centred vertically, e.g. height 50 and
			// text height 16 give a baseline 17 above the bottom.
			final int y = _bounds.bottom - (_bounds.height() - _tmpRect.height())/2;
			_paint.setColor(0xAADDDFDE);
			canvas.drawText(text, x, y, _paint);
		}
		catch (Throwable te) {
		}
	}

	// set the desired bounds where this element must be drawn
	public void
	setBounds(final Rect r)
	{
		if (r == null) return;
		_bounds.set(r);
		// four buttons share 9/15 of the width, the text follows them
		final int bwidth = (_bounds.width() * 9)/15/4;
		final int bdelta = bwidth/6;
		final int bheight = (_bounds.height() * 8)/10;
		// Centres the buttons vertically: height 50 gives bheight 40 and a 5 pixel margin above
		// and below.
		final int bshort = (_bounds.height() - bheight)/2;
		final int firstx = _bounds.left;
		final int top = _bounds.top + bshort;
		_tmpRect.left = firstx + bdelta;
		_tmpRect.top = top;
		_tmpRect.right = firstx + bwidth;
		_tmpRect.bottom = top + bheight;
		_ultraLowBtn.setBounds(_tmpRect);
		
		final int secondx = firstx + bwidth;
		_tmpRect.left = secondx + bdelta;
		_tmpRect.top = top;
		_tmpRect.right = secondx + bwidth;
		_tmpRect.bottom = top + bheight;
		_lowBtn.setBounds(_tmpRect);
		
		final int thirdx = secondx + bwidth;
		_tmpRect.left = thirdx + bdelta;
		_tmpRect.top = top;
		_tmpRect.right = thirdx + bwidth;
		_tmpRect.bottom = top + bheight;
		_midBtn.setBounds(_tmpRect);
		
		final int forthx = thirdx + bwidth;
		_tmpRect.left = forthx + bdelta;
		_tmpRect.top = top;
		_tmpRect.right = forthx + bwidth;
		_tmpRect.bottom = top + bheight;
		_highBtn.setBounds(_tmpRect);
		
		// The label starts one gap past the fourth slot, e.g. left + 187 for width 300.
		_textStart = forthx + bwidth + bdelta;
	}

	// text describing the selected frequency range
	protected String
	getRangeText()
	{
		String range = "";
		// A range value outside the four constants yields an empty label.
		switch (_range) {
		case RANGE_ULTRA_LOW:
			range = "6 - 20 Hz";
			break;
		case RANGE_LOW:
			range = "20 - 200 Hz";
			break;
		case RANGE_MID:
			range = "70 - 550 Hz";
			break;
		case RANGE_HIGH:
			range = "450 - 2000 Hz";
			break;
		}
		return range;
	}

	// from ButtonListener
	public void
	playClick(int id)
	{
	}

	public void
	onClick(int id)
	{
		// An unknown id leaves the range and buttons unchanged, but the listener is still notified
		// below.
		switch (id) {
		case RANGE_ULTRA_LOW:
			_range = RANGE_ULTRA_LOW;
			_ultraLowBtn.switchOn();
			_lowBtn.switchOff();
			_midBtn.switchOff();
			_highBtn.switchOff();
			break;
		case RANGE_LOW:
			_range = RANGE_LOW;
			_ultraLowBtn.switchOff();
			_lowBtn.switchOn();
			_midBtn.switchOff();
			_highBtn.switchOff();
			break;
		case RANGE_MID:
			_range = RANGE_MID;
			_ultraLowBtn.switchOff();
			_lowBtn.switchOff();
			_midBtn.switchOn();
			_highBtn.switchOff();
			break;
		case RANGE_HIGH:
			_range = RANGE_HIGH;
			_ultraLowBtn.switchOff();
			_lowBtn.switchOff();
			_midBtn.switchOff();
			_highBtn.switchOn();
			break;
		}
		// The new range is reported before the redraw request.
		if (_listener != null) {
			_listener.onRangeChanged(_range);
			_listener.redraw();
		}
	}

	public void
	redraw()
	{
		if (_listener != null)
			_listener.redraw();
	}

	// process touch events
	public boolean
	handleTouchEvent(final MotionEvent event)
	{
		try {
			int action = event.getActionMasked();
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The claim is reset on every press, so a gesture that starts outside the bounds is
			// not claimed.
			if (action == MotionEvent.ACTION_DOWN) {
				_selected = false;
				if (_bounds.contains(x, y)) _selected = true;
			}
			// Buttons are tried in order and the first one that handles the event ends the search.
			if (_ultraLowBtn.handleTouchEvent(event)) return true;
			if (_lowBtn.handleTouchEvent(event)) return true;
			if (_midBtn.handleTouchEvent(event)) return true;
			if (_highBtn.handleTouchEvent(event)) return true;
			// Any event of a gesture that began inside the bounds is consumed even if no button
			// took it.
			if (_selected) return true; // other surface does not have an effect on this event
		}
		catch (Throwable te) {}
		// Reached when the event is not claimed or when handling threw.
		return false;
	}

	public static final int RANGE_ULTRA_LOW = 0;
	public static final int RANGE_LOW = 1;
	public static final int RANGE_MID = 2;
	public static final int RANGE_HIGH = 3;
	protected Rect _bounds;
	protected Rect _tmpRect;
	protected TextPaint _paint;
	/**
	 * Starts at mid, matching the button switched on in the constructor.
	 */
	protected int _range = RANGE_MID;
	private PushBtn _ultraLowBtn;
	private PushBtn _lowBtn;
	private PushBtn _midBtn;
	private PushBtn _highBtn;

	/**
	 * Receives the selected range constant and redraw requests.
	 */
	interface RangeSelectorListener
	{
		public void onRangeChanged(int range);
		public void redraw();
	}
	private RangeSelectorListener _listener = null;
	private int _textStart = 0;
	private boolean _selected = false;
}
