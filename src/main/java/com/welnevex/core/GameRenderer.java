/*
 * Connects the GLSurfaceView render callbacks and the activity's lifecycle and input events to the
 * static gamewindow, sounds, input and fileloading modules. The first onSurfaceCreated initializes
 * those modules and sets m_nativeInitialized, and later calls only hand the new GL context to
 * gamewindow. Frames are drawn only once gate reports a license, and an optional slowdown detector
 * is ticked before each draw. pause, resume and pauseGame are ignored until initialization, and
 * onDestroy shuts the modules down and clears the flag so the next surface creation initializes
 * them again.
 */
package com.welnevex.core;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {

	public GameRenderer(therunactivity activity, GameGLSurfaceView gameSurfaceView,
			String nativeParams) {
		init( activity, gameSurfaceView, false, nativeParams );
	}

	/**
	 * The slowdown detector is built only when detectSlowdowns is true, with 70 ms as its
	 * threshold; otherwise m_touchProblemDetector stays null and every detector call below is
	 * skipped.
	 */
	private void init(therunactivity activity, GameGLSurfaceView gameSurfaceView,
			boolean detectSlowdowns, String nativeParams) {

		log.info("GameRenderer::GameRenderer():\n");
		m_activity = activity;
		m_gameGLSurfaceView = gameSurfaceView;
		m_nativeInitialized = false;
		m_paused = false;
		m_nativeParams = nativeParams;

		m_touchProblemDetector = null;
		if( detectSlowdowns ) {
			m_touchProblemDetector = new TouchProblemDetectorDavide(5, 70.0f, activity);
		}
	}

	
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		log.info("GameRenderer::onSurfaceCreated():\n");
		
        // Because onSurfaceCreated also runs when the GL context is recreated, this flag keeps the
        // modules from being initialized twice.
        if( !m_nativeInitialized ) {
        	fileloading.init( m_activity );
        	sounds.init( m_activity );
        	input.init( m_activity );
        	gamewindow.init( m_activity, gl, m_nativeParams );
        	m_nativeInitialized = true;
        }
        else {
        	log.warning("GameRenderer::onSurfaceCreated(): new context\n");
        	gamewindow.newContext( gl );
        }
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
		log.print("GameRenderer::onSurfaceChanged(gl=" + gl + ", w=" + w + ", h=" + h + "):\n");
        gamewindow.resize( gl, w, h );
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
		// While unlicensed, the method returns before both the detector tick and gamewindow.draw,
		// so nothing is rendered for that frame.
		if (!gate.isLicensed()) {
			log.info("GameRenderer.onDrawFrame(): not licensed yet\n");
			
			// do nothing
			return;
		}
		
		// Frames drawn before gamewindow reports its options ready do not advance the detector's
		// delay or check counters.
		if (m_touchProblemDetector != null && gamewindow.optionsReady()) {
			m_touchProblemDetector.onFrame();
		}
		
		gamewindow.draw( gl );
    }

    
    public void setTouchDetectorThreshold(float thresholdMS) {
    	if (m_touchProblemDetector != null) {
    		m_touchProblemDetector.reset(thresholdMS);
    	}
    }
    
    
    public void onDestroy() {
		log.info("GameRenderer::onDestroy()\n");

		gamewindow.shutdown();
		
		fileloading.shutdown();
		
		sounds.shutdown();
    	input.shutdown();

    	m_activity = null;  
        // Clearing the flag makes the next onSurfaceCreated run full initialization rather than
        // newContext.
        m_nativeInitialized = false;
        
        m_touchProblemDetector = null;
    }
    
    
    public void pause() {
		if( !m_nativeInitialized ) {
			log.warning("got 'pause' message before native code initialized\n");
			return;
		}
		
		// m_paused keeps suspendAll and gamewindow.pause from running twice; resume likewise
		// ignores calls when not paused.
		if( m_paused ) {
			log.warning("GameRenderer::pause(): already paused\n");
			return;
		}

		log.print("GameRenderer.pause()\n");
		
        // Pause the game window and stop sounds
        gamewindow.pause();
        sounds.suspendAll();

		m_paused = true;
    }
    
    
    public void resume() {
		if( !m_nativeInitialized ) {
			log.info("ignoring 'resume' message because native not initialized");
			return;
		}
		
		if( !m_paused ) {
			log.warning("got 'resume' message when not paused\n");
			return;
		}

		log.print("GameRenderer.resume()\n");
		
        // Resume sounds
        sounds.resumeAll();

        // Tell game window to resume
        gamewindow.resume();
		
		m_paused = false;
    }
    

    public void pauseGame() {
		if( !m_nativeInitialized ) {
			log.info("GameRenderer::pauseGame(): native not initialized\n");
			return;
		}

		gamewindow.pauseGame();
    }

    
    public void backButton() {
		boolean needToQuit = true;
		if (m_nativeInitialized) {
			// gamewindow.backButton returning true means BACK was consumed; otherwise, and also
			// before initialization, onBackPressed is posted to the activity's handler, so it runs
			// after this method has returned.
			needToQuit = !gamewindow.backButton();
		}
		else {
			log.info("GameRenderer.backButton(): native no initialized\n");
		}

		if (needToQuit) {
			log.print("GameRenderer.backButton(): native didnt handle BACK");
			// Let the activity handle BACK on the UI thread
			m_activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					log.print("GameRenderer.backButton(): calling Activity.onBackPressed()");	
					m_activity.onBackPressed();
				}
			});
		}
    }
    
    public void enableSlowdownMode() {
    	gamewindow.setOption(1, true);
    }

    public boolean onKeyDown( int keyCode ) {
    	return input.onKeyDown( keyCode );
    }
    
    public boolean onKeyUp( int keyCode ) {
    	return input.onKeyUp( keyCode );
    }
    
    public void onJoystickMotion( MotionEvent motionEvent ){
    	input.onJoystickMotion( motionEvent );
    }
    
    

	

	TouchProblemDetectorDavide m_touchProblemDetector;
	therunactivity             m_activity;
	GameGLSurfaceView          m_gameGLSurfaceView;
    boolean                    m_nativeInitialized;
	boolean                    m_paused;
	String                     m_nativeParams;
}
