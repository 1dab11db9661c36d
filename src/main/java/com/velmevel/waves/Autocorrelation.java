/*
 * Finds the fundamental frequency of a block of samples by comparing the first candidate period
 * after offset with the period that follows it. init must come first, since it sets range and
 * rate, picks the acceptance factor and sizes the period cache that computeErr fills and reuses.
 * findMainFrequency walks candidate periods from longest to shortest, one sample shorter per step.
 * It keeps the lowest error and accepts it only if it is clearly below the average error,
 * otherwise returning 0.
 */
package com.velmevel.waves;

public class Autocorrelation {
	private short	_data[] = null;
	private int		_size = 0;
	private double	_startF = 70.0;
	private double	_endF = 470.0;
	private int		_samplesPerSecond = 22050;
	int 			_bitsPerS = 16;
	
	private short _waveArray[] = null;
	private int _waveArraySize = 0;
	private int _offset = 0;

	protected double _error = 0;
	
	private float _errorK = 0.80f;
	
	public int _waveLen = 0;
	
	public Autocorrelation() {
	}
	
	public void init(double startF, double endF, int samplesPerSecond, int bitsPerS) {
		_startF = startF;
		_endF = endF;
		_samplesPerSecond = samplesPerSecond;
		_bitsPerS = bitsPerS;
		
		// 16-bit below 30000 Hz uses 0.80, 8-bit uses 1.0, and other data above 30000 Hz uses
		// 0.68; 16-bit at exactly 30000 Hz keeps the previous value.
		if(_bitsPerS==16 && _samplesPerSecond<30000)
			_errorK = 0.80f;
		else if(_bitsPerS==8)
			_errorK = 1.0f;
		else if(_samplesPerSecond>30000)
			_errorK = 0.68f;
		// At 22050 Hz and 70 Hz this is 315 samples, the longest period searched;
		// getNeededFrameLen then asks for 631, room for two periods plus one.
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
		
		// Example: with an average error of 100 and factor 0.80, a best error above 80 yields 0,
		// while _error still keeps the minimum.
		if(minError>AvgErr*_errorK)
			return 0;
			
		_waveLen = (int)(_samplesPerSecond/Fs);
		
		return Fs;
	}
	
	private double computeErr(double frequency) {
		int waveArraySize = (int)(_samplesPerSecond/frequency);
		
		if(waveArraySize>_waveArray.length)
			waveArraySize = _waveArray.length;
		
		// Periods only shrink within a scan, so only the first call after the reset to 0 copies
		// samples; later calls find the cache already filled far enough.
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
	
	public double getStartF() {
		return _startF;
	}
	
	public double getEndF() {
		return _endF;
	}
}
