/*
 * Turns each chunk of 16-bit samples into a steady oscilloscope trace. setWave resamples the chunk
 * to 1000 points, rotates them to line up with the previous frame or with a rising zero crossing,
 * then scales them to one point per pixel column. draw paints the background, the trace and the
 * center line, and getVolumePercents reports the last frame's peak.
 */
package com.velmevel.waves;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public class WaveForm {
	
	protected Rect _bounds = new Rect();
	
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	protected int _maxY = 0;
	protected int _centerY = 0;
	protected int _maxX = 0;
	
	protected int _bufLen = 1000;
	
	/**
	 * _buf holds the aligned frame, _oldBuf the previous aligned frame and _tmpBuf the resampled
	 * frame before alignment; all three are 1000 long.
	 */
	protected int[] _buf = new int[_bufLen];
	protected int[] _oldBuf = new int[_bufLen];
	protected int[] _tmpBuf = new int[_bufLen];
	
	protected int[] _visualBuf = null;
	/**
	 * A frame's peak sample is drawn this many pixels from the center, which is half the bounds
	 * height.
	 */
	protected int _maxVisualY = 0;
	
	protected int _maxVolume = 0;
		
	protected boolean _oldBufIsEmpty = true;
	protected boolean _bufIsEmpty = true;
	
	/**
	 * Lets clearBuffers run only once per stretch of frames that carry no signal.
	 */
	protected boolean _noSignal = false;
	
	public WaveForm() {
		super();
	}
	
	public void setBounds(final Rect bounds) {
		
		if (bounds == null) return;
		
		_bounds.set(bounds);
		
		// One visual point per pixel column; drawWave does nothing until this runs.
		_visualBuf = new int[_bounds.width()];
		_maxVisualY = _bounds.height()/2;
	}
	
	public void draw(Canvas canvas) {
		
		if (canvas == null) return;
		
		try {
			drawBackground(canvas);
			drawWave(canvas);
			drawCenterLine(canvas);
		} catch (Throwable e) {}
	}
	
	protected void drawBackground(Canvas canvas) {
		
		_paint.setColor(0xFF252B3B);
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		canvas.drawRect(_bounds, _paint);
	}
	
	protected void drawWave(Canvas canvas) {
		
		if (_visualBuf == null) return;
		
		_paint.setColor(0xFFF3B848);
		_paint.setStyle(Style.STROKE);
		final float thS = _paint.getStrokeWidth();
		_paint.setStrokeWidth(1.5f);
		
		final int bufLen = _visualBuf.length;
		int centerY = (_bounds.top + _bounds.bottom)/2;
		
		int x1 = _bounds.left;
		// Screen y grows downward, so positive samples are drawn above the center.
		int y1 = centerY - _visualBuf[0];
		int x2 = x1;
		int y2 = y1;
		
		for (int i = 1; i < bufLen; ++i) {
			x2 = _bounds.left + i;
			y2 = centerY - _visualBuf[i];
			
			canvas.drawLine(x1, y1, x2, y2, _paint);
			
			x1 = x2;
			y1 = y2;
		}
		
		_paint.setStrokeWidth(thS);
	}
	
	protected void drawCenterLine(Canvas canvas) {
		
		int y = (_bounds.top + _bounds.bottom)/2;
		
		_paint.setColor(0x99DDDFDE);
		_paint.setStyle(Style.STROKE);
		final float thS = _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		
		canvas.drawLine(_bounds.left, y, _bounds.right, y, _paint);
		
		_paint.setStrokeWidth(thS);
	}
	
	protected void clearBuffers() {
		
		if (_noSignal) return;
		
		_noSignal = true;

		int bufLen = _buf.length;
		
		for (int i = 0; i < bufLen; ++i) {
			_oldBuf[i] = 0;
			_buf[i] = 0;
			_tmpBuf[i] = 0;
		}
		
		_bufIsEmpty = true;
		_oldBufIsEmpty = true;
		
		if (_visualBuf == null) return;
		
		int visualBufLen = _visualBuf.length;
		
		for (int i = 0; i < visualBufLen; ++i) {
			_visualBuf[i] = 0;
		}
	}
	
	protected void resetBuf() {
		
		int bufLen = _buf.length;
		
		// If the current frame was empty, the next frame is aligned to a zero crossing rather than
		// matched against an empty frame.
		if (_bufIsEmpty) {
			_oldBufIsEmpty = true;
		}
		
		for (int i = 0; i < bufLen; ++i) {
			_oldBuf[i] = _buf[i];
			_buf[i] = 0;
			_tmpBuf[i] = 0;
		}
		
		_bufIsEmpty = true;
	}
	
	/**
	 * Requires wave[start..start+len-1] to exist. Example: len 2756 gives a step of 2.756, so
	 * _tmpBuf[1] lies between wave[start+2] and wave[start+3] with weight 0.756.
	 */
	public void setWave(final short[] wave, int start, int len, boolean resetIfZero) {
		
		resetBuf();
		
		if (wave == null) {
			
			if (resetIfZero) {
				// Without resetIfZero, _visualBuf is left as it was, so the last trace stays on
				// screen.
				clearBuffers();
			}
			return;
		}
		
		_noSignal = false;
		
		int bufLen = _buf.length;
		float step = (float)len/(float)(bufLen);
				
		_tmpBuf[0] = wave[start];
		int i = 1;
		float t = step;
		
		do {
			int tIdx = (int) t;
			int shiftedIdx = tIdx+1;
			
			if (tIdx >= len) {
				break;
			} else if (shiftedIdx >= len) {
				// At the final sample, interpolation wraps to the chunk's first sample.
				shiftedIdx -= len;
			}
			
			short val1 = wave[start+tIdx];
			short val2 = wave[start+shiftedIdx];
			
			float koeff = t - tIdx;
			
			int sVal = (int) (val1 + (val2 - val1)*koeff);
			
			_tmpBuf[i] = sVal;
			
			t += step;
			++i;
		} while (i < bufLen);
		
		// Any points left after an early break repeat the chunk's last sample.
		for (int j = i; j < bufLen; ++j) {
			_tmpBuf[j] = wave[start+len-1];
		}
		
		if (_oldBufIsEmpty) {
			offsetBufStartToZero();
		} else {
			synchronizeTmpBufWithOldWave();
		}
		
		_oldBufIsEmpty = false;
		_bufIsEmpty = false;
		
		setDrawBufToVisualBuf();
	}
	
	protected void setDrawBufToVisualBuf() {
		
		if (_visualBuf == null) return;
		
		int bufLen = _buf.length;
		int visualBufLen = _visualBuf.length;
		
		int maxVal = 0;
		
		for (int i = 0; i < bufLen; ++i) {
			
			int absVal = _buf[i];
			
			if (absVal < 0) {
				absVal = -absVal;
			}
			
			if (absVal > maxVal) {
				maxVal = absVal;
			}
		}
		
		_maxVolume = maxVal;
		
		// The peak always fills half the height; for an all-zero frame koeff is infinite,
		// 0*infinity is NaN, and (int)NaN is 0, so the trace lies flat. Example: height 200 and
		// peak 5000 give koeff 0.02.
		double koeff = (double)_maxVisualY/(double)maxVal;
		float step = (float) bufLen / (float)_visualBuf.length;
		
		_visualBuf[0] = (int) (_buf[0] * koeff);
		int i = 1;
		float t = step;
		
		do {
			int tIdx = (int) t;
			int shiftedIdx = tIdx+1;
			
			if (tIdx >= bufLen) {
				break;
			} else if (shiftedIdx >= bufLen) {
				shiftedIdx -= bufLen;
			}
			
			int val1 = _buf[tIdx];
			int val2 = _buf[shiftedIdx];
			
			float shk = t - tIdx;
			
			int sVal = (int) (val1 + (val2 - val1)*shk);
			
			_visualBuf[i] = (int) (sVal * koeff);
			
			t += step;
			++i;
		} while (i < visualBufLen);
	}
	
	/**
	 * Tries all 1000 cyclic shifts against the previous frame (about a million differences) and
	 * keeps the one with the lowest mean error.
	 */
	protected void synchronizeTmpBufWithOldWave() {
		
		int bufLen = _buf.length;
		
		double minErr = -1;
		double totalErr = 0;
		double err = 0;
		int offset = 0;
		
		for (int i = 0; i < bufLen; ++i) {
			
			err = calcErr(i);
			
			totalErr += err;
			
			if ((minErr < 0) || (minErr > err)) {
				minErr = err;
				offset = i;
			}
		}
		
		// Example: a mean error of 100 with a best of 70 gives 112 > 100, so there is no clear
		// match and the zero-crossing alignment is used; a best of 50 gives 80, so the best shift
		// is kept.
		if (minErr*1.6 > totalErr/bufLen) {
			offsetBufStartToZero();
			return;
		}
		
		// Rotates left by offset, so that _tmpBuf[offset] becomes _buf[0].
		for (int i = offset; i < bufLen; ++i) {
			_buf[i-offset] = _tmpBuf[i];
		}
		
		int lenToFinish = bufLen - offset;
		
		for (int i = 0; i < offset; ++i) {
			_buf[lenToFinish+i] = _tmpBuf[i];
		}
	}
	
	protected void offsetBufStartToZero() {
		
		int val1 = _tmpBuf[0];
		int val2 = _tmpBuf[1];
		
		int bufLen = _buf.length;
		
		// threshold for finding the first rising edge
		long zeroVal = 0;
		
		int i = 1;
		
		for (; i < bufLen; ++i) {
			// Stops at the first i where _tmpBuf[i-1] <= 0 < _tmpBuf[i]; if there is none, i
			// reaches bufLen and the frame is copied unrotated.
			if ((val1 <= zeroVal) && (val2 > zeroVal)) {
				break;
			}
			
			val1 = val2;
			if (i + 1 < bufLen) {
				val2 = _tmpBuf[i+1];
			}
		}
		
		int offset = 0;
		
		if (i < bufLen) {
			offset = i;
		}
		
		for (i = offset; i < bufLen; ++i) {
			_buf[i-offset] = _tmpBuf[i];
		}
		
		int lenToFinish = bufLen - offset;
		
		for (int j = 0; j < offset; ++j) {
			_buf[lenToFinish+j] = _tmpBuf[j];
		}
	}
	
	/**
	 * Mean absolute difference between _oldBuf[k] and _tmpBuf[(k+offset) mod 1000], over all k.
	 */
	protected double calcErr(int offset) {
		
		double err = 0;
		
		int bufLen = _buf.length;
		
		for (int i = offset; i < bufLen; ++i) {
				
			int sub = _oldBuf[i - offset] - _tmpBuf[i];
			err += Math.abs((double)(sub));
		}
		
		int lenToFinish = bufLen - offset;
		
		for (int i = 0; i < offset; ++i) {
			
			int sub = _oldBuf[lenToFinish+i] - _tmpBuf[i];
			err += Math.abs((double)(sub));
		}
		
		return (err / (double)(bufLen));
	}
	
	public int getVolumePercents() {
		
		// Updated only when bounds are set. Example: a peak of 16384 against full-scale 32767
		// gives 50.
		return (int)(_maxVolume*100/32767.f);
	}
}
