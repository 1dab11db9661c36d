/*
 * Tracks the pitch of incoming blocks of 16-bit samples and reports each analysed frame to a
 * MainFrequencyListener. analize stores the block and, by the selected range, either runs
 * autocorrelationMid on the block directly or appends it to a rolling cache that
 * autocorrelationLow searches. Each frame's positive peak is gated against a silence floor and a
 * sustain threshold. Frames that pass are handed to one of two autocorrelation helpers, whose
 * estimates are reported and collected. After eight estimates, the search range is narrowed around
 * a robust average. The volume trackers, counters and range flags are shared by both paths and are
 * reset together at silence, onset and error jumps. A separate cosine-transform path (initCos,
 * DCT, getFineF, getNumPicks) estimates frequency from spectrum bins instead.
 */
package com.velmevel.waves;

public class SpectrumAnalizer
{
	private static final int ENLARGE_F_DESCRETE = 4; 
	/**
	 * Approximate 2π used only to build the angle table in initCos; the cosines therefore use
	 * 3.1416 rather than Math.PI.
	 */
	private static final double PI_2 = 2*3.1416;
	
	/**
	 * initCos turns this into a sample count, e.g. 32 ms at 22050 Hz gives 705 samples.
	 */
	public int FRAME_LENGHT = 32; //in ms
	
	/**
	 * Divisor for the sustain threshold: a frame sounds only if its peak is at least m_maxVolume
	 * divided by this. The constructor uses 18 for depths below 16 bits.
	 */
	private int VOLUME_INDICATOR = 15;
	/**
	 * Silence floor divisor, e.g. an absolute maximum of 28000 gives a floor of 400.
	 */
	private int NOISE_LEVEL_K = 70;
	/**
	 * Current sustain divisor, scaled by setSustain from the latest estimate and restored to
	 * VOLUME_INDICATOR at onsets.
	 */
	private double _v_indicator = VOLUME_INDICATOR; 

	private int F300 = 25;
	private int F18K = 1512;
	private int F3K = 1512;
	private int F1K = 1000;
	private int F2K = 1000;
	private double CEPSTRAL_K = 0.0006725;
	
	/**
	 * Highest peak seen since init; it only grows, except for the cap applied after silence in
	 * autocorrelationMid.
	 */
	private int	_absoluteMaxVolume = 0;

	private short	_data[] = null;
	private int		_size = 0;

	/**
	 * Signed coefficient per bin, written by DCT and scanned by getNumPicks.
	 */
	private long 	m_pFrame[] = null;	/* Frequency spectrum */
	private int 	m_frameSize = 0; 	
	private int		m_frequencySize = 0;
	/**
	 * Partial table of cosines: rows below _lastCachedCosK are precomputed, and higher bins are
	 * computed on demand with Math.cos.
	 */
	private double 	m_pCosMatrix[][] = null;	//if not null, here are Cos values [k][i]
	private int    	m_CosI = 0, m_CosK = 0;
	private int 	_lastCachedCosK = 0;
	
	
	private long 	m_pF[] = null;		/* Frequency vector */
	/**
	 * Bin frequency compressed by f/(0.0004f+0.63), so higher bins are spaced more closely.
	 */
	private double 	m_pFM[] = null;		/* Frequency vector Mel*/
	private boolean m_bPick = false;		/* Flag get pick */
	private int 	m_SamplesPerSecond = 22050;
	private int 	m_BitsPerSample = 8;
	/**
	 * Reference peak for the current note; louder frames raise it, and onsets replace it with the
	 * onset's peak.
	 */
	private short	m_maxVolume =  0;

	private double  _cachedParametersI[] = null;
	
	/**
	 * Receives one call per frame. Silent frames pass zeros, null data and silence=true. Pitched
	 * frames pass the estimate as fineFreq, the frame offset and the wave length; the first
	 * argument holds the analyser error in the autocorrelation paths but the bin frequency in DCT.
	 */
	public interface MainFrequencyListener
	{
		public void setMainFrequency(int freq, double fineFreq, boolean isCandidate, short data[], int fromOffset, int size, boolean silence); 
	}
	
	private	MainFrequencyListener _listener = null;

    /**
     * The mid analyser serves RANGE_MID, RANGE_HIGH and unknown ranges; the bass analyser serves
     * RANGE_LOW and RANGE_ULTRA_LOW.
     */
    private Autocorrelation	_acMid = new Autocorrelation();
    private AutocorrelationBass _acLow = new AutocorrelationBass();
    /**
     * Previous estimate's error; an estimate whose error exceeds 1.8 times (low) or 1.7 times
     * (mid) this value is discarded.
     */
    private double		_oldAcErr = 0;
    private double		_acFStartMid = 70;
    private double		_acFEndMid = 550;
    private double		_acFStartLow = 20;
    private double		_acFEndLow = 200;
    private double		_acFStartULow = 6;
    private double		_acFEndULow = 20;
    /**
     * Number of estimates in _acFStore since the last reset; at eight the search range is
     * narrowed.
     */
    private int			_acCount = 0;
    private double		_acFStore[] = new double[8]; 
    /**
     * Peak of the previous frame, used to detect onsets and sudden rises.
     */
    private int			_oldMaxV = 0;
    /**
     * True while in silence or sustain; only an onset clears it.
     */
    private boolean		_volumeIsOut = true;
    private int			_framesAbove300 = 0;
    private int			_framesAbove200 = 0;
    private boolean     _rangeAdjusted = false;
    /**
     * Estimates since the last onset; after ten, reports are no longer marked as candidates.
     */
    private int			_hitcounter = 0;
    private boolean		_silanceWasHitted = false;
	
    private int			_range = RangeSelector.RANGE_MID;  //0 - bass, 1 - low, 2 - mid 3 - upper mid
    
	
	/**
	 * Sized to two periods of the lowest searched frequency plus two, e.g. 22050/20 = 1102 gives
	 * 2206 samples.
	 */
	private short	_dataCache[] = null;  // double buffer for low x2
	private int			_sizeCache = 0;  //data in the cache
	private int		_requiredDataSize = 0;
	
	/**
	 * Appends the current block. If free space is short, the oldest samples are shifted out first.
	 * E.g. capacity 2206, holding 2000, block 512: the shift is 306, so 1694 samples move to the
	 * front and the cache ends full. This requires _size not to exceed the cache length.
	 */
	private void addDataToCache()
	{
		int available = _dataCache.length - _sizeCache;
		int shift = _size-available;
		if (shift>0)
		{
			for(int k=shift;k<_sizeCache;k++)
				_dataCache[k-shift] = _dataCache[k];
			_sizeCache -= shift;
		}
		System.arraycopy(_data, 0, _dataCache, _sizeCache, _size);
		_sizeCache += _size;
	}

	
	private void clearCache()
	{
		// Only the count is reset; old samples are overwritten by later appends.
		_sizeCache = 0;
	}
	
    /**
     * Sets the search bounds for the range and reinitialises the matching analyser; counters such
     * as _acCount are left as they are. Low ranges reallocate the cache for their lowest
     * frequency, e.g. 6 Hz at 22050 gives 3675*2+2 = 7352 samples.
     */
    public void setRange(int r)
    {
    	_range = r;
    	if (r == RangeSelector.RANGE_MID)
    	{
    		_acFStartMid = 70;
    		_acFEndMid = 550;
    		_acMid.init(_acFStartMid, _acFEndMid, m_SamplesPerSecond, m_BitsPerSample);
    	}
    	else if (r == RangeSelector.RANGE_HIGH)
    	{
    		_acFStartMid = 450;
    		_acFEndMid = 2000;
    		_acMid.init(_acFStartMid, _acFEndMid, m_SamplesPerSecond, m_BitsPerSample);
    	}

    	else if (r == RangeSelector.RANGE_LOW)
    	{
    		_acFStartLow = 20;
    		_acFEndLow = 200;
    		_acLow.init(_acFStartLow, _acFEndLow, m_SamplesPerSecond, m_BitsPerSample);
    		_dataCache = new short[(int)(m_SamplesPerSecond / _acFStartLow)*2+2];
    		_sizeCache = 0;
    	}
    	else if (r == RangeSelector.RANGE_ULTRA_LOW)
    	{
    		_acFStartLow = 6;
    		_acFEndLow = 20;
    		_acLow.init(_acFStartLow, _acFEndLow, m_SamplesPerSecond, m_BitsPerSample);
    		_dataCache = new short[(int)(m_SamplesPerSecond / _acFStartLow)*2+2];
    		_sizeCache = 0;
    	}

    	else
    	{
    		_acFStartMid = 70;
    		_acFEndMid = 550;
    		_acMid.init(_acFStartMid, _acFEndMid, m_SamplesPerSecond, m_BitsPerSample);
    	}
    	
		// Requests collection of the previous cache after reallocation.
		System.gc();
    }

	public void analize(short[] data, int size)
	{
		// Keeps a reference to the caller's array, which is also what the listener receives as
		// data.
		_data = data;
    	_size = size;

    	if (_range == RangeSelector.RANGE_MID)
    		autocorrelationMid();
    	else if (_range == RangeSelector.RANGE_HIGH)
    		autocorrelationMid();
    	    	
    	else if (_range == RangeSelector.RANGE_LOW)
    	{
    		addDataToCache();
    		autocorrelationLow();		
    	}
    	else if (_range == RangeSelector.RANGE_ULTRA_LOW)
    	{
    		addDataToCache();
    		autocorrelationLow();		
    	}
    	else
    		autocorrelationMid();
	}
	
	/**
	 * Splits the block into frames of the length the bass analyser needs. The do-while always runs
	 * the first frame, clamped to _size, even when the block is shorter.
	 */
	private void autocorrelationLow()
	{
		try
		{
			// Analysis uses the cache rather than the frame, so each frame mainly drives volume
			// gating and timing.
			int fL = _acLow.getNeededFrameLen();
			int i=0;
			do
			{
				// the peak of this frame
				short volum = 0;
				int toIdx = i+fL;
				if (i+fL>_size) toIdx=_size;

				for(int k=i;k<toIdx;k++)
				{
					short vol = _data[k]; 
					if (volum<vol) volum = vol;
				}

				if (_volumeIsOut)
				{
	    			// An onset during silence needs a peak more than 3.8 times the previous
	    			// frame's peak, and a non-zero previous peak. The cache is then restarted with
	    			// this block so that silent samples are not searched.
	    			if (_oldMaxV>0 && volum>_oldMaxV*3.8f)
	    			{
	    				_volumeIsOut = false;
	    				m_maxVolume = volum;
	    				_v_indicator = VOLUME_INDICATOR; 	    				
	    				
		    			_acLow.setRangeToSearch(_acFStartLow, _acFEndLow);
			    		_acCount = 0;
	    				_framesAbove200 = 0;
	    				_framesAbove300 = 0;
	    				_rangeAdjusted = false;
	    				_hitcounter = 0;
		    			
	    				clearCache();
	    				addDataToCache();
	    			}
	    			else
	    				clearCache();  //ignore data
	    			
				}
				//keep persistent volume info
	    		if (volum>m_maxVolume)
	    		{
	    			if (volum>_absoluteMaxVolume)
	    				_absoluteMaxVolume = volum;
	    			m_maxVolume = volum;
	    		}
	    		
	    		// Silence is a peak below the absolute maximum divided by 70. This also sets
	    		// _volumeIsOut, so the sustain branch below runs and reports again for the same
	    		// frame.
	    		if (volum<_absoluteMaxVolume/NOISE_LEVEL_K)	  //Silence
	    		{
	    			_listener.setMainFrequency(0, 0, true, null, 0, 0, true);
	    			_oldAcErr = 0;
					_acLow.setRangeToSearch(_acFStartLow, _acFEndLow);
		    		_acCount = 0;
	    			_framesAbove200 = 0;
	    			_framesAbove300 = 0;
	    			_rangeAdjusted = false;
		    		_volumeIsOut = true;
		    		clearCache();
	    		}

				
	    		// Sustain test, e.g. m_maxVolume 15000 with divisor 15 means peaks under 1000 end
	    		// the note.
	    		if (_volumeIsOut || volum==0 || volum<m_maxVolume/_v_indicator)//Sustain
				{
	    			_listener.setMainFrequency(0, 0, true, null, 0, 0, true);
	    			_oldAcErr = 0;
					_acLow.setRangeToSearch(_acFStartLow, _acFEndLow);
		    		_acCount = 0;
		    		_volumeIsOut = true;
	    			_framesAbove200 = 0;
	    			_framesAbove300 = 0;
	    			_rangeAdjusted = false;
	    			clearCache();
				}
	    		else
	    		{	
	    			// A rise of more than three times within a note is treated as a new attack,
	    			// and the search restarts from the full range.
	    			if (volum>_oldMaxV*3)
	    			{
	    				m_maxVolume = volum;

	    				_acLow.setRangeToSearch(_acFStartLow, _acFEndLow);
	    				_acCount = 0;
	    				_oldAcErr = 0;
	    				_framesAbove200 = 0;
	    				_framesAbove300 = 0;
	    				_rangeAdjusted = false;
	    				_hitcounter = 0;
	    				
	    				
	    				clearCache();
	    				addDataToCache();
	    			}

	    			
	    			double f = 0;
	    			// Estimates are taken only once the cache holds two full periods of the lowest
	    			// frequency.
	    			if (_sizeCache==_dataCache.length)
	    			{
	    				f = _acLow.findMainFrequencyBackwards(_dataCache, _sizeCache);
		    			_hitcounter++;
		    			// After narrowing, a failed search past twelve hits means the narrowed
		    			// range has lost the note, so everything resets.
		    			if (f==0 && _rangeAdjusted && _hitcounter>12)
		    			{
		    				//bad frame came, full reset
		    				_acLow.setRangeToSearch(_acFStartLow, _acFEndLow);
		    				_acCount = 0;
		    				_oldAcErr = 0;
		    				_framesAbove200 = 0;
		    				_framesAbove300 = 0;
		    				_rangeAdjusted = false;
		    				_hitcounter = 0;
		    			}
		    			
		    			if (0!=_oldAcErr && _acLow._error>_oldAcErr*1.8) //jump with the error
		    				f = 0;
	    				_oldAcErr = _acLow._error;
	    			}
	    			
		    		if (f!=0)
		    		{
		    			if (_hitcounter>10)
			    			_listener.setMainFrequency((int)_acLow._error, f, false, _data, i, _acLow._waveLen, false);
		    			else	
		    			_listener.setMainFrequency((int)_acLow._error, f, true, _data, i, _acLow._waveLen, false);
		    			
		    			// Only the first eight estimates are stored. After that nothing changes
		    			// until a reset clears _acCount.
		    			if (_acCount<_acFStore.length)
			    		{
			    			_acFStore[_acCount] = f;
			    			_acCount++;
			    		
				    		if (_acCount>=_acFStore.length)
				    		{
				    			setSustain(f);
				    			if (!_rangeAdjusted)
				    			{
					    			// The probable frequency sets a window of ±15 to ±60 Hz, e.g.
					    			// f1 = 150 gives 120..180.
					    			double f1 = this.getACMostProbableF();
					    			if (_range==RangeSelector.RANGE_LOW)
					    			{
					    			  double error = 50;
					    			  if (f1<100)
					    				  error = 15;
					    			  else if (f1<200)
					    				  error = 30;
					    			  else if (f1<300)
						    			  error = 40;
					    			  else if (f1<400)
						    			  error = 50;
					    			  else
						    			  error = 60;
			    			  					    			  
					    			  _acLow.setRangeToSearch(f1-error, f1+error);
					    			  _rangeAdjusted = true;
					    			}
					    			else
					    			{
					    				// The ultra-low range uses a fixed ±3 Hz window clamped to
					    				// the range bounds, e.g. f1 = 8 gives 6..11.
					    				double a = 3;  //narrow the range to +-3 around the probable frequency
					    				double from = f1 - a;
					    				if (from<_acFStartLow)
					    					from = _acFStartLow;  //cut the low freq
					    				double to = f1 + a;
					    				if (to>_acFEndLow)
					    					to = _acFEndLow;  //cut the high freq
					    				_acLow.setRangeToSearch(from, to);
					    				_rangeAdjusted = true;
					    			}
				    			}
				    		}
			    			else  //set new range
			    			{
			    				// During estimates one to seven, three estimates at or above 300
			    				// Hz (or 200 Hz) raise the lower search bound to 260 (or 170). The
			    				// change is applied only while the bound stays below the upper
			    				// end.
			    				if (_range==RangeSelector.RANGE_LOW)
			    				{
				    				if (f>=200)
				    					_framesAbove200++;
				    				if (f>=300)
				    					_framesAbove300++;
				    				
				    				if (_framesAbove300>=3)
				    				{
				    	    			double from = _acLow.getStartF();
				    	    			double to = _acLow.getEndF();
				    					if (from<260)
				    						from = 260;
				    					if (to>from)
				    						_acLow.setRangeToSearch(from, to);
				    				}
				    				else if (_framesAbove200>=3)
				    				{
				    	    			double from = _acLow.getStartF();
				    	    			double to = _acLow.getEndF();
				    					if (from<170)
				    						from = 170;
				    					if (to>from)
				    						_acLow.setRangeToSearch(from, to);
				    				}
				    				setSustain(f);
			    				}
			    			}
		    			} 
		    		}
	    		}
	    		
	    		_oldMaxV = volum;
				
				
				// Any exception or error thrown below ends the block silently, and its remaining
				// frames are skipped.
				i+=fL;
			}
			while(i+fL<=_size);
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Searches each frame in the block directly, with no cache, so estimates start on the first
	 * sounding frame.
	 */
	private void autocorrelationMid()
	{
		int fL = _acMid.getNeededFrameLen();
		int i=0;
		do
		{
			short volum = 0;
			int toIdx = i+fL;
			if (i+fL>_size) toIdx=_size;
            
			// The peak is taken from the next frame. When that frame would pass _size, the
			// current frame's own samples are used instead.
			int to2 = toIdx+fL;
			if (to2<=_size)
			{
				for(int k=toIdx;k<to2;k++)
				{
					short vol = _data[k]; //use next data. 
					if (volum<vol) volum = vol;
				}
			}
			else
			{
				for(int k=i;k<toIdx;k++)    
				{
					short vol = _data[k]; //use current data
					if (volum<vol) volum = vol;
				}
			}


			if (_volumeIsOut)
			{
    			// The onset factor is 3 here, lower than the 3.8 used in the low path.
    			if (_oldMaxV>0 && volum>_oldMaxV*3)
    			{
    				_volumeIsOut = false;
    				m_maxVolume = volum;
    				_v_indicator = VOLUME_INDICATOR; 	    				
    				
	    			_acMid.setRangeToSearch(_acFStartMid, _acFEndMid);
		    		_acCount = 0;
    				_framesAbove200 = 0;
    				_framesAbove300 = 0;
    				_rangeAdjusted = false;
    				_hitcounter = 0;
    				
    				//bring back the absolute maximum after a silence
    				if (_silanceWasHitted && _absoluteMaxVolume>28000 && volum>_absoluteMaxVolume/NOISE_LEVEL_K && m_maxVolume<_absoluteMaxVolume/5)
    				{
        				_absoluteMaxVolume = 28000;
        				_silanceWasHitted = false;
    				}
    			}
			}
			//keep persistent volume info
    		if (volum>m_maxVolume)
    		{
    			if (volum>_absoluteMaxVolume)
    				_absoluteMaxVolume = volum;
    			m_maxVolume = volum;
    		}
    		
    		// Silence here also restores the sustain divisor and records that silence occurred,
    		// which enables the cap above.
    		if (volum<_absoluteMaxVolume/NOISE_LEVEL_K)	  //Silence
    		{
    			_listener.setMainFrequency(0, 0, true, null, 0, 0, true);
    			_oldAcErr = 0;
				_acMid.setRangeToSearch(_acFStartMid, _acFEndMid);
	    		_acCount = 0;
    			_framesAbove200 = 0;
    			_framesAbove300 = 0;
    			_rangeAdjusted = false;
	    		_volumeIsOut = true;
				_v_indicator = VOLUME_INDICATOR;
				_silanceWasHitted = true;
    		}

			
    		if (_volumeIsOut|| volum==0 || volum<m_maxVolume/_v_indicator) //silence or sustain
			{
    			_listener.setMainFrequency(0, 0, true, null, 0, 0, true);
    			_oldAcErr = 0;
				_acMid.setRangeToSearch(_acFStartMid, _acFEndMid);
	    		_acCount = 0;
	    		_volumeIsOut = true;
    			_framesAbove200 = 0;
    			_framesAbove300 = 0;
    			_rangeAdjusted = false;
			}
    		else
    		{	
    			// Sudden-rise factor 2.8, slightly below the low path's 3.
    			if (volum>_oldMaxV*2.8)
    			{
    				m_maxVolume = volum;

    				_acMid.setRangeToSearch(_acFStartMid, _acFEndMid);
    				_acCount = 0;
    				_oldAcErr = 0;
    				_framesAbove200 = 0;
    				_framesAbove300 = 0;
    				_rangeAdjusted = false;
    				_hitcounter = 0;
    				
    			}

    			
    			// The analyser searches from offset i up to _size, not just within this frame.
    			double f = _acMid.findMainFrequency(_data,i,_size);
    			_hitcounter++;
    			if (f==0 && _rangeAdjusted && _hitcounter>12)
    			{
    				//bad frame came, full reset
    				_acMid.setRangeToSearch(_acFStartMid, _acFEndMid);
    				_acCount = 0;
    				_oldAcErr = 0;
    				_framesAbove200 = 0;
    				_framesAbove300 = 0;
    				_rangeAdjusted = false;
    				_hitcounter = 0;
    			}
    			if (0!=_oldAcErr && _acMid._error>_oldAcErr*1.7) //jump with the error
    				f = 0;  
    			_oldAcErr = _acMid._error;
    			
	    		if (f!=0)
	    		{
	    			if (_hitcounter>10)
		    			_listener.setMainFrequency((int)_acMid._error, f, false, _data, i, _acMid._waveLen, false);
	    			else	
	    			_listener.setMainFrequency((int)_acMid._error, f, true, _data, i, _acMid._waveLen, false);
	    			
	    			if (_acCount<_acFStore.length)
		    		{
		    			_acFStore[_acCount] = f;
		    			_acCount++;
		    		
			    		if (_acCount>=_acFStore.length)
			    		{
			    			setSustain(f);
			    			if (!_rangeAdjusted)
			    			{
				    			double f1 = this.getACMostProbableF();
				    			
				    			// Window half-width grows with pitch, e.g. f1 = 420 gives ±70, so
				    			// the search covers 350..490; from 450 Hz it is ±90.
				    			double error = 50;
				    			if (f1<100)
				    				error = 15;
				    			else if (f1<200)
				    				error = 30;
				    			else if (f1<300)
					    			error = 40;
				    			else if (f1<400)
					    			error = 50;
				    			else if (f1<450)
					    			error = 70;
				    			else
					    			error = 90;
			    			  					    			  
				    			_acMid.setRangeToSearch(f1-error, f1+error);
				    			  _rangeAdjusted = true;
			    			}
			    		}
		    			else  //set new range
		    			{
		    				// The upward bias applies only to RANGE_MID, not RANGE_HIGH.
		    				if (_range==RangeSelector.RANGE_MID)
		    				{
			    				if (f>=200)
			    					_framesAbove200++;
			    				if (f>=300)
			    					_framesAbove300++;
			    				
			    				if (_framesAbove300>=3)
			    				{
			    	    			double from = _acMid.getStartF();
			    	    			double to = _acMid.getEndF();
			    					if (from<260)
			    						from = 260;
			    					if (to>from)
			    						_acMid.setRangeToSearch(from, to);
			    				}
			    				else if (_framesAbove200>=3)
			    				{
			    	    			double from = _acMid.getStartF();
			    	    			double to = _acMid.getEndF();
			    					if (from<170)
			    						from = 170;
			    					if (to>from)
			    						_acMid.setRangeToSearch(from, to);
			    				}
			    				setSustain(f);
		    				}
		    			}
		    			
		    		} 
	    		}
    		}
    		
    		_oldMaxV = volum;
			
			
			i+=fL;
			
		}
		while(i+fL<=_size);
	}
	
	
	/**
	 * Higher pitches get a larger divisor and so a lower sustain threshold, e.g. 220 Hz gives
	 * 15*1.8 = 27, so a 13500 maximum sustains down to 500.
	 */
	private void setSustain(double freq)
	{
		if (freq<100)
			_v_indicator = VOLUME_INDICATOR;
		else if (freq<130)
			_v_indicator = VOLUME_INDICATOR*1.1;
		else if (freq<160)
			_v_indicator = VOLUME_INDICATOR*1.4;
		else if (freq<200)
			_v_indicator = VOLUME_INDICATOR*1.55;
		else if (freq<250)
			_v_indicator = VOLUME_INDICATOR*1.8;
		else if (freq<350)
			_v_indicator = VOLUME_INDICATOR*1.9;
		else
			_v_indicator = VOLUME_INDICATOR*2.05;
	}

	/**
	 * Averages the four stored estimates closest to the mean of all eight, skipping zeros and
	 * zeroing each pick so it is used once; _acFStore is consumed. E.g.
	 * {100,101,99,100,100,200,101,99}: the mean is 112.5, the picks are 101,101,100,100, and the
	 * result is 100.5, so the outlier 200 is excluded. If a pass finds no non-zero entry, a 0
	 * enters the average.
	 */
	private double getACMostProbableF()
	{
		double sum = 0;
		int size = _acFStore.length;
		for(int k=0;k<size;k++)
			sum +=_acFStore[k];
		double av = sum/size; 

		final int PICKS = 4;
		double picks[] = {0d,0d,0d,0d};
		int idx = 0;
		for(int p=0;p<PICKS;p++)
		{
			for(int k=0;k<size;k++)
			{
				if (_acFStore[k]==0)
					continue;
				double v = _acFStore[k]-av; 
				if (v<0) v = -v;
				if (picks[p]==0||v<Math.abs(picks[p]-av))
				{
					picks[p] = _acFStore[k];
					idx=k;
				}
			}

			//delete current FP from the set
			_acFStore[idx] = 0;
		}
		
		sum = 0;
		for(int k=0;k<PICKS;k++)
			sum +=picks[k];
		
		return sum/PICKS; 

	}

	/**
	 * Refines an integer bin frequency by tracking successive maxima, then minima, from offset
	 * from. The first search spans one period; later ones search a window of ±ls samples one
	 * period after the previous extreme. The average spacing gives the frequency. Inputs below 80
	 * Hz are returned unchanged.
	 */
	private double getFineF(int iF, int from)
	{
		if (iF<80)
			return iF;
		
		int frameLen = (int) (m_SamplesPerSecond*(1/(double)iF));
		int frameLen2 = (int) (m_SamplesPerSecond*(1/((double)iF + 8))); 
		// Window half-width is the period change between iF and iF+8 Hz, at least 2, e.g. 441 Hz
		// at 22050 gives periods 50 and 49, so ls = 2.
		int ls = frameLen - frameLen2;
		if (ls<2)
			ls = 2;
		
		int mfr = 0;
		int mf = 0;
		double f1 = 0;
		
		int pos = 0;
		int prevpos = 0;
		
		while (from+pos+frameLen+ls<_size)
		{
			int rightPos = 0;
			short top = Short.MIN_VALUE;
			if (mfr==0)
			{
				for(int k=0;k<frameLen;k++)
				{
					short v = _data[from+k+pos]; 
					// Using >= keeps the last sample of a flat top.
					if (v>=top)
					{
						top = v;
						rightPos = pos+k;
					}
				}
			}
			else
			{
				for(int k=(frameLen-ls);k<frameLen+ls;k++)
				{
					short v = _data[from+k+pos]; 
					if (v>=top)
					{
						top = v;
						rightPos = pos+k;
					}
				}
			}

	    	if (mfr>0)
	    		mf+=rightPos-prevpos;
	    	mfr++;

	    	prevpos = rightPos;
	    	pos = rightPos;
			
		}
		
		if (mfr<1)
			return 0;

		f1 = m_SamplesPerSecond/((double)mf/(mfr-1));
		
		pos = 0;
		mfr = 0;
		mf = 0;
		double f2 = 0;
		
		while (from+pos+frameLen+ls<_size)
		{
			int rightPos = 0;
			short btm = Short.MAX_VALUE;
			if (mfr==0)
			{
				for(int k=0;k<frameLen;k++)
				{
					short v = _data[from+k+pos]; 
					if (v<=btm)
					{
						btm = v;
						rightPos = pos+k;
					}
				}
			}
			else
			{
				for(int k=(frameLen-ls);k<frameLen+ls;k++)
				{
					short v = _data[from+k+pos]; 
					if (v<=btm)
					{
						btm = v;
						rightPos = pos+k;
					}
				}
			}

	    	if (mfr>0)
	    		mf+=rightPos-prevpos;
	    	mfr++;

	    	prevpos = rightPos;
	    	pos = rightPos;
			
		}
		
		if (mfr<=1)
			return f1;

		f2 = m_SamplesPerSecond/((double)mf/(mfr-1));
		return (f1+f2)/2;
		
	}
	
	
	
	/**
	 * For each non-overlapping frame above the fixed sustain threshold, computes x[0] plus twice
	 * the cosine-weighted sum of later samples for bins 0..F3K. The transform length is four times
	 * the frame size, so bins are about 7.8 Hz apart at 22050 Hz. Requires initCos to have filled
	 * the arrays.
	 */
	private void DCT()
	{
		if (m_frameSize > _size) return;   //no frequency analysis was possible
		
		int from = 0;
		long f = 0;
		int mf = m_frameSize - 1;
		int mfk = F3K;
		while(f + m_frameSize <= _size)
		{
			//select frame
			short volum = 0;
			for(int k=0;k<m_frameSize-1;k++)
			{
				short vol = _data[from+k]; 
				if (volum<vol) volum = vol;
			}

			int mp = m_frameSize-1;
			short vol = _data[from+mp]; 
			
			if (volum<vol) volum = vol;

			if (volum>m_maxVolume)
				m_maxVolume = volum;

			if (volum!=0 && volum>=m_maxVolume/VOLUME_INDICATOR)
			{
				long maxV = 0;
				long secondPeak = 0;
				int currentF = 0;
				
				//Main calculation, reconstruct frequencies by closed formulas
				//time complexity is O(nk)
				for(int k=0;k<=mfk;k++)
				{
					long v = _data[from];
					
					double sum = 0;
					if (m_pCosMatrix!=null)
					{
	    				// Cached rows are read from the table; bins beyond it compute the cosine
	    				// per sample.
	    				if (k<_lastCachedCosK)
	    				{
    						for(int n=1;n<mf;n++)
    						{
    							sum += _data[from+n]*m_pCosMatrix[k][n];
    						}
	    				}
	    				else
	    				{
    						for(int n=1;n<mf;n++)
    						{
	    	    	    	    double d = Math.cos(_cachedParametersI[n]*k);
    	    		    	    sum += _data[from+n]*d;
    						}
	    				}
					}
					else
					{
						for(int n=1;n<mf;n++)
						{
	    		    	    double d = Math.cos(_cachedParametersI[n]*k);
	    		    	    sum += _data[from+n]*d;
						}
					}

					m_pFrame[k] = (long)(v+2*sum);
					v = m_pFrame[k];
					
					
					if (v<0)
						v = -v;
					if (maxV<v)
						maxV = v;
					
					// Excluding bin 0 ignores the DC level, so currentF is the strongest non-zero
					// bin by magnitude.
					if (k>0 && (secondPeak<v))
					{
						secondPeak = v;
						currentF = k;
					}
				}
				
				if (m_pFrame[currentF]<0)
					maxV = -1;
				else if (m_pFrame[currentF]==0)
					maxV = 0;
				else
					maxV = 1;
				
				_listener.setMainFrequency((int)m_pF[currentF], getFineF((int)m_pF[currentF], from), true, null, 0, 0, false);
			}
			
			f+=m_frameSize;
			from = (int)(f);
		}
	}

	/**
	 * HIGH and unknown ranges fall through to the mid analyser's frame length.
	 */
	public int getFrameLen()
	{
		if (_range==RangeSelector.RANGE_MID)
			return _acMid.getNeededFrameLen();
		if (_range==RangeSelector.RANGE_LOW)
			return _acLow.getNeededFrameLen();
		if (_range==RangeSelector.RANGE_ULTRA_LOW)
			return _acLow.getNeededFrameLen();
		return _acMid.getNeededFrameLen();
	}

	/**
	 * Builds the tables for DCT, e.g. at 22050 Hz: 705-sample frames, N = 2820, 1411 bins, and F3K
	 * = 383.
	 */
	private void initCos()
	{
		freeCos();
		
		m_frameSize = FRAME_LENGHT*m_SamplesPerSecond/1000;
		m_frequencySize = 4*m_frameSize;
		m_pFrame = new long[m_frequencySize];

    	
    	m_CosI = m_frequencySize-1;  
    	m_CosK = (m_frequencySize>>1)+1;  
    	m_pF = new long[m_CosK];
    	m_pFM = new double[m_CosK];
    	
    	F300 = m_frequencySize*300/m_SamplesPerSecond;
    	F18K = m_frequencySize*18000/m_SamplesPerSecond;
    	F3K = m_frequencySize*3000/m_SamplesPerSecond;
    	F1K = m_frequencySize*1000/m_SamplesPerSecond;
    	F2K = m_frequencySize*2000/m_SamplesPerSecond;
    	CEPSTRAL_K = 1/(double)(F18K - F300);

		for(int k=0;k<m_CosK;k++)
		{
			m_pF[k] = (m_SamplesPerSecond*k)/m_frequencySize;
    	    m_pFM[k] = m_pF[k]/(m_pF[k]*0.0004+0.63);
		}

		//Parameters Caching
    	_cachedParametersI = new double[m_CosI];
		for(int i=0;i<m_CosI;i++)
			_cachedParametersI[i] = i*PI_2/(double)m_frequencySize;
				
		_lastCachedCosK = m_CosK;
		
		//shrink the cached matrix until it fits into memory
		while (_lastCachedCosK>0)
		{
		  try
		  {	
			m_pCosMatrix = new double[_lastCachedCosK][m_CosI];
			for(int k=0;k<_lastCachedCosK;k++)
			{
				for(int n=0;n<m_CosI;n++)
				{
    	    	    double d = Math.cos(_cachedParametersI[n]*k);
	    		    m_pCosMatrix[k][n] = d;
				}
			}
			break;
		  }
		  catch (Throwable t)
		  {
				m_pCosMatrix = null;
				_lastCachedCosK = 2*_lastCachedCosK/3;
		  }
		}
		
	}
	
	/**
	 * Drops all table references and requests collection so that initCos can allocate afresh.
	 */
	private void freeCos()
	{
		 m_pFrame = null;	 /* Frequency spectrum */
		 
		 m_pF = null;		/* Frequency vector */
		 m_pFM = null;		/* Frequency vector */
		 m_pCosMatrix = null;
		 m_CosI = m_CosK = 0;
		 _cachedParametersI = null;
		 
		 System.gc();
	}

	/**
	 * Resets volume tracking and reinitialises both analysers with their current bounds. It also
	 * allocates the cache for the current low start frequency, 2206 samples at 22050 Hz with the
	 * default 20 Hz.
	 */
	protected void init()
	{
		_absoluteMaxVolume = 0;
		_oldMaxV = 0;
		m_maxVolume =  0;

		_framesAbove200 = 0;
		_framesAbove300 = 0;
		_rangeAdjusted = false;

		_acMid.init(_acFStartMid, _acFEndMid, m_SamplesPerSecond, m_BitsPerSample);
		
		_acLow.init(_acFStartLow, _acFEndLow, m_SamplesPerSecond, m_BitsPerSample);

		_dataCache = new short[(int)(m_SamplesPerSecond / _acFStartLow)*2+2];
		_sizeCache = 0;
	}
	
	public SpectrumAnalizer(int SamplesPerSecond, int BitsPerSample, MainFrequencyListener listener)
	{
		super();
		m_SamplesPerSecond = SamplesPerSecond;
		m_BitsPerSample = BitsPerSample;
		// A larger divisor lowers the sustain threshold for lower-depth input.
		if (BitsPerSample<16)
		{
			VOLUME_INDICATOR = 18;
		}

		_listener = listener;
		init();
		
	}
	
	/**
	 * Counts bins whose magnitude exceeds volume/30, scanning from iFirstPick up to twenty times
	 * it. After a hit the scan jumps a third of iFirstPick so that one peak counts once. E.g.
	 * iFirstPick 30 gives step 10 and stops at bin 600, which must lie within m_pFrame.
	 */
	private int getNumPicks(long volume, int iFirstPick)
	{
		long nPicks = 0;
		int i = iFirstPick;
		long v;
		long Kv = volume/30;
		int step = iFirstPick/3;
		long maxF = iFirstPick*20;
		do
		{			
			 v = (m_pFrame[i]>0)? m_pFrame[i] : -m_pFrame[i]; 
			 if (v>Kv)
			 {
				 nPicks++;
				 i+=step;
			 }
			 else
				 i++;
		}
		while(i<maxF);
		
		return (int)nPicks;
	}
	
}
