/*
 * Draws a toggle button and switches it by touch. The owner sets the bounds, forwards touch events
 * and calls draw. A press inside the bounds marks the button pressed and asks the listener for a
 * click sound and a redraw. The matching release inside the bounds switches the button and reports
 * onClick. Later events of a gesture are claimed only while a press is pending, so a gesture that
 * began elsewhere passes through to other handlers.
 */
package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

//////////////////////////////////////////////////////////////////////////
// class PushBtn
//////////////////////////////////////////////////////////////////////////
public class PushBtn
{
	// told of a press, of a switch and when the button needs drawing again
	public interface ButtonListener
	{
		public void playClick(int id);
		public void onClick(int id);
		public void redraw();
	}

	// constructor
	public PushBtn(int id)
	{
		_id = id;
		_bounds = new Rect();
		_rectF = new RectF();
		_tmpRect = new Rect();
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	}

	public void
	setListener(ButtonListener bl)
	{
		_listener = bl;
	}

	// whether releasing an "on" button switches it off
	public void
	setCanBeOff(boolean canBeOff)
	{
		_canBeOff = canBeOff;
	}

	public void
	setText(String text)
	{
		_text = text;
	}

	public void
	switchOn()
	{
		_on = true;
	}

	public void
	switchOff()
	{
		_on = false;
	}

	public void
	setBounds(final Rect r)
	{
		// The rectangle is copied into the owned _bounds, so the caller may reuse or change its
		// Rect afterwards; a null keeps the old bounds.
		if (r != null) _bounds.set(r);
	}

	// a solid rounded button: accent with dark text when on, dark with light text when off
	public void
	draw(final Canvas canvas)
	{
		if (canvas == null) return;
		_rectF.set(_bounds);
		// Corners and text scale with the height: a 40-pixel-high button gets 10-pixel corners and
		// 18-pixel text.
		final float radius = _bounds.height()/4.f;
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(_on ? ACCENT_COLOR : OFF_COLOR);
		canvas.drawRoundRect(_rectF, radius, radius, _paint);
		_tpaint.setTextSize(_bounds.height()*0.45f);
		_tpaint.setColor(_on ? BACK_COLOR : LIGHT_COLOR);
		// The measured text box centres the label: a box 60 wide and 20 high around centre (100,
		// 50) starts at x 70 with its baseline at y 60.
		_tpaint.getTextBounds(_text, 0, _text.length(), _tmpRect);
		final float x = _bounds.centerX() - _tmpRect.width()/2.f;
		final float y = _bounds.centerY() + _tmpRect.height()/2.f;
		canvas.drawText(_text, x, y, _tpaint);
	}

	// a press inside the bounds takes the gesture; its release inside switches the button
	public boolean
	handleTouchEvent(final MotionEvent event)
	{
		final int action = event.getActionMasked();
		// Coordinates are truncated to ints before the test, and Rect.contains counts the right
		// and bottom edges as outside.
		final boolean inside = _bounds.contains((int) event.getX(), (int) event.getY());
		if (action == MotionEvent.ACTION_DOWN) {
			if (!inside) return false;
			_pressed = true;
			if (_listener != null) {
				_listener.playClick(_id);
				_listener.redraw();
			}
			return true;
		}
		// Moves, releases and cancels are claimed only after a press began inside; otherwise other
		// handlers get them.
		if (!_pressed) return false;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			_pressed = false;
			// Only a release still inside switches the button; a cancel, or a release after
			// sliding out, just clears the press.
			if (action == MotionEvent.ACTION_UP && inside) {
				// An off button always turns on, but an on button turns off only when _canBeOff
				// allows it, so by default it stays on once chosen.
				if (!_on) _on = true;
				else if (_canBeOff) _on = false;
				if (_listener != null) _listener.onClick(_id);
			}
			if (_listener != null) _listener.redraw();
		}
		// Every event of a gesture this button owns is consumed, moves included.
		return true;
	}

	protected static final int BACK_COLOR = 0xFF252B3B;
	protected static final int ACCENT_COLOR = 0xFFF3B848;
	protected static final int LIGHT_COLOR = 0xFFDDDFDE;
	protected static final int OFF_COLOR = 0xFF3C4459;
	protected final int _id;
	protected Rect _bounds;
	protected RectF _rectF;
	protected Rect _tmpRect;
	protected Paint _paint;
	protected TextPaint _tpaint;
	protected String _text = "";
	protected boolean _on = false;
	protected boolean _canBeOff = false;
	/**
	 * Set by a press inside and cleared on release or cancel; it decides whether the rest of the
	 * gesture belongs to this button.
	 */
	protected boolean _pressed = false;
	private ButtonListener _listener = null;
}
