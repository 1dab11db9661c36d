// Stand-in for a phone's microphone: Robolectric, the app's host here, has no sound device, so
// this source feeds every AudioRecord the app opens. It plays what it is given at 44100 Hz,
// the first rate Recorder opens, and quiet noise whenever it has nothing to play. It is paced
// like a real microphone: a read waits until samples are due and returns those.
package com.velmevel.waves.host;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Random;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
	public static final int RATE = 44100;
	private static final int NOISE = 64;

	private final ArrayDeque<short[]> _queue = new ArrayDeque<short[]>();
	private short[] _sound = null;
	private int _soundPos = 0;
	private long _delivered = 0;
	private long _startNanos = -1;
	private final Random _random = new Random(7);

	/** Puts samples after those still to play. */
	public synchronized void play(short[] samples) {
		_queue.add(samples);
	}

	/** Samples still to play before the noise. */
	public synchronized long remaining() {
		long left = _sound == null ? 0 : _sound.length - _soundPos;
		for (short[] s : _queue)
			left += s.length;
		return left;
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
		long due;
		synchronized (this) {
			if (_startNanos < 0)
				_startNanos = System.nanoTime();
			due = (System.nanoTime() - _startNanos) * RATE / 1_000_000_000L - _delivered;
		}
		while (due <= 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return 0;
			}
			synchronized (this) {
				due = (System.nanoTime() - _startNanos) * RATE / 1_000_000_000L - _delivered;
			}
		}
		synchronized (this) {
			int n = (int) Math.min(size, due);
			for (int i = 0; i < n; i++)
				data[offset + i] = next();
			_delivered += n;
			return n;
		}
	}

	private short next() {
		while (_sound == null || _soundPos >= _sound.length) {
			_sound = _queue.poll();
			_soundPos = 0;
			if (_sound == null)
				return (short) (_random.nextInt(2 * NOISE + 1) - NOISE);
		}
		return _sound[_soundPos++];
	}

	/** The samples of a 16-bit mono PCM WAV file. */
	public static short[] readWav(File file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
			throw new IOException(file + " is not a WAV file");
		int pos = 12;
		int channels = 0, bits = 0;
		while (pos + 8 <= b.limit()) {
			int id = b.getInt(pos), len = b.getInt(pos + 4);
			if (id == 0x20746d66) { // "fmt "
				channels = b.getShort(pos + 10);
				bits = b.getShort(pos + 22);
			} else if (id == 0x61746164) { // "data"
				if (channels != 1 || bits != 16)
					throw new IOException(file + " is not 16-bit mono PCM");
				len = Math.min(len, b.limit() - pos - 8);
				short[] samples = new short[len / 2];
				b.position(pos + 8);
				b.asShortBuffer().get(samples);
				return samples;
			}
			pos += 8 + len + (len & 1);
		}
		throw new IOException(file + " has no sound data");
	}
}
