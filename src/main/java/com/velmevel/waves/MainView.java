package com.velmevel.waves;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The main screen: records the microphone, hands each block to the analyser and shows what it
 * finds. From top to bottom: the range selector, the notes strip, the cents meter, one period of
 * the wave and the volume bar. The analyser reports on the analysing thread; _drawLock keeps
 * those updates and drawing apart, and the view's own lock keeps the analyser and the recorder.
 */
public class MainView extends View
	implements Recorder.RecListener, SpectrumAnalizer.MainFrequencyListener, RangeSelector.RangeSelectorListener {
	
	private static final double A4 = 440.0;
	private static final int A_INDEX = 9;
	
	protected WavesActivity _activity = null;
	
	protected WaveForm _waveForm = null;
	protected VolumeBar _volumeBar = null;
	protected Display _display = null;
	protected Notes _notes = null;
	protected RangeSelector _rangeSelector = null;
	
	protected SpectrumAnalizer _analizer = null;
	protected Recorder _recorder = null;
	
	protected final Object _drawLock = new Object();
	protected Rect _tmpRect = new Rect();
	
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(WavesActivity activity) {
		
		_activity = activity;
		
		_waveForm = new WaveForm();
		_volumeBar = new VolumeBar();
		_display = new Display();
		_notes = new Notes();
		_rangeSelector = new RangeSelector();
		_rangeSelector.setListener(this);
	}
	
	public synchronized void start(WavesActivity activity) {
		
		if (_recorder != null) return;
		
		_activity = activity;
		_recorder = new Recorder(this);
		_recorder.startRecording();
	}
	
	public synchronized void stop() {
		
		if (_recorder == null) return;
		
		_recorder.stop();
		_recorder = null;
	}
	
	// from Recorder.RecListener
	@Override
	public synchronized void initAnalizer(final int sampleRate, final int channelConfig) {
		
		_analizer = new SpectrumAnalizer(sampleRate, 16, this);
		_analizer.setRange(_rangeSelector._range);
	}
	
	/**
	 * A stopped recording's analysing thread may still hand over its last block; it is dropped,
	 * since its size fits the range of that recording, not the current one.
	 */
	@Override
	public synchronized void analizeRecord(final short[] soundData, final int dataLen) {
		
		if (_recorder == null || soundData != _recorder._soundData) return;
		
		_analizer.analize(soundData, dataLen);
	}
	
	@Override
	public synchronized int getAnalizeBufSize() {
		
		return _analizer.getFrameLen();
	}
	
	/**
	 * On the autocorrelation paths freq carries the match error; fineFreq is the frequency. The
	 * nearest equal-tempered note counts half tones from A4.
	 */
	@Override
	public void setMainFrequency(int freq, double fineFreq, boolean isCandidate, short[] data, int fromOffset, int size, boolean silence) {
		
		synchronized (_drawLock) {
			
			// WaveForm has no buffer to draw into before the view has its size.
			if (_waveForm._visualBuf == null) return;
			
			if (silence) {
				_waveForm.setWave(null, 0, 0, true);
				_display.setF(0);
				_notes.setActive(false);
			} else {
				_waveForm.setWave(data, fromOffset, size, false);
				
				final int halfTones = (int) Math.round(12 * Math.log(fineFreq / A4) / Math.log(2));
				final double noteF = A4 * Math.pow(2, halfTones / 12.0);
				final String name = _notes._notes[((halfTones + A_INDEX) % 12 + 12) % 12];
				
				_notes.setNote(name);
				_notes.setActive(!isCandidate);
				_display.setNote(noteF, noteF * (Math.pow(2, 1 / 12.0) - 1), name);
				_display.setF(fineFreq);
			}
		}
		redraw();
	}
	
	// from RangeSelector.RangeSelectorListener
	/**
	 * Recorder reads the block size once per recording, so a running recording restarts: its new
	 * analyser takes the range from the selector and the block size from that range.
	 */
	@Override
	public synchronized void onRangeChanged(int range) {
		
		if (_recorder != null) {
			stop();
			start(_activity);
		}
	}
	
	@Override
	public void redraw() {
		postInvalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		final int rangeBottom = h * 6 / 100;
		final int notesBottom = h * 15 / 100;
		final int displayBottom = h * 50 / 100;
		final int waveBottom = h * 94 / 100;
		
		synchronized (_drawLock) {
			_tmpRect.set(0, 0, w, rangeBottom);
			_rangeSelector.setBounds(_tmpRect);
			_tmpRect.set(0, rangeBottom, w, notesBottom);
			_notes.setBounds(_tmpRect);
			_tmpRect.set(0, notesBottom, w, displayBottom);
			_display.setBounds(_tmpRect);
			_tmpRect.set(0, displayBottom, w, waveBottom);
			_waveForm.setBounds(_tmpRect);
			_tmpRect.set(0, waveBottom, w, h);
			_volumeBar.setBounds(_tmpRect);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		synchronized (_drawLock) {
			canvas.drawColor(0xFF252B3B);
			_rangeSelector.draw(canvas);
			_notes.draw(canvas);
			_display.draw(canvas);
			_waveForm.draw(canvas);
			_volumeBar.draw(canvas, _waveForm.getVolumePercents());
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return _rangeSelector.handleTouchEvent(event) || super.onTouchEvent(event);
	}
}
