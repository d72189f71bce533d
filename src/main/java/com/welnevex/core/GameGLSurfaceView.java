/*
 * Hosts the game's OpenGL ES surface on Android. It picks an EGL config and context, owns the
 * renderer, and forwards touch, key, joystick and PowerA controller input to it. Each call into
 * the renderer or the input handler after construction is wrapped in a Runnable and queued to the
 * GL thread, so it runs there and not on the thread that received the event. At construction the
 * nested config chooser and context factory are registered before the renderer. When the surface
 * starts, the chooser searches ES 3 and then ES 2 configs, testing each candidate by creating and
 * destroying a context through that same factory. onDestroy blocks until the GL thread has shut
 * the renderer down and cleared the field.
 */
package com.welnevex.core;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLSurfaceView extends GLSurfaceView
{
    Activity mActivity;
	/**
	 * Volatile because onDestroy() polls this field on the calling thread while the GL thread sets
	 * it to null; without volatile the wait loop might never see the change.
	 */
	volatile GameRenderer mRenderer;
	/**
	 * System.nanoTime() at the start of the current touch-count window; onTouchEvent resets it,
	 * together with mNumTouchEvents, once more than two seconds have passed.
	 */
	long mLastTouchReportTime;
	int mNumTouchEvents;
	boolean mScreenTouched;
    /**
     * Milliseconds the UI thread sleeps after each touch event; derived from a rate by
     * setTouchSupression(), 0 means no sleep.
     */
    int mTouchSupressMS;
    /**
     * Static, so the index is shared by every instance of the view; each MotionEvent takes one
     * value, and all pointers reported from that event carry the same index.
     */
    static int s_touchEventIdx = 0;

    // Optional integration with the PowerA controller
    Controller mPowerAController = null;

    // GLES 2
	static class GLES2ConfigChooser implements GLSurfaceView.EGLConfigChooser 
	{
		/**
		 * Bit values for EGL_RENDERABLE_TYPE; getConfigs() puts exactly one of them in the
		 * attribute list, according to the requested ES version.
		 */
		static final int EGL_OPENGL_ES2_BIT = 4;
		static final int EGL_OPENGL_ES3_BIT = 0x00000040;

        // Not defined in EGL10
		static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
        static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

		// Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        /**
         * Single-element out-parameter that every findConfigAttrib() call reuses for
         * eglGetConfigAttrib.
         */
        private int[] mValue = new int[1];
        /**
         * The context factory also registered on the view; findConfig() uses it to prove a config
         * can really produce a context.
         */
        protected GLES2ContextFactory mFactory;
        
        public GLES2ConfigChooser(int r, int g, int b, int a, int depth, int stencil, GLES2ContextFactory fact) 
        {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
            mFactory = fact;

    		log.info(String.format("GLES2ConfigChooser: Red %d, Green %d, Blue %d, Alpha %d, Depth %d, Stencil %d", mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize));
        }

        /**
         * Two-pass query: the first eglChooseConfig call passes a null array only to get the
         * count, the second fills an array of that size. Never returns null; a failed call or a
         * count of zero yields an empty array, so callers test length.
         */
        EGLConfig[] getConfigs(EGL10 egl, EGLDisplay disp, int attrs[])
        {
    		// config_count will initially get the # of configs.
            int[] num_config = new int[1];
    		EGLConfig[] configs;
            if (egl.eglChooseConfig(disp, attrs, null, 0, num_config) == true)
    		{
        		int numConfigs = num_config[0];
        		
        		log.info("getConfigs: eglChooseConfig claimed " + numConfigs + " suitable configs");

                if (numConfigs != 0)
        		{
                    configs = new EGLConfig[numConfigs];
                    if (egl.eglChooseConfig(disp, attrs, configs, numConfigs, num_config) == true)
            		{
        				return configs;
            		}
        			else
        			{
        				log.print("getConfigs: eglChooseConfig error getting configs");
        			}
        		}
    		}
        	else
        	{
        		log.print("getConfigs: eglChooseConfig error counting configs");
        	}

        	// Return empty array
	        return new EGLConfig[0]; 
        }
        
        /**
         * Builds the attribute list for one search. The seven requested pairs take indices 0 to
         * 13, indices 14 and 15 are a spare pair left as EGL_NONE, and index 16 is the terminator.
         * With nvNonLinear false the list ends at index 14, so the spare pair is ignored.
         */
        EGLConfig[] getConfigs(EGL10 egl, EGLDisplay display, boolean nvNonLinear, int esversion)
        {
        	int renderableType = EGL_OPENGL_ES2_BIT;
        	if(3 == esversion)
        	{
        		renderableType = EGL_OPENGL_ES3_BIT;
        	}

            int[] configAttribs = new int[]
	        { 
	            EGL10.EGL_RED_SIZE, mRedSize, 
	            EGL10.EGL_GREEN_SIZE, mGreenSize, 
	            EGL10.EGL_BLUE_SIZE, mBlueSize, 
	            EGL10.EGL_ALPHA_SIZE, mAlphaSize,
	            EGL10.EGL_DEPTH_SIZE, mDepthSize,
	            EGL10.EGL_STENCIL_SIZE, mStencilSize,
	            EGL10.EGL_RENDERABLE_TYPE, renderableType, 
	            // Room for one optional attribute pair, followed by the terminator:
	            EGL10.EGL_NONE, EGL10.EGL_NONE, 
	            EGL10.EGL_NONE
	        };
	
	        // Request non-linear depth encoding (NV extension) in the optional attribute slot.
            if (nvNonLinear)
        	{
                // Writing into the spare pair keeps the terminator at index 16; e.g. with depth 16
                // and nvNonLinear set, the list asks for depth 16 plus the NV non-linear encoding.
                configAttribs[14] = EGL_DEPTH_ENCODING_NV;
                configAttribs[15] = EGL_DEPTH_ENCODING_NONLINEAR_NV;
        	}        	
        	
            EGLConfig[] configs = getConfigs(egl, display,configAttribs);
	        log.print("GL ES CONFIG: depth: " + mDepthSize + ", NV_NONLINEAR: " + nvNonLinear 
	        + ", ES: " + esversion + ": " + configs.length + " configs found");
    		return configs;
        }        

        /**
         * Returns defaultValue when the query fails, so findConfig() treats an unreadable depth or
         * stencil size as 0, which fails any nonzero requirement.
         */
        int findConfigAttrib(EGL10 egl, EGLDisplay display,EGLConfig config, int attribute, int defaultValue) 
        {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) 
            {
                return mValue[0];
            }
            return defaultValue;
        }

        /**
         * Produces one "  NAME: value" line per attribute for logging. The attributes and names
         * arrays are parallel and must stay in the same order, because index i of one labels index
         * i of the other.
         */
        String configString(EGL10 egl, EGLDisplay display,EGLConfig config) 
        {
            int[] attributes = new int[] 
            {
            	0x3020, 	// EGL_BUFFER_SIZE
            	0x3021, 	// EGL_ALPHA_SIZE
            	0x3022, 	// EGL_BLUE_SIZE
            	0x3023,	 	// EGL_GREEN_SIZE
            	0x3024, 	// EGL_RED_SIZE
            	0x3025, 	// EGL_DEPTH_SIZE
            	0x3026, 	// EGL_STENCIL_SIZE
            	0x30E2, 	// EGL_DEPTH_ENCODING_NV
            	0x3040, 	// EGL_RENDERABLE_TYPE
            	0x3098, 	// EGL_CONTEXT_CLIENT_VERSION
            	0x3027, 	// EGL_CONFIG_CAVEAT
            	0x3028, 	// EGL_CONFIG_ID
            	0x3029, 	// EGL_LEVEL
            	0x302A, 	// EGL_MAX_PBUFFER_HEIGHT
            	0x302B, 	// EGL_MAX_PBUFFER_PIXELS
            	0x302C, 	// EGL_MAX_PBUFFER_WIDTH
            	0x302D, 	// EGL_NATIVE_RENDERABLE
            	0x302E, 	// EGL_NATIVE_VISUAL_ID
            	0x302F, 	// EGL_NATIVE_VISUAL_TYPE
            	0x3030, 	// EGL_PRESERVED_RESOURCES
            	0x3031, 	// EGL_SAMPLES
            	0x3032, 	// EGL_SAMPLE_BUFFERS
            	0x3033, 	// EGL_SURFACE_TYPE
            	0x3034, 	// EGL_TRANSPARENT_TYPE
            	0x3037, 	// EGL_TRANSPARENT_RED_VALUE
            	0x3036, 	// EGL_TRANSPARENT_GREEN_VALUE
            	0x3035, 	// EGL_TRANSPARENT_BLUE_VALUE
            	0x3039, 	// EGL_BIND_TO_TEXTURE_RGB
            	0x303a, 	// EGL_BIND_TO_TEXTURE_RGBA
            	0x303b, 	// EGL_MIN_SWAP_INTERVAL
            	0x303c, 	// EGL_MAX_SWAP_INTERVAL
            	0x303d, 	// EGL_LUMINANCE_SIZE
            	0x303e, 	// EGL_ALPHA_MASK_SIZE
            	0x303f, 	// EGL_COLOR_BUFFER_TYPE
            	0x3042, 	// EGL_CONFORMANT
            };
            
            String[] names = new String[]
            {
                "EGL_BUFFER_SIZE"
            	,"EGL_ALPHA_SIZE"
            	,"EGL_BLUE_SIZE"
            	,"EGL_GREEN_SIZE"
            	,"EGL_RED_SIZE"
            	,"EGL_DEPTH_SIZE"
            	,"EGL_STENCIL_SIZE"
            	,"EGL_DEPTH_ENCODING_NV"
            	,"EGL_RENDERABLE_TYPE"
            	,"EGL_CONTEXT_CLIENT_VERSION"
            	,"EGL_CONFIG_CAVEAT"
            	,"EGL_CONFIG_ID"
            	,"EGL_LEVEL"
            	,"EGL_MAX_PBUFFER_HEIGHT"
            	,"EGL_MAX_PBUFFER_PIXELS"
            	,"EGL_MAX_PBUFFER_WIDTH"
            	,"EGL_NATIVE_RENDERABLE"
            	,"EGL_NATIVE_VISUAL_ID"
            	,"EGL_NATIVE_VISUAL_TYPE"
            	,"EGL_PRESERVED_RESOURCES"
            	,"EGL_SAMPLES"
            	,"EGL_SAMPLE_BUFFERS"
            	,"EGL_SURFACE_TYPE"
            	,"EGL_TRANSPARENT_TYPE"
            	,"EGL_TRANSPARENT_RED_VALUE"
            	,"EGL_TRANSPARENT_GREEN_VALUE"
            	,"EGL_TRANSPARENT_BLUE_VALUE"
            	,"EGL_BIND_TO_TEXTURE_RGB"
            	,"EGL_BIND_TO_TEXTURE_RGBA"
            	,"EGL_MIN_SWAP_INTERVAL"
            	,"EGL_MAX_SWAP_INTERVAL"
            	,"EGL_LUMINANCE_SIZE"
            	,"EGL_ALPHA_MASK_SIZE"
            	,"EGL_COLOR_BUFFER_TYPE"
            	,"EGL_CONFORMANT"
            };

            String output = "";
            // Only the first attributes are queried
            int   numAttrs = 10;
            
            int[] value              = new int[1];
            for (int i = 0; i < numAttrs; i++) 
            {
            	int    attr = attributes[i];
            	String name = names[i];
            	boolean valid = egl.eglGetConfigAttrib(display, config, attr, value);
            	// An attribute counts as failed if the query returns false or any EGL error is
            	// pending afterwards; checkEglError also drains the error queue, so the next
            	// attribute starts clean.
            	if(false == valid || false == checkEglError("attr " + name, egl))
            	{
            		output += String.format("  %s: (failed)\n", name);
            	}
            	else
            	{
            		output += String.format("  %s: %d\n", name, value[0]);
            	}
            }
            return output;
        }


        /**
         * Returns the first config from eglChooseConfig's list that passes three checks: depth and
         * stencil at least the requested sizes, color channel sizes exactly equal to the requested
         * ones, and a context that the factory can create. Returns null when no config passes.
         */
        EGLConfig findConfig(EGL10 egl, EGLDisplay display, boolean nvNonLinear, int esversion) 
        {
            // Get matching modes
            EGLConfig[] configs = getConfigs(egl, display, nvNonLinear, esversion);
            if (configs.length == 0)
            {
            	// No matching modes available
            	return null;
            }

            log.info("");
            log.info("----------------------------------------");
            log.info("Checking config:");
            for(int configIdx = 0; configIdx < configs.length; configIdx++)
            {
            	// CHECK EACH CONFIG UNTIL WE FIND A WORKING ONE
                final EGLConfig config = configs[configIdx];
            	log.info("---- CONSIDERING CONFIG: " + configIdx);
            
            	// Check that the config meets our requirements
                int configDepth  = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int configStencil= findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                log.info(String.format("Looking for depth %d, stencil %d", mDepthSize, mStencilSize));
                log.info(String.format("Config has depth %d, stencil %d", configDepth, configStencil));
                // Depth and stencil may exceed the request, e.g. depth 24 satisfies a request for
                // 16, but the colour sizes below must match exactly.
                if (configDepth >= mDepthSize && configStencil >= mStencilSize)
	            {
	            	// Check that the color chanel sizes match what we're looking for
                    int r = findConfigAttrib(egl, display, config,EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config,EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config,EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)
                    {
                		// Config meets our requirements, try creating an EGLContext from it
                		log.print("CANDIDATE CONFIG:");
                		log.print(configString(egl, display, config));
                		// The trial context is destroyed right away; it only proves the factory,
                		// trying ES 3.1, 3.0 and then 2.0, can build a context on this config.
                		EGLContext context = mFactory.createContext(egl, display, config);
                		if(context == null)
                		{
                			log.print("Context creation FAILED");
                		}
                		else
                		{
                			mFactory.destroyContext(egl, display, context);
                			log.print("Context creation SUCCEEDED");
                			return config;
                		}
                    }
                    else
                    {
                    	log.info("Color attributes don't match");
                    }
	            }
	            else
	            {
	            	log.info("Depth / Stencil aren't good enough");
	            }
            }
        	
            log.info("No working config found");
            
        	// We've been through all the configurations for this GL version, nothing will meet our needs here
        	return null;
        }
        
        /**
         * Tries ES 3 first only on API 18 or later, then ES 2, and stops at the first version that
         * yields a config. If none does, it throws, so the surface cannot start without a config.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
        {
        	log.info("chooseConfig:");
        	EGLConfig config = null;

        	// Try the highest GLES versions first
    		int esVer = 2;
        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        	{
        		esVer = 3;
        	}

    		for(; esVer >= 2; esVer--)
    		{
    			// For a 24-bit request, the order per ES version is 24 linear, then 16 with the NV
    			// non-linear encoding, then 16 linear. For example, if only a 16-bit non-linear
    			// config exists, the search ends with mDepthSize left at 16.
    			if(24 == mDepthSize)
    			{
    				config = findConfig(egl, display, false,esVer);
    				if(config == null)
    				{
    					// Couldn't find anything with 24 bit depth, try with 16 bit
    					mDepthSize = 16;
    					config = findConfig(egl, display, true,esVer);
    					if(config == null)
    					{
    						config = findConfig(egl, display, false,esVer);
    						if(config == null)
    						{
    							// Restores the 24-bit request so that the next, lower ES version
    							// again starts from 24 bits rather than 16.
    							mDepthSize = 24;
    						}
    					}
    				}
    			}
    			else if(16 == mDepthSize)
    			{
					// Try 16 bit depth with non-linear option first, fall back to linear if not available.
					config = findConfig(egl, display, true,esVer);
					if(config == null)
					{
						config = findConfig(egl, display, false,esVer);
					}
    			}
    			else
    			{
        			// Not a standard depth config
    				config = findConfig(egl, display, false,esVer);
    			}

    			// If we found a working configuration, quit looking
    			if(null != config)
    			{
    				// After the break, esVer still holds the version that produced the config,
    				// which is what the log line below reports.
    				break;
    			}
    		}

        	if(config == null)
    		{
        		log.error("No available configs");
        		throw new IllegalArgumentException("No working GLES configs");
    		}
        	else
        	{
        		log.print("Context version: " + esVer);
        	}

        	return config;
        }
        
        void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            int   numConfigs = configs.length;
            log.info(String.format("%d configurations",numConfigs));
            for (int i = 0; i < numConfigs; i++) 
            {
            	log.print("-----------------------------------------");
                log.print(String.format("Configuration %d:\n",i));
                log.print(configString(egl, display, configs[i]));
            }
        }
	}

	/**
	 * Creates contexts for the view and for the chooser's trial checks, asking for the newest GLES
	 * version the API level allows and falling back step by step.
	 */
	static class GLES2ContextFactory implements GLSurfaceView.EGLContextFactory 
	{
	    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		/**
		 * EGL_CONTEXT_MAJOR_VERSION_KHR shares its value with EGL_CONTEXT_CLIENT_VERSION, so the
		 * 3.1 list requests major 3 under the same key that the older lists use.
		 */
		private static int EGL_CONTEXT_MAJOR_VERSION_KHR = 0x3098;
		private static int EGL_CONTEXT_MINOR_VERSION_KHR = 0x30FB;

	    /**
	     * Returns null instead of an error context, so createContext() can move on to the next
	     * version. Errors pending before the call are drained and logged first, so the check
	     * afterwards reflects only this eglCreateContext call.
	     */
	    EGLContext subCreateContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, int[] attrib_list, String versionName)
	    {
	        EGLContext context;
	        boolean status;

	        log.print("Creating OpenGL ES " + versionName + " context ...");
	        checkEglError("Status before eglCreateContext", egl);
	
	        context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	        status = checkEglError("Status after eglCreateContext", egl);
	        if (context == null || EGL10.EGL_NO_CONTEXT == context || status == false)
	        {
        		return null;
	        }
	        else
	        {
	            log.print("Created OpenGL ES " + versionName + " context ...");
	        }

	    	return context;
	    }

	    @Override
	    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	    {
	        // Attribute lists are key/value pairs ended by EGL_NONE; each list is tried on its
	        // own, never combined.
	        final int[] attrib_list_31    = 
        	{
        		EGL_CONTEXT_MAJOR_VERSION_KHR, 3, 
        		EGL_CONTEXT_MINOR_VERSION_KHR, 1, 
        		EGL10.EGL_NONE
        	};

	        final int[] attrib_list_30    = 
        	{
        		EGL_CONTEXT_CLIENT_VERSION, 3, 
        		EGL10.EGL_NONE
        	};

	        final int[] attrib_list_20    = 
        	{
        		EGL_CONTEXT_CLIENT_VERSION, 2, 
        		EGL10.EGL_NONE
        	};

	        EGLContext context;

	        log.print("android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
	        log.print("android.os.Build.MODEL: " + android.os.Build.MODEL);

	        // Try the newest GLES context this Android version may support, falling back to 2.0.
         	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
         	{
         		context = subCreateContext(egl, display, eglConfig, attrib_list_31, "3.1");
	        	if(context != null) return context;
         	}
         	
         	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
         	{
         		context = subCreateContext(egl, display, eglConfig, attrib_list_30, "3.0");
	        	if(context != null) return context;
         	}
         	
         	context = subCreateContext(egl, display, eglConfig, attrib_list_20, "2.0");
        	if(context != null) return context;

        	// A null result makes findConfig() reject the config and try the next candidate.
        	return null;
	    }

	    @Override
	    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
	    {
	        egl.eglDestroyContext(display, context);
	    }
	}

    public GameGLSurfaceView(therunactivity activity, int red, int green, int blue, int alpha, int depth, String nativeParams)
    {
    	// The GLSurfaceView is built on the application context, while the activity itself is kept
    	// in mActivity and handed to the renderer and the controller.
    	super(activity.getApplication());
        init(activity, red, green, blue, alpha, depth, nativeParams);
    }

    /**
     * The order matters here. The config chooser and context factory must be set before
     * setRenderer(), because GLSurfaceView rejects those setters once a renderer is set, and the
     * renderer must exist before setRenderer() is given it.
     */
    private void init(therunactivity activity, int red, int green, int blue, int alpha, int depth, String nativeParams)
	{
		log.info("GameGLSurfaceView starting\n");

    	mActivity = activity;
        mRenderer = new GameRenderer(activity, this, nativeParams);
        
        // Setup the PowerA controller.
        mPowerAController = Controller.getInstance(mActivity);
        mPowerAController.init();
        // new Handler() binds to the looper of the thread running this constructor, so listener
        // callbacks arrive on that thread and then queue their work to the GL thread.
        mPowerAController.setListener(new PowerAListener(), new Handler());

        mLastTouchReportTime = System.nanoTime();
        mNumTouchEvents = 0;
        mScreenTouched = false;
        
    	// Default to no touch supression (in milliseconds)
        setTouchSupression(0);
        
        // Any alpha bits request a translucent surface format, so transparent pixels the renderer
        // draws show what lies behind the view.
        if(alpha > 0)	// to support transparent background 
        {				
        	getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // setPreserveEGLContextOnPause() is missing on older API levels
        try
        {
        	setPreserveEGLContextOnPause(true);
        }
        catch(NoSuchMethodError e)
        {
        	log.warning("setPreserveEGLContextOnPause not available");
    	}

    	// Have the surface create its contexts and configs through our own factory and chooser
    	GLES2ContextFactory factory = new GLES2ContextFactory();
        setEGLContextFactory(factory);
        // Stencil is always requested as 0 here, so any stencil size passes findConfig(); the same
        // factory instance is given to both the view and the chooser.
        setEGLConfigChooser(new GLES2ConfigChooser(red, green, blue, alpha, depth, 0, factory));

        // Set the renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);
	}

    /**
     * Loops until eglGetError returns EGL_SUCCESS, logging every pending error, because several
     * can be queued. Returns false if at least one error was found.
     */
    private static boolean checkEglError(String prompt, EGL10 egl) 
    {
        boolean status = true;
        int error;
        
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
        	log.print(String.format("%s: EGL error: 0x%x", prompt, error));
            status = false;
        }
        
        return status;
    }

    /**
     * The argument is a rate in events per second, turned into a per-event delay by integer
     * division; e.g. 30 gives 1000 / 30 = 33 ms, and 0 disables the sleep.
     */
    public void setTouchSupression(int supressFPS)
	{
    	if(supressFPS == 0)
    	{
    		mTouchSupressMS = 0;
    	}
    	else
    	{
    		mTouchSupressMS = 1000 / supressFPS;
    	}
    	
    	log.print("GameGLSurfaceView:: setTouchSupression(): setting touch delay to " + mTouchSupressMS + "ms\n");
	}

    // Pass the touch detector threshold to the renderer on the GL thread
	public void setTouchDetectorThreshold(final float intervalMS)
	{
    	this.queueEvent(new Runnable() 
        { 
    		public void run() 
    		{
    			mRenderer.setTouchDetectorThreshold(intervalMS);
    		}
    	});
	}

	public void enableSlowdownMode()
	{
        this.queueEvent(new Runnable() 
        { 
    		public void run() 
    		{
    			mRenderer.enableSlowdownMode();
    		}
    	});
	}
	
    /**
     * Blocks the caller until the GL thread has run the queued shutdown and cleared mRenderer. The
     * controller is released first, so no new controller events are queued during shutdown.
     */
    public void onDestroy()
    {    	
    	log.info("GameGLSurfaceView::onDestroy()");

    	// Ensure the PowerA controller is shutdown
        if(null != mPowerAController)
        {
            mPowerAController.exit();
            mPowerAController = null;
        }

        // Inform the renderer that it is being shutdown.
        this.queueEvent(new Runnable()
    	{
    		public void run() 
    		{
    			mRenderer.onDestroy();
    			mRenderer = null;
    		}
    	});
        
        // Wait for the render thread to shutdown before returning.
        while(mRenderer != null)
        {
           	log.info("Waiting for render thread to shutdown");
        	// Sleep(0) yields between polls; the loop ends only when the GL thread writes null
        	// into the volatile field.
        	try{Thread.sleep(0);}catch(Exception e){}
        }
    }
    
    public void onPause()
    {
    	// The pause request is queued before super.onPause(), so it is posted while the GL thread
    	// is still running.
    	this.queueEvent(new Runnable()
    	{
    		public void run() 
    		{
    			log.info("GameGLSurfaceView.onPause(): (thread), calling mRenderer.pause()");
    			mRenderer.pause();
    		}
    	});

    	super.onPause();
    }

    public void onResume()
    {
    	// super.onResume() comes first so that the GL thread is running again when the resume
    	// Runnable is queued.
    	super.onResume();
        
    	this.queueEvent(new Runnable()
    	{
    		public void run() 
    		{
    			log.info("GameGLSurfaceView.onResume(): (thread), calling mRenderer.resume()");
    			mRenderer.resume();
    		}
    	});

    	if(null != mPowerAController)
    	{
    	    mPowerAController.onResume();
    	}
    }
    
    // Inform the renderer that the game has been paused.
    public void pauseGame()
    {
    	log.info("GameGLSurfaceView::pauseGame()");

    	if(null != mPowerAController)
    	{
    	    mPowerAController.onPause();
    	}

    	queueEvent(new Runnable() 
        {
    		public void run() 
    		{
    			log.info("GameGLSurfaceView.pauseGame: (thread), calling mRenderer.pauseGame()");
    			mRenderer.pauseGame();
    		}
    	});
    }

    // Propagate a back button press down into the engine
    public void backButton()
    {
    	log.info("GameGLSurfaceView.backButton()");

    	queueEvent(new Runnable() 
        {
    		public void run() 
    		{
    			log.info("GameGLSurfaceView.backButton: (thread), calling mRenderer.backButton()");
    			mRenderer.backButton();
    		}
    	});
    }

    /**
     * Returns false only when there is no renderer; otherwise every action, including unknown
     * ones, is consumed. Coordinates and pointer ids are copied into final locals on the UI
     * thread, so the queued Runnable uses the values read at dispatch.
     */
    public boolean onTouchEvent(final MotionEvent ev)
    {
		boolean ret;
        if (mRenderer == null)
        {
            log.warning("mRenderer was not set yet\n");
            ret = false;
        }
        else
        {
            ret = true;

        	final int touchEventIdx = s_touchEventIdx;
        	s_touchEventIdx++;

            final int action = ev.getAction();
            final int actionCode = action & MotionEvent.ACTION_MASK;

            switch(actionCode)
            {
                // DOWN and UP always report pointer index 0, the only pointer down at that moment;
                // later pointers arrive as POINTER_DOWN and POINTER_UP.
                case MotionEvent.ACTION_DOWN:
                {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    final int ptrId = ev.getPointerId(0);
                    mScreenTouched = true;
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            input.touchBegin(touchEventIdx, ptrId, x, y);
                        }
                    });
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    final int ptrId = ev.getPointerId(0);
                    mScreenTouched = false;
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            input.touchEnd(touchEventIdx, ptrId, x, y);
                        }
                    });
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // One MOVE event carries all active pointers, so a separate touchMove is
                    // queued for each, all with the same event index.
                    final int cnt = ev.getPointerCount();

                    for (int ptrIdx = 0; ptrIdx < cnt; ++ptrIdx)
                    {
                        final int ptrId = ev.getPointerId(ptrIdx);
                        final float x = ev.getX(ptrIdx);
                        final float y = ev.getY(ptrIdx);
                        queueEvent(new Runnable()
                        {
                            public void run()
                            {
                                input.touchMove(touchEventIdx, ptrId, x, y);
                            }
                        });
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The pointer index is held in the action's high byte; e.g. action 0x0105
                    // gives actionCode 5 (ACTION_POINTER_DOWN) and pointer index (0x0105 & 0xFF00)
                    // >> 8 = 1.
                    final int ptrIdx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    final int ptrId = ev.getPointerId(ptrIdx);
                    final float x = ev.getX(ptrIdx);
                    final float y = ev.getY(ptrIdx);
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            input.touchBegin(touchEventIdx, ptrId, x, y);
                        }
                    });
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    final int ptrIdx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    final int ptrId = ev.getPointerId(ptrIdx);
                    final float x = ev.getX(ptrIdx);
                    final float y = ev.getY(ptrIdx);
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            input.touchEnd(touchEventIdx, ptrId, x, y);
                        }
                    });
                    break;
                }
                default:
                {
                    log.info("unknown action " + action);
                    break;
                }
            }
            
            mNumTouchEvents++;
	    		
            long nowTime = System.nanoTime();
            long diffTime = nowTime - mLastTouchReportTime;
          	// More than 2 × 10^9 ns, that is two seconds, since the last reset starts a new
          	// counting window.
          	if(diffTime > 2.0 * 1000000000)
          	{
        		mNumTouchEvents = 0;
        		mLastTouchReportTime = nowTime;
        	}
        	
            // Throttle touch input by the configured suppression delay
            try
            {
                // Sleeps on the UI thread after every touch event, so a delay of 33 ms allows
                // about 30 touch events per second to be delivered.
                SystemClock.sleep(mTouchSupressMS);
            }
            catch(Exception e)
            {
            }

       }
       return ret;
    }

    /**
     * Tracks only the first finger: set by ACTION_DOWN and cleared by ACTION_UP, not changed by
     * secondary pointers.
     */
    public boolean isTouched()
    {
    	return mScreenTouched;    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event)
    {
    	boolean handled = false;

    	// Returning false here, as for the volume and media keys below, leaves the key to the
    	// default Android handling.
    	if(null == mRenderer)
    	{
    		log.warning("GameGLSurfaceView.onKeyDown(): mRenderer is null");
    	}
    	else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
	    || keyCode == KeyEvent.KEYCODE_VOLUME_UP
	    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_EJECT
	    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
	    || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
	    || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD
	    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
	    || keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
	    {
	    	// Skip these, let android handle them
	    }
	    else
	    {
	    	// mRenderer is read when the runnable runs on the GL thread, not at queue time.
	    	queueEvent(new Runnable() { public void run() { mRenderer.onKeyDown(keyCode);	}	});
	    	// Reporting the key as handled stops Android from acting on it as well.
	    	handled = true;
	    }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) 
    {
    	// Mirrors onKeyDown: the same volume and media keys are left to Android and all other keys
    	// go to the renderer.
    	boolean handled = false;
    	if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    	|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
	    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_EJECT
	    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
	    || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
	    || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
	    || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD
	    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
	    || keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
	    {
	    	// Skip these, let android handle them
	    }
	    else
	    {
	    	queueEvent(new Runnable() { public void run() { mRenderer.onKeyUp(keyCode);	}	});
	    	handled = true;
	    }

        return handled;
    }


    /**
     * Always claims the event. The MotionEvent object itself is passed to the GL thread, unlike
     * the touch path, which copies values out first.
     */
    public boolean onJoystickMotion(final MotionEvent event)
    {
    	queueEvent(new Runnable() { public void run() { mRenderer.onJoystickMotion(event);	}	});
        return true;
    }

	/** Controller Listener Events */
    class PowerAListener implements ControllerListener
    {
        /** Called on a controller Key event */
        @Override
        public void onKeyEvent(com.bda.controller.KeyEvent event)
        {
            // Translate the PowerA keycode to one of our game codes
            int powerACode = event.getKeyCode();
			// The action is read here, on the listener's thread, and carried into the Runnable as
			// a final local.
			final int powerAAction = event.getAction();
			int controllerCode = -1;
			switch(powerACode)
			{
				case KeyEvent.KEYCODE_BUTTON_A:
					controllerCode = 0;
					break;
				case KeyEvent.KEYCODE_BUTTON_B:
					controllerCode = 1;
					break;
				case KeyEvent.KEYCODE_BUTTON_X:
					controllerCode = 2;
					break;
				case KeyEvent.KEYCODE_BUTTON_Y:
					controllerCode = 3;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					controllerCode = 9;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					controllerCode = 10;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					controllerCode = 11;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					controllerCode = 12;
					break;
				case KeyEvent.KEYCODE_BUTTON_L1:
					controllerCode = 7;
					break;
				case KeyEvent.KEYCODE_BUTTON_L2:
					controllerCode = 13;
					break;
				case KeyEvent.KEYCODE_BUTTON_R1:
					controllerCode = 8;
					break;
				case KeyEvent.KEYCODE_BUTTON_R2:
					controllerCode = 14;
					break;
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					controllerCode = 5;
					break;
				case KeyEvent.KEYCODE_BUTTON_START:
					controllerCode = 4;
					break;
				default:
					// An unmapped key is still forwarded below, with controllerCode still set to
					// -1.
					log.warning("Unrecognised PowerA key code: " + powerACode);
					break;
			}

			// A final copy is required because controllerCode is reassigned in the switch and so
			// cannot be captured by the anonymous Runnable.
			final int _controllerCode = controllerCode;
			queueEvent(new Runnable() { public void run() {
				// 0 = key down, 1 = key up
				if(0 == powerAAction)
				{
					input.onControllerButtonDown(_controllerCode);
				}
				else if(1 == powerAAction)
				{
					input.onControllerButtonUp(_controllerCode);
				}
				else
				{
					log.warning("PowerAListener.onKeyEvent: (thread) unrecognised ACTION code: " + powerAAction);
				}
			}
			});
        }

        /** Called on a controller Motion event */
        @Override
        public void onMotionEvent(com.bda.controller.MotionEvent event)
        {
        	// Left stick from AXIS_X/AXIS_Y, right stick from AXIS_Z/AXIS_RZ and triggers from the
        	// two trigger axes; the three trailing constants passed below are fixed for every
        	// PowerA event.
        	final float lx = event.getAxisValue(MotionEvent.AXIS_X);
        	final float ly = event.getAxisValue(MotionEvent.AXIS_Y);
        	final float rx = event.getAxisValue(MotionEvent.AXIS_Z);
        	final float ry = event.getAxisValue(MotionEvent.AXIS_RZ);
        	final float tl = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        	final float tr = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

			queueEvent(new Runnable() { public void run() {
				input.onControllerAnalog(lx, ly, rx, ry, tl, tr, 0.0f, 0.0f, 1.0f);
			}
			});
        }

        /** Called on a controller State event */
        @Override
        public void onStateEvent(StateEvent event)
        {
        	int controllerState = event.getState();
        	// Only state 1 is handled; every other state event is ignored.
        	switch(controllerState)
			{
				case 1:		// connection state
				{
					int connection = 0;		// disconnected
                    switch(event.getAction())
                    {
						case 1:		// connected
				            // Connection value: 3 when controller state 4 reads 1, 2 otherwise,
				            // and 0 for every action other than 1, including disconnect.
				            int controllerType = mPowerAController.getState(4);
							if(1 == controllerType)
							{
								connection = 3;
							}
							else
							{
								connection = 2;
							}
							break;
					}

					final int _connection = connection;
					queueEvent(new Runnable()
					{
						public void run()
						{
							// The second argument is always null for PowerA controllers; only the
							// connection value varies.
							input.onControllerState(_connection, null);
						}
					});

                    break;
				}
			}
        }
    }
}
