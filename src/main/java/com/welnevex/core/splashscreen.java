/*
 * Shows a full-screen image from the app's assets through OpenGL ES 1.x until gamewindow reports
 * its options ready. The constructor decodes the asset into a bitmap, and setSize stores the
 * surface size. update, called once per frame with the GL context, uploads the bitmap as a texture
 * once both the bitmap and a nonzero size exist, clears to blue and draws a textured quad over the
 * viewport. Once it returns false it keeps returning false and draws nothing more.
 */
package com.welnevex.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class splashscreen {
    /**
     * Decoded image; stays null if the asset cannot be opened or decoded.
     */
    Bitmap m_bitmap;
    therunactivity m_activity;
    /**
     * GL texture name; 0 means not created yet, which update checks on every call.
     */
    int m_tex;
    /**
     * Cleared for good by update once the options are ready.
     */
    boolean m_displaying;
    /**
     * Direct buffers of four 2D points each, built together with the texture.
     */
    FloatBuffer m_texBuffer;
    FloatBuffer m_posBuffer;
    int m_width;
    int m_height;

    static void log (String s) {
        log.print("SplashScreen: " + s + "\n");
    }
    public splashscreen(therunactivity ta, String splashFileName) {
        log("initializing: " + splashFileName);
        m_activity = ta;
        m_bitmap = null;
        m_tex = 0;
        m_displaying = true;
        m_width = 0;
        m_height = 0;

        log("loading ...");
        // The stream is closed whether or not decoding succeeds; only IOException is caught, and a
        // failed decode also leaves m_bitmap null.
        try (InputStream splash = m_activity.getResources().getAssets().open(splashFileName)) {
            m_bitmap = BitmapFactory.decodeStream(splash);
        } catch (IOException e) {
            log.warning("Failed to load splash file: " + splashFileName);
        }
        log("loading done.");
    }

    /**
     * The size feeds the viewport and scissor in update and must be nonzero before the texture is
     * created.
     */
    public void setSize(GL10 gl, int width, int height) {
        m_width = width;
        m_height = height;
        log("setSize(): " + m_width + "x" + m_height);
    }

    /**
     * Reads one error flag and only logs it, with s naming the step just done.
     */
    public void checkError(GL10 gl, String s) {
        if (gl.glGetError() != GL10.GL_NO_ERROR) {
            log("ERROR !!!!!!!!!!!!!!!!!! " + s);
        }
    }

    //returns true if needs drawing
    public boolean update(GL10 gl) {
        log("update(): entered");
        if (!m_displaying) return false;

        log("update(): checking");
        if (m_tex == 0) {
            log("update(): creating texture");
            // Retried on every call until both are available; until then each frame is only
            // cleared to blue.
            if (m_bitmap == null || m_width == 0 || m_height == 0) {
                log("update(): m_bitmap is null or screen dimensions are 0");
            } else {
                final int[] textures = new int[1];

                gl.glEnable(GL10.GL_TEXTURE_2D);
                checkError(gl, "enable tex2d");
                gl.glGenTextures(1, textures, 0);
                m_tex = textures[0];
                log("update(): filling texture data");
                checkError(gl, "active tex 0");
                gl.glBindTexture(GL10.GL_TEXTURE_2D, m_tex);
                checkError(gl, "bind tex0");
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                checkError(gl, "params");
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_bitmap, 0);
                checkError(gl, "load bitmap");

                // 4 vertices × 2 floats × 4 bytes = 32 bytes; GL reads direct buffers in native
                // byte order.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
                byteBuffer.order(ByteOrder.nativeOrder());
                m_posBuffer = byteBuffer.asFloatBuffer();
                // Corners at ±1 in the order bottom-left, top-left, top-right, bottom-right; with
                // identity matrices they span the whole viewport.
                m_posBuffer.put(new float[] {
                    -1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f,
                    1.0f, -1.0f
                });
                m_posBuffer.position(0);

                byteBuffer = ByteBuffer.allocateDirect(32);
                byteBuffer.order(ByteOrder.nativeOrder());
                m_texBuffer = byteBuffer.asFloatBuffer();
                // The bitmap's top row is texture row 0, so the top of the screen takes t = 0.
                m_texBuffer.put(new float[] {
                    0.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f
                });
                m_texBuffer.position(0);
            }
        }

        // Set on every call before drawing, so the result does not depend on state left by earlier
        // frames.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_FOG);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glColorMask(true, true, true, true);

        checkError(gl, "state0");

        // Blue shows around the image and on frames where the texture does not exist yet.
        gl.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        if (m_tex != 0) {
            log("update(): m_tex has been created");

            gl.glViewport(0, 0, m_width, m_height);
            gl.glScissor(0, 0, m_width, m_height);

            gl.glDisable(GL10.GL_BLEND);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, m_tex);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_STENCIL_TEST);

            checkError(gl, "state2");

            gl.glLoadIdentity();
            // White colour means the default modulation leaves the texture's colours unchanged.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_posBuffer);
            checkError(gl, "vptr");

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texBuffer);

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            // The four corners go round the screen, so drawn as a fan they make the single quad.
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

            checkError(gl, "draw");
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glFlush();
            log("update(): flushed");
        } else {
            log("update(): m_tex is 0");
        }

        // The last frame is still drawn; from this point on, update returns false at its first
        // check and issues no GL calls.
        if (gamewindow.optionsReady()) {
            log("update(): finishing ...");
            m_displaying = false;
            return false;
        }
        log("update(): returning true");
        return true;
    }
}
