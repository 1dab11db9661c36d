/*
 * Records mono PCM from the microphone on one thread and passes fixed-size chunks to a RecListener
 * on a second thread, through a ring of ten shared slots. startRecording builds a fresh slot
 * manager, lets createRecorder pick the first working sample rate and encoding, calls
 * initAnalizer, then starts the AudioRecord and the record thread. The record thread fills slots,
 * marks them filled, and starts the analyze thread on the first full chunk; that thread passes
 * each filled slot to analizeRecord and then frees it. Both threads poll the volatile flags with 5
 * ms timed waits, and stop clears those flags and releases the AudioRecord.
 */
package com.velmevel.waves;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class Recorder {
	
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Static and overwritten by createRecorder with the first format that works, so every Recorder
	 * shares the last rate and encoding chosen.
	 */
	private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	protected static int RECORDER_SAMPLERATE = 22050;
	
	/**
	 * At 22050 Hz, 125 ms gives 22050*125/1000 = 2756 samples per read pass.
	 */
	static private final int BUFER_LEN_IN_MILISECONDS = 125;
	
	private AudioRecord _audioRecord = null;
	/**
	 * Serves as the sample count requested per pass, the length of each ring slot and the
	 * AudioRecord buffer size.
	 */
	private int _bufferSize = 0;
	/**
	 * Chunk length reported to the listener, capped at _bufferSize so that one chunk fits in one
	 * slot.
	 */
	private int _analizeBufferSize = 0;
	
	private volatile boolean _isRecording = false;
	
	protected short[] _soundData = null;
	/**
	 * Written by the record thread before it hands over a slot, and read by the analyze thread.
	 */
	protected int _soundDataSize = 0;
	
	/**
	 * Held while the analyze thread is created; _analizeNotify is held by that thread for its
	 * whole run and notified when it ends.
	 */
	protected Object _analizeSinch = new Object();
	protected Object _analizeNotify = new Object();
	private volatile boolean _analizing = false;
	
	private RecListener _listener = null;
	
	private AnalizeThread _analizeThread = null;
	private DataBufersManager _dataBuffersManager = null;
	
	/**
	 * initAnalizer runs once per startRecording, getAnalizeBufSize is read once when the record
	 * loop begins, and analizeRecord runs on the analyze thread.
	 */
	static public interface RecListener {
		
		public abstract void initAnalizer(final int sampleRate, final int channelConfig);
		public abstract void analizeRecord(final short[] soundData, final int dataLen);
		public abstract int getAnalizeBufSize();
	}
	
	protected static class DataBuffer {
		protected short[] _buf = null;
		/**
		 * True means the slot holds samples waiting for the analyzer; false means the recorder may
		 * fill it.
		 */
		protected boolean _state = false;
		
		public DataBuffer(int bufLen) {
			_buf = new short[bufLen];
			_state = false;
		}
	}
	
	/**
	 * Each index is advanced by only one side and wraps from 9 back to 0, so _state alone decides
	 * whether a slot can be read or written.
	 */
	protected class DataBufersManager {
		
		protected int _dataBufersCount = 10;
		protected int _dataBufersPoint = 0;
		protected int _dataBufersFillPoint = 0;
		
		protected DataBuffer[] _dataBufers = new DataBuffer[_dataBufersCount];
		
		protected Object _synch = new Object();
		
		protected void shortWait() {
			synchronized (_synch) {
				try {
					// The callers recheck their loop conditions after each wait, so this acts as a
					// 5 ms poll, and an interrupt only ends one wait early.
					_synch.wait(5);
				} catch (InterruptedException e) {}
			}
		}
		
		protected void freeDataBufers() {
			
			_dataBufersPoint = 0;
			_dataBufersFillPoint = 0;
			
			for (int i = 0; i < _dataBufersCount; ++i) {
				_dataBufers[i] = null;
			}
		}
		
		/**
		 * Consumer side: blocks until the slot at the read index is filled and returns null once
		 * _analizing is cleared. It does not advance the index; consumeBuffer does that after the
		 * listener is done.
		 */
		protected short[] getNextDataBufer() {
			
			if (!_analizing) return null;
			
			final DataBuffer dataBufer = _dataBufers[_dataBufersPoint];
			
			while (!dataBufer._state) {
				if (!_analizing) return null;
				shortWait();
			}
			
			return dataBufer._buf;
		}
		
		/**
		 * The producer side of the ring: it blocks until the slot at the fill index has been
		 * consumed, so the recorder never overwrites data the analyzer has not read yet, and it
		 * returns null once recording has stopped.
		 */
		protected short[] getNextFreeDataBufer() {
			
			final DataBuffer dataBufer = _dataBufers[_dataBufersFillPoint];
			
			while (dataBufer._state) {
				if (!_isRecording) return null;
				shortWait();
			}
			
			return dataBufer._buf;
		}
		
		/**
		 * Frees the slot the analyzer just used, then moves the read index on by one.
		 */
		protected void consumeBuffer() {
			
			_dataBufers[_dataBufersPoint]._state = false;
			
			if (++_dataBufersPoint >= _dataBufersCount) {
				_dataBufersPoint = 0;
			}
		}
		
		/**
		 * Marks the current fill slot ready for the analyzer, then moves the fill index on by one.
		 */
		protected void bufferFilled() {
			
			_dataBufers[_dataBufersFillPoint]._state = true;
			
			if (++_dataBufersFillPoint >= _dataBufersCount) {
				_dataBufersFillPoint = 0;
			}
		}
		
		protected void initDataBufers(final int bufSize) {
			
			// Resets both indices to 0 so reader and writer begin at the same slot.
			freeDataBufers();
			
			for (int i = 0; i < _dataBufersCount; ++i) {
				_dataBufers[i] = new DataBuffer(bufSize);
			}
		}
	}
	
	protected class RecRunnable implements Runnable {

		@Override
		public void run() {
			
			recordData();
		}
	}
	
	/**
	 * Runs recordData; AnalizeThread below runs analizeData in the same way.
	 */
	protected class RecThread extends Thread {

		public RecThread() {
			super(new RecRunnable());
		}
	}
	
	protected class AnalizeRunnable implements Runnable {

		@Override
		public void run() {
			
			analizeData();
		}
	}
	
	protected class AnalizeThread extends Thread {

		public AnalizeThread() {
			super(new AnalizeRunnable());
		}
	}
	
	public Recorder(final RecListener listener) {
		_listener = listener;
	}
	
	protected void init() {
		try {
			// Any exception from initAnalizer is swallowed, so recording still starts.
			_listener.initAnalizer(RECORDER_SAMPLERATE, RECORDER_CHANNELS);
		} catch (Throwable e) {}
	}
		
	/**
	 * Producer loop. It reads PCM into a scratch buffer, copies it into the current ring slot and
	 * hands the slot over once _analizeBufferSize samples have gathered. The size that
	 * is passed on is always _analizeBufferSize, not the actual dataLen.
	 */
	protected void recordData() {
		
		int readed = 0;
		int dataLen = 0;
		short[] buffer_short = new short[_bufferSize];
		// Right after initDataBufers all ten slots are free, so this returns at once.
		short[] dataBuffer = _dataBuffersManager.getNextFreeDataBufer();
		
		_analizeBufferSize = _listener.getAnalizeBufSize();
		
		// Example: a listener asking for 4096 samples with _bufferSize 2756 gets chunks of 2756.
		if (_analizeBufferSize > _bufferSize) _analizeBufferSize = _bufferSize;

		while(_isRecording) {
						
			try {

				// dataLen + remLenToRead always equals _bufferSize, so each read is copied into
				// the slot without passing its end.
				int remLenToRead = _bufferSize;
				dataLen = 0;
				
				while (remLenToRead > 0) {
					
					readed = _audioRecord.read(buffer_short, 0, remLenToRead);

					// A negative read result is an error code: it is neither copied nor counted.
					if(readed > 0) {
						
						System.arraycopy(buffer_short, 0, dataBuffer, dataLen, readed);
						
						dataLen += readed;
						
						remLenToRead -= readed;
					}
					
					// Example: with chunks of 1024 and a read returning 2756 samples, the slot is
					// handed over at once, but only its first 1024 samples are reported.
					if (dataLen >= _analizeBufferSize) {
						
						_dataBuffersManager.bufferFilled();
						// Blocks while the analyzer still holds all ten slots, which throttles the
						// recorder to the analyzer's pace.
						dataBuffer = _dataBuffersManager.getNextFreeDataBufer();
						
						_soundDataSize = _analizeBufferSize;
						
						// Only the first call starts a thread; later calls return early because
						// _analizeThread is set.
						startAnalize();
						
						dataLen = 0;
						remLenToRead = _bufferSize;
					}
				}
				
				if (dataLen >= _analizeBufferSize) {
					
					_soundDataSize = _analizeBufferSize;
					
					_dataBuffersManager.bufferFilled();
					dataBuffer = _dataBuffersManager.getNextFreeDataBufer();
					
					startAnalize();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loops taking filled slots, passing them with _soundDataSize to the listener and freeing
	 * them. It leaves when getNextDataBufer returns null after _analizing is cleared, then wakes
	 * any thread waiting on _analizeNotify.
	 */
	protected void analizeData() {
				
		synchronized (_analizeNotify) {
			
			try {
				while (_analizing) {

					_soundData = _dataBuffersManager.getNextDataBufer();
					
					if (_soundData != null) {
												
						_listener.analizeRecord(_soundData, _soundDataSize);
						
						// The slot is freed only after analizeRecord returns, so the recorder
						// cannot overwrite the array during the call.
						_dataBuffersManager.consumeBuffer();
						
					} else if (!_analizing) {
						break;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			_analizeNotify.notifyAll();
		}
	}
	
	public void startRecording() {
		
		// A new manager is needed on each start because stopRecording drops the old one.
		_dataBuffersManager = new DataBufersManager();
		
		createRecorder();
		
		// If no format initializes, nothing is started and _isRecording stays false.
		if (_audioRecord == null) return;

		init();
		
		_audioRecord.startRecording();
		// Set before the thread starts, so the recordData loop sees it true on entry.
		_isRecording = true;

		new RecThread().start();
	}
	
	/**
	 * Tries sample rate and encoding pairs from best to worst and stops at the first AudioRecord
	 * that initializes. Each one that fails is released, so if none of the 12 work, _audioRecord
	 * is left null.
	 */
	private void createRecorder() {
		
		for (int i = 0; ; ++i) {
		
			try {

				switch (i) {
				
					case 0: {
						RECORDER_SAMPLERATE = 44100;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 1: {
						RECORDER_SAMPLERATE = 22050;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 2: {
						
						RECORDER_SAMPLERATE = 44100;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					case 3: {
						
						RECORDER_SAMPLERATE = 32000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 4: {
						
						RECORDER_SAMPLERATE = 32000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					case 5: {
						
						RECORDER_SAMPLERATE = 22050;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					case 6: {
						
						RECORDER_SAMPLERATE = 16000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 7: {
						
						RECORDER_SAMPLERATE = 16000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					case 8: {
						
						RECORDER_SAMPLERATE = 11025;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 9: {
						
						RECORDER_SAMPLERATE = 11025;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					case 10: {
						
						RECORDER_SAMPLERATE = 8000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
						break;
					}
					
					case 11: {
						
						RECORDER_SAMPLERATE = 8000;
						RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
						break;
					}
					
					default: {
						return;
					}
				}

				// Example: 44100*125/1000 = 5512 samples.
				_bufferSize = RECORDER_SAMPLERATE * BUFER_LEN_IN_MILISECONDS / 1000;

				int minBufferSize = AudioRecord.getMinBufferSize(
						RECORDER_SAMPLERATE,
						RECORDER_CHANNELS,
						RECORDER_AUDIO_ENCODING);
				
				// Example: a reported minimum of 7104 raises the size to 14208, twice the minimum.
				if (_bufferSize < minBufferSize) {
					_bufferSize = minBufferSize*2;
				}
				
				_audioRecord = new AudioRecord(
						AudioSource.MIC,
						RECORDER_SAMPLERATE,
						RECORDER_CHANNELS, 
						RECORDER_AUDIO_ENCODING,
						_bufferSize); 

				if (_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					
					// The ring is allocated only after a successful initialization, with slots as
					// long as the chosen buffer size.
					_dataBuffersManager.initDataBufers(_bufferSize);
					break;
				}
				
				_audioRecord.release();
				_audioRecord = null;
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Clearing the flags lets both loops end, and the next recording starts its own analyze
	 * thread. The manager is dropped, so the threads must not touch it after they stop.
	 */
	private void stopRecording() {

		// Makes stop a no-op when nothing is recording or when it is called twice.
		if (null == _audioRecord) {
			return;
		}
		
		_isRecording = false;
		_analizing = false;
		
		_audioRecord.stop();
		_audioRecord.release();

		_audioRecord = null;
		// Clearing the thread reference lets startAnalize create a new analyze thread in the next
		// recording.
		_analizeThread = null;

		_dataBuffersManager = null;
	}
	
	public void stop() {
		
		stopRecording();
	}
	
	/**
	 * Called only from recordData, and starts at most one analyze thread per recording.
	 */
	private void startAnalize() {
		
		if (_analizeThread != null) return;
		
		if (!_isRecording) return;
		
		synchronized (_analizeSinch) {
			
			_analizing = true;
			_analizeThread = new AnalizeThread(); 

			_analizeThread.start();
		}
	}
}
