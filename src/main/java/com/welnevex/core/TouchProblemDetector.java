package com.welnevex.core;

/**
 * Compares frame times while touched against frame times while untouched. A slowdown is flagged
 * when the fastest touched frame is slower than both recent untouched maxima plus m_thresholdMS.
 */
class TouchProblemDetector {
	
	public TouchProblemDetector( int framesToCollect, float thresholdMS ) {
		m_framesToCollect = framesToCollect;
		m_thresholdMS     = thresholdMS;

		reset();
	}
	
	
	public void reset() {
		m_maxFrametimeMSUntouched_Previous = 0.0f;
		// 10000 ms exceeds any real frame time, so the first touched sample always becomes the
		// minimum.
		m_minFrametimeMSTouched         = 10000.0f;
		m_maxFrametimeMSUntouched       = 0.0f;
		

		m_touchedLastFrame  = false;
		m_delayFrames       = s_delayAtTouchEvent;
		m_collectedFrames   = 0;
		m_numReleases       = 0;
		// This holds the last s_framesToSampleOver (20) untouched frame times, with the newest at
		// index 0 once the buffer is full.
		m_frameTimes        = new float[s_framesToSampleOver];
		m_active            = true;
		m_slowDownDetected  = false;
	}
	
	public void deactivate() {
		m_active = false;
	}
	
	
	public void onFrame() {
		if (!m_active) {
			return;
		}

		boolean touchedNow = false;
		
		// Every touch change restarts the s_delayAtTouchEvent (4) frame delay and the collected
		// count, so transition frames are not sampled.
		if( touchedNow != m_touchedLastFrame ) {
			// starting or stopping touch
			
			log.info("touch status changed\n" );
			
			if( touchedNow ) {
				// starting touch
				
				// get the worst frame time from the previous untouched sample
				// period and record it as the upper limit for the next touch
				float worstFrame = 0.0f;
				for( int i = 0; i<s_framesToSampleOver; ++i ) {
					float f = m_frameTimes[i];
					if( f > worstFrame ) {
						worstFrame = f;
					}
				}

				log.info("detectTouchSlowdown: untouched max frame time was " + worstFrame + "\n" );
				m_maxFrametimeMSUntouched_Previous = worstFrame;
				m_maxFrametimeMSUntouched          = 0.0f;
				m_minFrametimeMSTouched            = 10000.0f;
			}
			else {
				// stopping touch
				log.info("Released.  Got min frame time " + m_minFrametimeMSTouched + "\n" );
				
				for( int i = 0; i<s_framesToSampleOver; ++i ) {
					m_frameTimes[i] = 0.0f;
				}
				
				// A touch that lasted fewer than m_framesToCollect sampled frames resets the
				// release count. Only sustained touches count toward detection.
				if (m_collectedFrames < m_framesToCollect) {
					// reset numreleases if touched for only a small period of time
					m_numReleases = 0;
				} else {
					++m_numReleases;
				}
			}
		
			m_delayFrames     = s_delayAtTouchEvent;
			m_collectedFrames = 0;
			m_touchedLastFrame     = touchedNow;
		}
		else if( m_delayFrames > 0 ) {
			log.info("detectTouchSlowdown: delaying\n" );
			--m_delayFrames;
		}
		else {
			float lastFrameTimeMS = gamewindow.frameTimeMS();
			
			log.info("detectTouchSlowdown: frametime " + lastFrameTimeMS + "\n" );
			if( touchedNow ) {
				if( lastFrameTimeMS < m_minFrametimeMSTouched ) {
					m_minFrametimeMSTouched = lastFrameTimeMS;
				}
			}
			else {
				// get last N frames
				if( m_collectedFrames >= s_framesToSampleOver ) {
					
					// array full, rotate frame data
					for( int i=s_framesToSampleOver-1; i>0; --i ) {
						m_frameTimes[i] = m_frameTimes[i-1];
					}
					m_frameTimes[0] = lastFrameTimeMS;
				}
				else {
					// The buffer fills from the end: the first sample goes to index 19 and the
					// next to 18. After 20 samples the newest is at 0, and the shift branch takes
					// over.
					m_frameTimes[(s_framesToSampleOver-1) - m_collectedFrames] = lastFrameTimeMS;
				}
				
				if( lastFrameTimeMS > m_maxFrametimeMSUntouched ) {
					m_maxFrametimeMSUntouched = lastFrameTimeMS;
				}
			}
			
			++m_collectedFrames;

			// The check runs only while untouched, after more than m_framesToCollect samples, and
			// after at least one sustained touch. Example: untouched max 20, previous untouched
			// max 22, threshold 10, touched min 35. Since 30 < 35 and 32 < 35, a slowdown is
			// detected.
			if( !touchedNow &&
				m_collectedFrames > m_framesToCollect   &&
				m_numReleases > 0
			) {
				log.info("detectTouchSlowdown: maxuntouched prev: " + m_maxFrametimeMSUntouched_Previous + "\n" );
				log.info("detectTouchSlowdown: mintouched       : " + m_minFrametimeMSTouched + "\n" );
				log.info("detectTouchSlowdown: maxuntouched     : " + m_maxFrametimeMSUntouched + "\n" );
				log.info("detectTouchSlowdown: threshold        : " + m_thresholdMS + "\n" );

				// number of collected frames is high enough, check if have slowdown
				// threshold is how much longer a frametime is allowed over touch events
				// before slowdown is flagged
				// min of touched frames must be greater than untouched max plus the threshold
				if( m_maxFrametimeMSUntouched + m_thresholdMS < m_minFrametimeMSTouched &&
					m_maxFrametimeMSUntouched_Previous + m_thresholdMS < m_minFrametimeMSTouched
                ) {
					log.print("detectTouchSlowdown: DETECTED SLOWDOWN\n" );
					m_slowDownDetected = true;
					// The detector stops after the first detection until reset() is called.
					m_active = false;
                }
            }
		}
	}
	
	
	/**
	 * Reading the result clears it, so each detection is reported once.
	 */
	boolean detectedSlowdown() {
		boolean r = false;
		if( m_slowDownDetected ) {
			r = true;
			m_slowDownDetected = false;
		}

		return r;
	}
	
	int    m_framesToCollect;
	float  m_thresholdMS;

	static final int s_delayAtTouchEvent      = 4;
	static final int s_framesToSampleOver     = 20;
	float            m_maxFrametimeMSUntouched_Previous;  // max untouched frametime of the previous sample period
	float            m_maxFrametimeMSUntouched;           // max frametime that's outside touch window
	float            m_minFrametimeMSTouched;             // min frametime that's inside touch window
	boolean          m_touchedLastFrame;
	int              m_delayFrames;
	int              m_collectedFrames;
	int              m_numReleases;
	float[]          m_frameTimes;
	boolean          m_active;
	boolean          m_slowDownDetected;
}
