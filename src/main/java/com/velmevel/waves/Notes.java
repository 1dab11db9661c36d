package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

//////////////////////////////////////////////////////////////////////////
// class Notes
//////////////////////////////////////////////////////////////////////////
public class Notes
{
	// constructor
	public Notes()
	{
		_rect = new Rect();
		_tmprect = new Rect();
		// Order is chromatic and drives layout: draw() places higher indices to the right of the
		// current note and lower ones to the left.
		_notes = new String[] {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
		_note = 0;
		_active = false;
		_tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	}

	// set the desired bounds where this element must be drawn
	public void
	setBounds(final Rect r)
	{
		if (r != null) _rect.set(r);
	}

	// select the current note by its name; unknown names are ignored
	public void
	setNote(final String n)
	{
		if (n == null) return;
		for (int ni = 0; ni < _notes.length; ++ni) {
			if (n.compareTo(_notes[ni]) == 0) {
				_note = ni;
				break;
			}
		}
	}

	// mark the current note as active (highlighted)
	public void
	setActive(boolean a)
	{
		_active = a;
	}

	// called to draw the notes
	public void
	draw(final Canvas canvas)
	{
		try {
			int scc = canvas.save();
			// set clipping
			canvas.clipRect(_rect, Region.Op.INTERSECT);
			// get dimensons
			final int height = _rect.height();
			final int width = _rect.width();
			// calculate text size
			final float tsize = height * 9.f/10.f;
			final float smallTSize = height * 7.f/10.f;
			_tpaint.setTextSize(tsize);
			final int sep = (int) (tsize/3.f);
			final int fontYSpace = (int) (_tpaint.descent() + (height - tsize)/2.f);
			// Kept at least 1 so the active shadow never collapses onto the flat text.
			final int shadowDepth = (int) (tsize/15.f) > 0 ? (int) (tsize/15.f) : 1;
			// current note
			String ncurrent = _notes[_note];
			if (!_active) {
				_tpaint.setTextSize(smallTSize);
				_tpaint.setColor(COLOR);
			}
			else {
				_tpaint.setColor(ACTIVE_COLOR);
			}
			// Measured after the size is chosen, so the width matches the size actually drawn.
			_tpaint.getTextBounds(ncurrent, 0, ncurrent.length(), _tmprect);
			int textWidth = _tmprect.width();
			// Centers the current note horizontally within the bounds.
			int textX = _rect.left + width/2;
			int textY = _rect.bottom - fontYSpace;
			int hwidth = textWidth/2;
			int x = textX - hwidth;
			// if active - draw shadow text + flat text and then draw this flat text
			if (_active) {
				// First pass, drawn shifted right in ACTIVE_COLOR, is the shadow under the lighter
				// flat copy.
				canvas.drawText(ncurrent, x + shadowDepth, textY, _tpaint);
				_tpaint.setColor(0xFF9BABBF);
				canvas.drawText(ncurrent, x, textY, _tpaint);
				// Neighbours must always be drawn small and in COLOR, so the active style is reset
				// here.
				_tpaint.setTextSize(smallTSize);
				_tpaint.setColor(COLOR);
			}
			else {
				// draw it now
				canvas.drawText(ncurrent, x, textY, _tpaint);
			}
			// draw what is on a right
			x +=  (textWidth + sep);
			for (int ni = _note + 1; ni < _notes.length; ++ni) {
				ncurrent = _notes[ni];
				_tpaint.getTextBounds(ncurrent, 0, ncurrent.length(), _tmprect);
				textWidth =  _tmprect.width();
				canvas.drawText(ncurrent, x, textY, _tpaint);
				x += (textWidth + sep);
			}
			// draw what is on a left - start from the previous note
			x = textX - hwidth;
			for (int ni = _note - 1; ni >= 0; --ni) {
				ncurrent = _notes[ni];
				_tpaint.getTextBounds(ncurrent, 0, ncurrent.length(), _tmprect);
				x -= (_tmprect.width() + sep);
				canvas.drawText(ncurrent, x, textY, _tpaint);
			}
			canvas.restoreToCount(scc);
		}
		catch (Throwable te) {
		}
	}

	protected static final int COLOR = 0xFF949086;
	protected static final int ACTIVE_COLOR = 0xFF293575;
	protected Rect _rect;
	protected Rect _tmprect;
	protected String _notes[];
	protected int _note;
	protected boolean _active;

	protected TextPaint _tpaint;
}
