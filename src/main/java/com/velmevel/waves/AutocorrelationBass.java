/*
 * Finds a fundamental frequency by comparing one candidate period of samples with the adjacent
 * one, either forward from an offset or backward from the end of the buffer. findMainFrequency
 * uses a cached first period, while findMainFrequencyBackwards reads the buffer directly. Both
 * walk periods from longest to shortest, one sample shorter per step, and accept the lowest error
 * only if it is at most _errorK times the average, otherwise returning 0. init must come first,
 * since it sizes the cache and sets rate and range.
 */
package com.velmevel.waves;

public class AutocorrelationBass {
	private short	_data[] = null;
	private int		_size = 0;
	private double	_startF = 70.0;
	private double	_endF = 470.0;
	private int		_samplesPerSecond = 22050;
	int 			_bitsPerS = 16;
	
	private short _waveArray[] = null;
	private int _waveArraySize = 0;
	private int _oldWaveLen = 0;		// for backwards-calculation
	private int _offset = 0;

	protected double _error = 0;
	
	private float _errorK = 0.80f;

	public int _waveLen = 0;
	
	public AutocorrelationBass() {
	}
	
	public void init(double startF, double endF, int samplesPerSecond, int bitsPerS) {
		_startF = startF;
		_endF = endF;
		_samplesPerSecond = samplesPerSecond;
		_bitsPerS = bitsPerS;
		
		// 16-bit below 30000 Hz gives 0.80, 8-bit gives 1.0, and other data above 30000 Hz gives
		// 0.68; 16-bit at exactly 30000 Hz keeps the previous value.
		if(_bitsPerS==16 && _samplesPerSecond<30000)
			_errorK = 0.80f;
		else if(_bitsPerS==8)
			_errorK = 1.0f;
		else if(_samplesPerSecond>30000)
			_errorK = 0.68f;
		
		_waveArray = new short[getWaveLenInSamples(startF)];
	}
	
	public int getNeededFrameLen() {
		return getWaveLenInSamples(_startF)*2+1;
	}
	
	private int getWaveLenInSamples(double f) {
		return (int)(_samplesPerSecond/f);
	}
	
	public void setRangeToSearch(double start, double end) {
		_startF = start;
		_endF = end;
	}

	public double findMainFrequency(short soundData[], int offset, int dataSize) {
		_data = soundData;
		_size = dataSize;
		
		if(_data==null)
			return 0;
		
		double f = _startF;
		double Fs = 0;
		double errorSum = 0;
		int errorNr = 0;
		double minError = -1;
		_offset = offset;
		_waveArraySize = 0;
		while(f<_endF) {
			double error = computeErr(f);
			
			if(minError<0 || error<minError) {
				minError=error;
				Fs = f;
			}
			
			errorSum+=error;
			errorNr++;
			
			double oldF = f;
			
			// step to the next frequency whose wave length is shorter by whole samples
			int errF=1;
			while(f == oldF) {
				f = (double)_samplesPerSecond/(_waveArraySize-errF);
				errF++;
			}
		}
		
		_error = minError;
		
		double AvgErr = errorSum/errorNr;
		
		// Example: an average error of 100 with factor 0.80 rejects a best error above 80; _error
		// keeps the minimum either way.
		if(minError>AvgErr*_errorK)
			return 0;
		
		_waveLen = (int)(_samplesPerSecond/Fs);
		
		return Fs;
	}
	
	public double findMainFrequencyBackwards(short soundData[], int dataSize) {
		_data = soundData;
		_size = dataSize;
		
		if(_data==null)
			return 0;
		
		double f = _startF;
		double Fs = 0;
		double errorSum = 0;
		int errorNr = 0;
		double minError = -1;
		_waveArraySize = 0;
		// Reset so the first step is derived from the period of the first candidate, which
		// computeErrBackwards stores.
		_oldWaveLen = 0;
		while(f<_endF) {
			double error = computeErrBackwards(f);
			
			if(minError<0 || error<minError) {
				minError=error;
				Fs = f;
			}
			
			errorSum+=error;
			errorNr++;
			
			double oldF = f;
			
			// step to the next frequency whose wave length is shorter by whole samples
			int errF=1;
			while(f == oldF) {
				// Uses the period stored by computeErrBackwards because this scan leaves
				// _waveArraySize at 0; at 22050 Hz a 315-sample period steps to 22050/314, about
				// 70.22 Hz.
				f = (double)_samplesPerSecond/(_oldWaveLen-errF);
				errF++;
			}
		}
		
		_error = minError;
		
		double AvgErr = errorSum/errorNr;
		
		if(minError>AvgErr*_errorK)
			return 0;
		
		_waveLen = (int)(_samplesPerSecond/Fs);
		
		return Fs;
	}
	
	private double computeErr(double frequency) {
		int waveArraySize = (int)(_samplesPerSecond/frequency);
		
		if(waveArraySize>_waveArray.length)
			waveArraySize = _waveArray.length;
		
		// Periods only shrink during a scan, so after the first call the cache already holds
		// enough samples and the copy below adds none.
		if(_waveArraySize>waveArraySize)
			_waveArraySize = waveArraySize;
		
		for(int a=_waveArraySize; a<waveArraySize; a++)
			_waveArray[a] = _data[_offset+a];
		_waveArraySize = waveArraySize;
		
		if(_offset+waveArraySize+waveArraySize>=_size)
			waveArraySize = _size-(_offset+waveArraySize);
		
		double average=0;
		for(int a=0; a<waveArraySize; a++)
			average+=(_data[_offset+_waveArraySize+a]-_waveArray[a]);
		average/=waveArraySize;
		
		double error = 0;
		for(int a=0; a<waveArraySize; a++) {
			int value = (int)(_data[_offset+_waveArraySize+a]-_waveArray[a]-average);
			
			if(value<0)
				value=-value; 
			
			error+=value;
		}
		error/=waveArraySize;
		
		return error;
	}
	
	/**
	 * For each a from 0, the sample a steps before the end is compared with the one a full period
	 * earlier; with 1000 samples and a period of 315, the first pair is indexes 999 and 684.
	 */
	private double computeErrBackwards(double frequency) {
		int waveArraySize = (int)(_samplesPerSecond/frequency);
		_oldWaveLen = waveArraySize;
		
		int size = waveArraySize;
		// When two periods don't fit, only _size minus one period pairs are compared, so the
		// lowest index read is 0.
		if(waveArraySize+waveArraySize>=_size)
			size = _size-waveArraySize;
		
		double average=0;
		for(int a=0; a<size; a++) {
			average+=(double)(_data[((_size-1)-a)-waveArraySize]-_data[(_size-1)-a]);
		}
		
		average/=(double)size;
		
		double error = 0;
		for(int a=0; a<size; a++) {
			int value = (int)(_data[((_size-1)-a)-waveArraySize]-_data[(_size-1)-a]-average);
			
			if(value<0)
				value=-value; 
			
			error+=value;
		}
		error/=size;
		
		return error;
	}
	
	public double getStartF() {
		return _startF;
	}
	
	public double getEndF() {
		return _endF;
	}
}
