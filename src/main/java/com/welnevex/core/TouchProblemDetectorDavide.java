/*
 * Flags a touch-related slowdown by comparing frame times while touched against the fastest
 * untouched frame. Untouched frames may lower m_minUntouchTimeMS and rearm a 3-frame delay and an
 * 8-frame check window. After that delay, touched frames raise m_maxTouchTimeMS. If it exceeds the
 * untouched minimum by more than the threshold, the detector flags a slowdown, stops, and posts
 * onSlowdown to the activity's handler, where it runs only if the main menu is active.
 */
package com.welnevex.core;

class TouchProblemDetectorDavide {
	
	public TouchProblemDetectorDavide( int framesToCollect, float thresholdMS, therunactivity activity ) {
		m_activity      = activity;
		reset(thresholdMS);
	}

	
	public void reset(float thresholdMS) {
		m_thresholdMS = thresholdMS;

		m_active              = true;
		m_delayToStartCheck   = 3;
		m_checkLength         = 8;
		m_slowDownDetected    = false;
		m_maxTouchTimeMS      = 0.0f;
		m_minUntouchTimeMS    = 10000.0f;
	}
	
	
	public void deactivate() {
		m_active = false;
	}

	
	public void onFrame() {

		if (!m_active) {
			return;
		}

		boolean touched       = input.isTouched();
		float   frameTimeMS   = gamewindow.frameTimeMS();
		
		if( touched ) {
			if( m_delayToStartCheck == 0 ) {
				// A touch held through all 8 checked frames without a slowdown stops the detector
				// until reset is called.
				if( m_checkLength == 0 ) {
					log.print("(TouchSlowdownDetect) detectTouchSlowdown: GIVING UP\n" );
					m_active = false;
				}
				else {
					--m_checkLength;

					if( frameTimeMS > m_maxTouchTimeMS ) {
						log.print("(TouchSlowdownDetect) detectTouchSlowdown: new max " + frameTimeMS + "\n" );
						m_maxTouchTimeMS = frameTimeMS;
					}

					// Example: with a threshold of 70, an untouched minimum of 20 and a touched
					// frame of 95 ms, the difference is 75 > 70, which flags a slowdown; while the
					// minimum is still 10000 the difference stays negative.
					float timeDiff = m_maxTouchTimeMS - m_minUntouchTimeMS;
					if( timeDiff > m_thresholdMS ) {
						log.print("(TouchSlowdownDetect) detectTouchSlowdown: DETECTED SLOWDOWN\n" );
						m_slowDownDetected = true;
						m_active = false;

						// We call onSlowdown from the gui thread only if the game is on the main menu
						m_activity.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (gamewindow.mainMenuActive()) {
									m_activity.onSlowdown();
								}
							}
						});

					}
				}
			}
			else {
				log.print("(TouchSlowdownDetect) detectTouchSlowdown: delaying " + m_delayToStartCheck + "\n" );
				--m_delayToStartCheck;
			}
		}
		else {
			if( frameTimeMS < m_minUntouchTimeMS ) {
				log.info("(TouchSlowdownDetect) detectTouchSlowdown: untouched new min: " + frameTimeMS + "\n" );
				// Frames under 16.667 ms are not taken as the baseline, so the accepted minimum
				// never falls below that value.
				if (frameTimeMS < 16.667) {
					log.info("(TouchSlowdownDetect) too small, discarding\n");
				} else {
					m_minUntouchTimeMS = frameTimeMS;
				}
			}

			m_delayToStartCheck = 3;
			m_checkLength = 8;
		}
	}
	
	
	boolean detectedSlowdown() {
		boolean r = false;
		if( m_slowDownDetected ) {
			r = true;
			m_slowDownDetected = false;
		}

		return r;
	}
	
	therunactivity  m_activity;
	float  m_thresholdMS;
	boolean m_active;
	int m_delayToStartCheck, m_checkLength;
	boolean m_slowDownDetected;
	float m_maxTouchTimeMS, m_minUntouchTimeMS;
}
