/*
 * Draws a tuner gauge: a 90-degree scale of ±50 cents on the top of a circle whose center sits
 * just below the bounds, and a needle showing how far the measured frequency is from the note
 * given to setNote. Drawing relies on setBounds having derived the center and radius. draw clips
 * to the bounds and paints background, scale and needle in that order. The needle angle comes from
 * getNoteOffsetInCents, which eases the shown value toward each new reading and keeps it between
 * calls.
 */
package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;

public class Display {

	private double _noteFrequency = 0;
	private double _halfToneInterval = 0;

	private double _measuredF = 0;
	private double _lastDrawnFCents = 0;
	
	private String _note = "";

	private Rect _rect = new Rect();
	private RectF _tmpRect = new RectF();
	private Rect _textRect = new Rect();

	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private float _cx = 0, _cy = 0;
	private float _r = 0;

	protected Display() {
		_paint.setColor(0xEEDEDEDE);
	}

	protected void setNote(double noteF, double halfToneOffset, String note) {
		_noteFrequency = noteF;
		_halfToneInterval = halfToneOffset;
		_note = note;
	}

	protected void setBounds(Rect bounds) {
		_rect.set(bounds);
		
		int height = _rect.height();
		// Half the width times √2 lets the ±45-degree outer ticks reach the side edges; the radius
		// is capped so 0.88 of it fits the height. Example: 400×200 bounds give 282.8, which is
		// over 200/0.88, so the radius becomes 227.3.
		_r = _rect.width()/2;
		_r*=1.4142f;
		if(_r*0.88>height)
			_r=height/0.88f;
		_cx = (_rect.left+_rect.right)/2;
		// With the center 0.12 radius below the bottom, the top of the circle lies 0.88 radius
		// above it, which the cap keeps inside the bounds.
		_cy = _rect.bottom+_r*0.12f;
	}

	public void draw(Canvas canvas) {
		try {
			// The clip stops the radius-sized scale and needle from painting outside the bounds,
			// and restoreToCount undoes it for the caller.
			int sc = canvas.save();
			canvas.clipRect(_rect, Region.Op.INTERSECT);

			drawBackground(canvas);
			drawScale(canvas);
			drawArrow(canvas);

			canvas.restoreToCount(sc);
		}
		catch(Throwable tr) {
			
		}
	}
	
    protected void drawBackground(Canvas canvas) {
	    _paint.setColor(0xFF252B3B);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_rect, _paint);
    }

	protected void drawArrow(Canvas canvas) {
		// A zero reading means no pitch, so the needle is drawn gray at its last smoothed
		// position.
		if(0==_measuredF) {
			_paint.setColor(0xFF5E5E5E);
		}
		else
			_paint.setColor(0xFFDDDFDE);

		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(getStrokeWidth() * 0.8f);

		// The needle runs from the center to the top of the circle, rotated by the smoothed cent
		// offset.
		float x1 =_cx, x2 = _cx, y1 = _cy-_r, y2=_cy;

		//get end point of line
		double noteOffset = getNoteOffsetInCents();
		float xx = getPointX(x1, y1, noteOffset);
		float yy = getPointY(x1, y1, noteOffset);

		canvas.drawLine(x2, y2, xx, yy, _paint);
	}
    
	protected float getStrokeWidth() {
		return _rect.height()/70.0f;
	}

	protected void drawScale(Canvas canvas) {
		_tpaint.setColor(0xFF949086);
		_paint.setColor(0xFFDDDFDE);

		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(getStrokeWidth());

		// The zero mark runs straight up from radius r to 0.85r in its own color; every other
		// major mark is the same segment rotated by its cent value.
		float xx1, yy1, xx2, yy2, x1 = _cx, x2 = _cx, y1 = _cy-_r, y2 = _cy-_r*0.85f;
		_paint.setColor(0xFFF3B848);
		canvas.drawLine(x1, y1, x2, y2, _paint);
		_paint.setColor(0xFF949086);

		int textWidthRight = _rect.left;
		int textWidthLeft = _rect.right;
		int ii = 10;

		// outer x of the +50 mark and inner y of the +50 mark, used to place the texts
		float rightX = 0, textY = 0;

		//50 cents A
		for (;ii<=50; ii+=10) {
			//get end point of line
			xx1 = getPointX(x1, y1, ii);
			yy1 = getPointY(x1, y1, ii);
			xx2 = getPointX(x2, y2, ii);
			yy2 = getPointY(x2, y2, ii);
			canvas.drawLine(xx1, yy1, xx2, yy2, _paint);
			rightX = xx1;
			textY = yy2;
		}

		// outer x of the -50 mark
		float leftX = rightX;

		//50 cents B
		for (ii=-10; ii>=-50; ii-=10) {
			//get end point of line
			xx1 = getPointX(x1, y1, ii);
			yy1 = getPointY(x1, y1, ii);
			xx2 = getPointX(x2, y2, ii);
			yy2 = getPointY(x2, y2, ii);
			canvas.drawLine(xx1, yy1, xx2, yy2, _paint);
			leftX = xx1;
		}
		
		//minor ticks
		{
			float delta = _r*0.9f;
			y1 = _cy-delta;
			_paint.setStrokeWidth(1.0f);
			// Minor marks every 2 cents skip multiples of 10 and run only from 0.9r to 0.85r with
			// width 1.
			for (ii=2; ii<=50; ii+=2) if(ii%10!=0) {
				//get end point of line
				xx1 = getPointX(x1, y1, ii);
				yy1 = getPointY(x1, y1, ii);
				xx2 = getPointX(x2, y2, ii);
				yy2 = getPointY(x2, y2, ii);
				canvas.drawLine(xx1, yy1, xx2, yy2, _paint);
			}
			
			for (ii=-2; ii>=-50; ii-=2) if(ii%10!=0) {
				//get end point of line
				xx1 = getPointX(x1, y1, ii);
				yy1 = getPointY(x1, y1, ii);
				xx2 = getPointX(x2, y2, ii);
				yy2 = getPointY(x2, y2, ii);
				canvas.drawLine(xx1, yy1, xx2, yy2, _paint);
			}
		}
		
		//drawing arc
		{
			float delta = _r*0.85f;
			
			y1 = _cy-delta;
			_tmpRect.top=y1;
			_tmpRect.bottom=_cy+delta;
			_tmpRect.left=_cx-delta;
			_tmpRect.right=_cx+delta;
			
			// Android measures angles clockwise from 3 o'clock, so 225 plus a 90-degree sweep
			// covers the ±45-degree tick span; the arc keeps the width-1 stroke set for the minor
			// ticks.
			canvas.drawArc(_tmpRect, 225, 90, false, _paint);
		}
		
		_tpaint.setTextSize((float)(_r*0.06));
		float spacing = _tpaint.getFontSpacing();
		float space = (float)(_r*0.02);
		//left text
	    canvas.drawText("cent", leftX+space, textY+spacing, _tpaint);
	    canvas.drawText("-50", leftX+space, textY+spacing+spacing, _tpaint);
	    
	    //right text
	    _tpaint.getTextBounds("cent", 0, 4, _textRect);
	    // Right labels are measured so their right edge sits one space inside the +50 mark, while
	    // the left labels start one space inside the -50 mark.
	    canvas.drawText("cent", rightX-space-_textRect.width(), textY+spacing, _tpaint);
	    _tpaint.getTextBounds("+50", 0, 3, _textRect);
	    canvas.drawText("+50", rightX-space-_textRect.width(), textY+spacing+spacing, _tpaint);
    }

	// rotates the point around the center by the given cents
	protected float getPointX(float zeroPointX, float zeroPointY, double percent) {
		// Cents map to an angle of cents·π/200, so 50 cents is 45 degrees; with screen y pointing
		// down, positive cents turn to the right.
		double Fi = percent * Math.PI / 200.0;

		return (float) ((zeroPointX - _cx) * Math.cos(Fi) - (zeroPointY - _cy) * Math.sin(Fi) + _cx);
	}

	protected float getPointY(float zeroPointX, float zeroPointY, double percent) {
		double Fi = percent * Math.PI / 200.0;

		return (float) ((zeroPointX - _cx) * Math.sin(Fi) + (zeroPointY - _cy) * Math.cos(Fi) + _cy);
	}

	protected double getFToDraw() {
		return _measuredF;
	}

	// return value is in cents 
	protected double getNoteOffsetInCents() {
		double f = getFToDraw();
		if(f==0)
			return _lastDrawnFCents;

		double f0 = _noteFrequency;
		
		double fDiff = f-f0;
		if(fDiff<0)
			fDiff=-fDiff;

		
		double fDiffMax = _halfToneInterval;
		
		//impossible situation
		if(fDiffMax<=0)
			return -50.0;
		
		// The offset is linear in frequency, scaled by the half-tone interval: at 440 Hz with an
		// interval of 26, a 450 Hz reading gives 38.5 cents, clamped to ±50.
		double centsDiff = (fDiff * 100.0)/fDiffMax;
		if (centsDiff > 50)
			centsDiff = 50;

		if (f < f0)
			centsDiff = -centsDiff;

		//start situation
		if(_lastDrawnFCents==0) {
			_lastDrawnFCents = centsDiff;
			return _lastDrawnFCents;
		}
		
		double step = (((centsDiff - _lastDrawnFCents)<0) ? -(centsDiff - _lastDrawnFCents) : (centsDiff - _lastDrawnFCents));

		// Each step is 3.2% of the remaining gap plus 0.2 cents, halved within ±10 cents: from 20
		// toward 45 the needle moves 1.0 to 21, and from 5 toward 0 it moves 0.18.
		step*=3.2;
		step/=100.0;
		step+=0.2;

		if(_lastDrawnFCents>-10.0 && _lastDrawnFCents<10.0) {
			step/=2.0;
		}
		
		// Steps are capped at the target, so the needle never overshoots it.
		if(centsDiff>_lastDrawnFCents) {
			_lastDrawnFCents+=step;
			if(_lastDrawnFCents>centsDiff)
				_lastDrawnFCents = centsDiff;
		}
		else if(centsDiff<_lastDrawnFCents){
			_lastDrawnFCents-=step;
			if(_lastDrawnFCents<centsDiff)
				_lastDrawnFCents = centsDiff;
		}
		
		return _lastDrawnFCents;
	}
	
	public void setF(double f) {
		_measuredF = f;
	}
}
