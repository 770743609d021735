/*
 * Shows up to 32 video channels with OpenGL ES 2.0, either as a grid of 16:9 thumbnails or as one
 * enlarged channel, acting as its own renderer on the GL thread. onSurfaceCreated builds three
 * shader programs and the textures, onSurfaceChanged sets a pixel-space projection and lays out
 * the grid, and onDrawFrame draws each channel from YUV textures filled by
 * Dra2JniLib.updateTexture. A channel without a stable frame size is drawn with a logo texture
 * instead. Touch input picks a channel, switches to the enlarged mode, pans the enclosing scroll
 * views and pinch-zooms the layout. Fields such as fullSizedChannel, the screen size and the
 * per-channel sizes are written from UI-thread calls and read by the GL thread while drawing.
 */
package com.lanvolio.drasample;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderView extends GLSurfaceView implements Renderer {

    /**
     * Multiplies each position by the combined projection and view matrix and passes the texture
     * coordinate on unchanged; the YUV program and the logo program both link this same vertex
     * stage.
     */
    private static final String VERTEX_SHADER_FOR_IMAGE = "uniform mat4 uMVPMatrix;" + // Model/View/Projection matrix
            "attribute vec4 vPosition;" +   // vertex position input
            "attribute vec2 a_texCoord;" + // texture coord input
            "varying vec2 v_texCoord;" +    // texture coord output
            "void main() {" +
            "    gl_Position = uMVPMatrix * vPosition;" +
            "    v_texCoord = a_texCoord;" +
            "}";

    private static final String FRAGMENT_SHADER_FOR_IMAGE = "precision mediump float;" +
            "varying vec2 v_texCoord;" +    // texture coord
            "uniform sampler2D s_texture;" +  // texture input
            "void main() {" +
            "    gl_FragColor = texture2D(s_texture, v_texCoord);" +
            "}";

    /**
     * Reads luma and both chroma planes from three separate single-channel textures, taking each
     * from the red component. Chroma is shifted by 0.5 so it is centred on zero before the
     * weighted sums build RGB; for mid-gray input (y, u and v all 0.5) both offsets are 0, so r, g
     * and b all come out as 0.5.
     */
    private static final String FRAGMENT_SHADER_FOR_YUV = "precision mediump float;" +
            "varying vec2 v_texCoord;" +    // texture coord
            "uniform sampler2D y_texture;" +  // texture input
            "uniform sampler2D u_texture;" +  // texture input
            "uniform sampler2D v_texture;" +  // texture input
            "void main() {" +
            "    float y = texture2D(y_texture, v_texCoord).r;" +
            "    float u = texture2D(u_texture, v_texCoord).r - 0.5;" +
            "    float v = texture2D(v_texture, v_texCoord).r - 0.5;" +
            "    float r = y + 1.403 * v;" +
            "    float g = y - 0.344 * u - 0.714 * v;" +
            "    float b = y + 1.77  * u;" +
            "    if (r < 0.0) r = 0.0;" +
            "    if (b < 0.0) b = 0.0;" +
            "    gl_FragColor = vec4(r, g, b, 1);" +
            "}";

    /**
     * Draws flat-coloured geometry with no texture coordinates; only the selection border uses it,
     * through drawLine.
     */
    private static final String VERTEX_SHADER_FOR_SHAPE = "uniform mat4 uMVPMatrix;" + // Model/View/Projection matrix
            "attribute vec4 vPosition;" +   // vertex position input
            "void main() {" +
            "    gl_Position = uMVPMatrix * vPosition;" +
            "}";

    private static final String FRAGMENT_SHADER_FOR_SHAPE = "precision mediump float;" +
            "uniform vec4 vColor;" +    // line color
            "void main() {" +
            "    gl_FragColor = vColor;" +
            "}";

    /**
     * Fixes the length of channelImages; setChannelCount rejects any count above it.
     */
    private static final int MAX_DVR_COUNT = 32;
    private static final String TAG = "3R_RenderView";

    public interface onSelectChannelListener {
        void onSelectChannel(int index);

        void onSaveFrameInfo(Bitmap frameBitmap);
    }

    /**
     * Called without a null check from selectChannel and onDrawFrame, so a listener must be
     * registered before the first touch or the first saveFrame request.
     */
    private onSelectChannelListener mSelectChannelListener;

    private static final int THUMB_ROW_COUNT_HORI = 3;
    private static final int THUMB_ROW_COUNT_VERT = 2;

    /**
     * thumbHeight = thumbWidth * 9/16, so a 360 px wide thumbnail is (int) 202.5 = 202 px tall.
     */
    private static final float THUMB_RATIO = 9f / 16f;

    /**
     * Read as thousandths of screenWidth in drawBorder; at 0 the border is 0 px thick for any
     * width.
     */
    private static final int BORDER_THICKNESS = 0;

    private static final float[] BORDER_COLOR = {0.2f, 1.0f, 0.2f, 1.0f};

    /**
     * Orthographic projection (x from 0 to width, y from 0 at the top down to height), the look-at
     * view, and their product, which every program receives as uMVPMatrix.
     */
    public final float[] matProjection = new float[16];
    public final float[] matView = new float[16];
    public final float[] matProjNView = new float[16];

    /**
     * Four texture names created in onSurfaceCreated; the array goes to the native update call,
     * and index 3 holds the no-signal logo bound on texture unit 3.
     */
    private int[] glTextures = new int[4];
    /**
     * Program that is active right now, or -1 when none is; setShader compares against it to skip
     * redundant program switches.
     */
    private int currentShader = -1;

    private int logoShaderProgram = -1;
    private int imageShaderProgram = -1;
    private int shapeShaderProgram = -1;

    /**
     * Replaced by the device's GL_MAX_TEXTURE_SIZE in onSurfaceCreated and passed on to the native
     * texture update.
     */
    private int textureSizeLimit = 4096;

    /**
     * Attribute and uniform locations, looked up again each time setShader activates a different
     * program.
     */
    private int vertHandler = -1;
    private int uvHandler = -1;

    private int samplerHandlerY = -1;
    private int samplerHandlerU = -1;
    private int samplerHandlerV = -1;
    private int samplerHandlerLogo = -1;

    private int colorHandler = -1; // line color

    /**
     * Number of consecutive calls with an unchanged frame size that setChannelYUV needs before a
     * channel counts as valid.
     */
    private static final int MAX_SKIP_FRAME_COUNT = 5;  // Frame rendering exception value
    /**
     * Filled once by initialize() with one entry per index, whose channel field equals that index.
     */
    private ImageData[] channelImages = new ImageData[MAX_DVR_COUNT];
    /**
     * When non-null, onDrawFrame draws only this channel (high-resolution mode); when null, it
     * draws the grid of thumbnails.
     */
    private ImageData fullSizedChannel = null;
    private int selectedChannel = 0;
    private int channelCount = 0;
    /**
     * Four xyz vertices for one rectangle drawn by drawLine, with the direct buffer that carries
     * them to GL created on first use.
     */
    private float[] outlineArray = new float[12];
    private FloatBuffer outlineBuffer = null;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private int thumbColumns = 0;
    /**
     * Raw screen coordinates of the previous touch event, used to turn finger movement into scroll
     * deltas.
     */
    private int Xpos = 0;
    private int Ypos = 0;

    private boolean isSupportNPOT = false;
    private boolean isDestroyed = false;
    private boolean isGLReady = false;


    private GestureDetector gestureDetector = null;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Set from any thread by saveFrame(); the GL thread checks it after drawing so glReadPixels
     * runs with the context current.
     */
    private boolean saveFrame = false;
    /**
     * Non-zero overrides the column count chosen in onSurfaceChanged.
     */
    private int customColumn = 0;
    private boolean touchZoom = false;
    /**
     * Scroll views that onTouchEvent scrolls while dragging; both must be assigned before a move
     * event arrives.
     */
    public ScrollView vScroll;
    public HorizontalScrollView hScroll;
    /**
     * Fallback frame size that setChannelYUV writes into a channel whose width or height is still
     * 0.
     */
    public int parent_width,parent_height;
    /**
     * Layout size recorded by setFullSizedScrollView; double-tap restores it and selectChannel
     * reuses it when it is non-zero.
     */
    private int originWidth = 0;
    private int originHeight = 0;

    public ImageData getFullSizedChannel() {
        return fullSizedChannel;
    }

    public void setFullSizedChannel(ImageData fullSizedChannel) {
        this.fullSizedChannel = fullSizedChannel;
    }

    /**
     * Requires fullSizedChannel to be non-null. Sets both the view's layout size and the channel's
     * display size to the given size, so the no-argument getTransformedVertex later centres an
     * image of exactly that size.
     */
    public void setFullSizedChannel(int screenWidth, int screenHeight) {
        setFullSizedScrollView(screenWidth, screenHeight);
        fullSizedChannel.width = screenWidth;
        fullSizedChannel.height = screenHeight;
        invalidate();
    }

    /**
     * Changes only the layout params and asks for a new layout; it also stores the size as
     * originWidth/originHeight for the zoom and double-tap code.
     */
    public void setFullSizedScrollView(int screenWidth, int screenHeight) {
        ViewGroup.LayoutParams para = getLayoutParams();
        para.width = screenWidth;
        para.height = screenHeight;
        originWidth = screenWidth;
        originHeight = screenHeight;
        requestLayout();
    }


    public void setOnTouchZoom(boolean bool) {
        touchZoom = bool;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWH(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * A negative height selects 4:3 from the width, for example width 1280 gives height 1280 * 3 /
     * 4 = 960.
     */
    public void setParam(int width, int height) {
        screenWidth = width;
        if (height > -1) {
            screenHeight = height;
        } else {
            screenHeight = screenWidth * 3 / 4;
        }
    }

    /**
     * Never shrinks below the current screen size, so asking for 800x600 on a 1080x1920 screen
     * gives 1080x1920; setFixedSize also fixes the surface buffer to that size.
     */
    public void setSize(int width, int height) {
        if (width < screenWidth) {
            width = screenWidth;
        }
        if (height < screenHeight) {
            height = screenHeight;
        }
        getHolder().setFixedSize(width, height);
        ViewGroup.LayoutParams para = getLayoutParams();
        para.width = width;
        para.height = height;
        setLayoutParams(para);
        MLog.w( "==> 화면 크기22 : "+width, height);
        invalidate();
    }

    public RenderView(Context context) {
        this(context, null);
    }

    /**
     * The scale detector is created before initialize() because initialize() starts the renderer,
     * and touch events may arrive at any time after that.
     */
    public RenderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initialize();
    }

    /**
     * Runs on the GL thread whenever an EGL context is created, so every program and texture is
     * rebuilt here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] maxTextureSize = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        textureSizeLimit = maxTextureSize[0];

        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null) {
            isSupportNPOT = extensions.contains("GL_OES_texture_npot");
        }

        if (textureSizeLimit < 1) {
            Log.e(TAG, "Unable to use GLES 2.0");
        } else {
            Log.v(TAG, "Use GLES 2.0: NPOT texture" + (isSupportNPOT ? " " : " not ") + "support (" + textureSizeLimit + " px)");
        }

        // Program names from an earlier context no longer apply, so forgetting the active one
        // forces setShader to bind and configure again.
        currentShader = -1;
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);

        // Each program is linked from a freshly compiled vertex and fragment pair; the shader
        // objects are deleted right after linking because the linked program keeps what it needs.
        int imageVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_FOR_IMAGE);
        int imageFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_FOR_YUV);
        imageShaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(imageShaderProgram, imageVertexShader);
        GLES20.glAttachShader(imageShaderProgram, imageFragmentShader);
        GLES20.glLinkProgram(imageShaderProgram);
        GLES20.glDeleteShader(imageVertexShader);
        GLES20.glDeleteShader(imageFragmentShader);

        int logoVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_FOR_IMAGE);
        int logoFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_FOR_IMAGE);
        logoShaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(logoShaderProgram, logoVertexShader);
        GLES20.glAttachShader(logoShaderProgram, logoFragmentShader);
        GLES20.glLinkProgram(logoShaderProgram);
        GLES20.glDeleteShader(logoVertexShader);
        GLES20.glDeleteShader(logoFragmentShader);

        int shapeVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_FOR_SHAPE);
        int shapeFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_FOR_SHAPE);
        shapeShaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shapeShaderProgram, shapeVertexShader);
        GLES20.glAttachShader(shapeShaderProgram, shapeFragmentShader);
        GLES20.glLinkProgram(shapeShaderProgram);
        GLES20.glDeleteShader(shapeVertexShader);
        GLES20.glDeleteShader(shapeFragmentShader);

        // Units 0 to 2 carry the Y, U and V planes for drawImage, and unit 3 keeps the logo, so
        // drawing a logo never disturbs the bound YUV textures.
        GLES20.glGenTextures(4, glTextures, 0);

        Resources resource = this.getResources();
        Bitmap noSignal = BitmapFactory.decodeResource(resource, R.drawable.no_signal);

        // The logo is uploaded once per context and stays bound on unit 3; drawLogo only points
        // its sampler at unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextures[3]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, noSignal, 0);
    }


    /**
     * Sizes below 1 px are ignored, which leaves the previous matrices and layout untouched.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if ((width < 1) || (height < 1)) {
            return;
        }

        GLES20.glViewport(0, 0, width, height);

        boolean landscape = false;

        if (fullSizedChannel == null) {
            GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        } else {
            GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        }

        MLog.w( "==> 화면 크기 : "+originWidth, originHeight);

        // Clears all three matrices so no values from the previous size are left in them before
        // the new ones are written.
        for (int i = 0; i < 16; ++i) {
            matProjection[i] = 0.f;
            matProjNView[i] = 0.f;
            matView[i] = 0.f;
        }

        // Maps pixel coordinates straight to the viewport with y pointing down: vertex (0,0) is
        // the top-left corner and (width,height) the bottom-right.
        Matrix.orthoM(matProjection, 0, 0, width, height, 0, 0, 50.f);
        // The eye sits at z = 1 looking toward the origin, so vertices at z = 0 lie 1 unit away,
        // inside the 0 to 50 depth range of the projection.
        Matrix.setLookAtM(matView, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(matProjNView, 0, matProjection, 0, matView, 0);

        // setShader returns early for the program already active, so the new matrix has to be
        // uploaded to it here or the active program would keep the old projection.
        if (currentShader != -1) {
            int matrixViewHandler = GLES20.glGetUniformLocation(currentShader, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(matrixViewHandler, 1, false, matProjNView, 0);
        }

        screenWidth = width;
        screenHeight = height;

        landscape = (width > height);

        // Known channel counts map to fixed grids: 1 channel uses 1 column, 4 uses 2, 8 uses 3 and
        // 16 uses 4; any other count uses 3 columns in landscape and 2 in portrait.
        if (customColumn == 0) {
            if (channelCount == 1) {
                setRelocateChannel(1);
            } else if (channelCount == 4) {
                setRelocateChannel(2);
            } else if (channelCount == 8) {
                setRelocateChannel(3);
            } else if (channelCount == 16) {
                setRelocateChannel(4);
            } else {
                int tmp;
                if (landscape) {
                    tmp = THUMB_ROW_COUNT_HORI;
                } else {
                    tmp = THUMB_ROW_COUNT_VERT;
                }
                relocateChannel(tmp);
            }

        } else {
            setRelocateChannel(customColumn);
        }
    }

    public void setCustomColumn(int column) {
        customColumn = column;
    }

    /**
     * The overridden onPause only hides the view, so the GL thread is paused here through the
     * superclass method.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDestroyed = true;
        gestureDetector = null;
        super.onPause();
    }

    /**
     * The context version and config chooser have to be set before setRenderer; on-demand mode
     * keeps the view idle until a channel count or a touch switches to continuous drawing.
     */
    private void initialize() {
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(false);
        this.setFocusable(false);

        for (int i = 0; i < channelImages.length; ++i) {
            channelImages[i] = new ImageData();
            channelImages[i].channel = i;
        }

        this.setRenderer(this);
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setRelocateChannel(int hori) {
        relocateChannel(hori);
    }

    /**
     * hori must be at least 1, since a zero would make the integer division throw. All 32 entries
     * are placed, even those beyond channelCount; with 3 columns and 360x202 thumbnails, index 4
     * lands in row 1, column 1 at (360, 202).
     */
    private void relocateChannel(int hori) {
        thumbColumns = hori;
        thumbWidth = screenWidth / thumbColumns;
        thumbHeight = (int) (thumbWidth * THUMB_RATIO);

        for (int i = 0; i < channelImages.length; ++i) {
            int row = i / thumbColumns;
            int column = i - (row * thumbColumns);
            ImageData d = channelImages[i];
            if (d != null) {
                d.x = column * thumbWidth;
                d.y = row * thumbHeight;
            }
        }
    }

    /**
     * The attribute arrays of the previous program are disabled first, then the locations, the
     * matrix and the sampler or colour uniforms are fetched for the new one.
     */
    private void setShader(int shader) {
        if (currentShader == shader) {
            return;
        }

        if (currentShader != -1) {
            GLES20.glDisableVertexAttribArray(vertHandler);
            GLES20.glDisableVertexAttribArray(uvHandler);
        }

        GLES20.glUseProgram(shader);
        currentShader = shader;

        vertHandler = GLES20.glGetAttribLocation(shader, "vPosition");
        GLES20.glEnableVertexAttribArray(vertHandler);

        // The shape program has no texture coordinates, so uvHandler keeps the value it had for
        // the last textured program.
        if (shader != shapeShaderProgram) {
            uvHandler = GLES20.glGetAttribLocation(shader, "a_texCoord");
            GLES20.glEnableVertexAttribArray(uvHandler);
        }

        int matrixViewHandler = GLES20.glGetUniformLocation(shader, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(matrixViewHandler, 1, false, matProjNView, 0);

        if (shader == imageShaderProgram) {
            samplerHandlerY = GLES20.glGetUniformLocation(shader, "y_texture");
            samplerHandlerU = GLES20.glGetUniformLocation(shader, "u_texture");
            samplerHandlerV = GLES20.glGetUniformLocation(shader, "v_texture");
        } else if (shader == logoShaderProgram) {
            samplerHandlerLogo = GLES20.glGetUniformLocation(shader, "s_texture");
        } else if (shader == shapeShaderProgram) {
            colorHandler = GLES20.glGetUniformLocation(shader, "vColor");
        }
    }

    /**
     * Returns the shader handle straight after compiling; the compile result is not queried here.
     */
    private int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

    /**
     * The shown draw code only reads the matrices, textures and programs built in the two surface
     * callbacks, so it depends on those having run first.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Takes a local copy because UI-thread methods such as setLowResMode can clear the field
        // while this frame is being drawn.
        ImageData fullSizedChannel = this.fullSizedChannel;
        if (fullSizedChannel != null) {
            if (fullSizedChannel.isValid()) {
                drawImage(fullSizedChannel);
            } else {
                drawLogo(fullSizedChannel, true);
            }
        } else {
            // Only the first channelCount entries are drawn, each as video when isValid() holds
            // and as the logo otherwise, followed by the border around the selected thumbnail.
            for (int c = 0; c < channelCount; ++c) {
                ImageData img = channelImages[c];
                if (img != null) {
                    if (img.isValid()) {
                        drawImage(img, false);
                    } else {
                        drawLogo(img, false);
                    }
                }
            }

            drawBorder();
        }
        // screenshot
        if (saveFrame) {
            // The bitmap is read back after the channels are drawn and handed to the listener on
            // the GL thread.
            mSelectChannelListener.onSaveFrameInfo(takeScreenshot(gl));
            saveFrame = false;
        }
    }

    public void saveFrame() {
        saveFrame = true;
    }

    /**
     * Takes left, top, right and bottom and fills them as a rectangle, not a one-pixel line. The
     * strip order (l,t), (r,t), (l,b), (r,b) gives two triangles that cover it.
     */
    private void drawLine(float... rect) {
        if ((rect == null) || (rect.length < 1)) {
            return;
        }

        outlineArray[0] = outlineArray[6] = rect[0];
        outlineArray[1] = outlineArray[4] = rect[1];
        outlineArray[2] = outlineArray[5] = 0;

        outlineArray[3] = outlineArray[9] = rect[2];
        outlineArray[7] = outlineArray[10] = rect[3];
        outlineArray[8] = outlineArray[11] = 0;

        // 12 floats * 32 bits / 8 = 48 bytes. A direct buffer in native byte order is what
        // glVertexAttribPointer reads from.
        if (outlineBuffer == null) {
            ByteBuffer byteBuf = ByteBuffer.allocateDirect(outlineArray.length * Float.SIZE / 8);
            byteBuf.order(ByteOrder.nativeOrder());

            outlineBuffer = byteBuf.asFloatBuffer();
        }

        outlineBuffer.position(0);
        outlineBuffer.put(outlineArray);
        outlineBuffer.position(0);

        setShader(shapeShaderProgram);

        GLES20.glVertexAttribPointer(vertHandler, 3, GLES20.GL_FLOAT, false, 0, outlineBuffer);
        GLES20.glUniform4fv(colorHandler, 1, BORDER_COLOR, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, outlineArray.length / 3);
    }

    /**
     * In grid mode a thumbnail lying wholly off the screen is skipped before any texture upload,
     * so the native update is not called for it.
     */
    private void drawImage(ImageData img, boolean full) {
        if (!full) {
            // Thumbnails wholly outside the screen are skipped. The full-size path (full == true)
            // is never culled.
            if ((img.x + thumbWidth) < 0.f) {
                return;
            } else if (img.x > screenWidth) {
                return;
            }

            if ((img.y + thumbHeight) < 0.f) {
                return;
            } else if (img.y > screenHeight) {
                return;
            }
        }

        // The native call returns the used part of the texture as {u, v}, which becomes the right
        // and bottom texture coordinates.
        img.updateVertex(full);

        img.updateUv(Dra2JniLib.updateTexture(img.channel, (isSupportNPOT) ? 1 : 0, textureSizeLimit, glTextures));

        setShader(imageShaderProgram);

        GLES20.glVertexAttribPointer(vertHandler, 3, GLES20.GL_FLOAT, false, 0, img.vertex);
        GLES20.glVertexAttribPointer(uvHandler, 2, GLES20.GL_FLOAT, false, 0, img.uv);

        // Samplers are tied to units 0, 1 and 2 to match the Y, U and V textures.
        GLES20.glUniform1i(samplerHandlerY, 0);
        GLES20.glUniform1i(samplerHandlerU, 1);
        GLES20.glUniform1i(samplerHandlerV, 2);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, img.vertex.limit() / 3);
    }

    /**
     * Draws the enlarged channel at its stored width and height, centred on the screen. It relies
     * on the vertex buffer that the ImageData constructor allocated.
     */
    private void drawImage(ImageData img) {
        img.updateVertex();

        //이미지 그리는곳
        img.updateUv(Dra2JniLib.updateTexture(img.channel, (isSupportNPOT) ? 1 : 0, textureSizeLimit, glTextures));

        setShader(imageShaderProgram);

        GLES20.glVertexAttribPointer(vertHandler, 3, GLES20.GL_FLOAT, false, 0, img.vertex);
        GLES20.glVertexAttribPointer(uvHandler, 2, GLES20.GL_FLOAT, false, 0, img.uv);

        GLES20.glUniform1i(samplerHandlerY, 0);
        GLES20.glUniform1i(samplerHandlerU, 1);
        GLES20.glUniform1i(samplerHandlerV, 2);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, img.vertex.limit() / 3);
    }

    private void drawLogo(ImageData img, boolean full) {
        if (!full) {
            if ((img.x + thumbWidth) < 0.f) {
                return;
            } else if (img.x > screenWidth) {
                return;
            }

            if ((img.y + thumbHeight) < 0.f) {
                return;
            } else if (img.y > screenHeight) {
                return;
            }
        }
// 이미지 로고 사이즈 설정하는곳
        img.updateLogoVert(full);
        img.updateUv();

        // The logo always samples the whole texture and shares the quad layout with the video
        // path.
        setShader(logoShaderProgram);


        GLES20.glVertexAttribPointer(vertHandler, 3, GLES20.GL_FLOAT, false, 0, img.vertex);
        GLES20.glVertexAttribPointer(uvHandler, 2, GLES20.GL_FLOAT, false, 0, img.uv);

        // Unit 3 holds the no-signal bitmap uploaded in onSurfaceCreated.
        GLES20.glUniform1i(samplerHandlerLogo, 3);


        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, img.vertex.limit() / 3);
    }

    /**
     * Draws four edge strips around the selected thumbnail; nothing is drawn when the selection is
     * negative or not below channelCount.
     */
    private void drawBorder() {
        if (selectedChannel < 0) {
            return;
        }

        ImageData target = null;
        if (selectedChannel < channelCount) {
            target = channelImages[selectedChannel];
        }

        if (target == null) {
            return;
        }

        float l = target.x;
        float t = target.y;
        float r = (l + thumbWidth);
        float b = (t + thumbHeight);

        // Scales the thickness with the screen width, for example a value of 5 on a 1000 px wide
        // screen would give 5 px.
        int borderThickness = screenWidth * BORDER_THICKNESS / 1000;

        drawLine(l, t, r, t + borderThickness);
        drawLine(r - borderThickness, t, r, b);
        drawLine(l, b - borderThickness, r, b);
        drawLine(l, t, l + borderThickness, b);
    }
    /**
     * Scrolls the horizontal view by x only and the vertical view by y only, so each one handles a
     * single axis.
     */
    private void scroll(int x, int y) {
        hScroll.scrollBy(x, 0);
        vScroll.scrollBy(0, y);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        MLog.w( "==> onTouchEvent RenderView !!!!!!!!!!!!!!!!!");
            // Any touch switches to continuous rendering, and a touch on a thumbnail in grid mode
            // opens that channel at full size.
            setRenderMode(RENDERMODE_CONTINUOUSLY);
            selectChannel(event);
            if (touchZoom) {
                mScaleDetector.onTouchEvent(event);
                doubleClickActionEvent(event);
            }
            // Dragging scrolls by the change since the previous event: a raw x going from 500 to
            // 480 scrolls by +20, so the content follows the finger.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Xpos = (int) event.getRawX();
                    Ypos = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:

                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    scroll(Xpos - x, Ypos - y);
                    Xpos = x;
                    Ypos = y;
                    break;

                default:
                    Xpos = (int) event.getRawX();
                    Ypos = (int) event.getRawY();
            }
            // The reference point is overwritten after every event, so the next move always
            // measures from the latest position.
            Xpos = (int) event.getRawX();
            Ypos = (int) event.getRawY();

            return true;
    }

    /**
     * Limit in milliseconds for the two press times added together (down to up for each tap); the
     * gap between the taps is not counted.
     */
    private int MAX_DURATION = 300;
    private long startTime = 0;
    private long duration = 0;
    private int clickCount = 0;

    /**
     * Counts downs, and on the second up restores the original layout size if the summed press
     * time is 300 ms or less and a channel is enlarged. The counters are reset after every second
     * tap whether or not it qualified.
     */
    private void doubleClickActionEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();
                clickCount++;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                long time = System.currentTimeMillis() - startTime;
                duration = duration + time;
                if (clickCount == 2) {
                    if (duration <= MAX_DURATION && fullSizedChannel != null) {
                        setFullSizedChannel(originWidth,originHeight);
                    }
                    clickCount = 0;
                    duration = 0;
                    break;
                }
        }
    }

    public void setTouchZoom(MotionEvent event) {
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        selectChannel(event);
    }

    /**
     * Every callback declines its gesture, by returning false or doing nothing.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            return false;
        }
    }

    /**
     * fx reduces to x / thumbWidth. Example: with 360x202 thumbnails and 3 columns, a touch at
     * (400, 250) gives fx 1.11 and fy 1.24, so the channel is 1 + 1 * 3 = 4, or -1 when 4 is not
     * below channelCount.
     */
    private int getSelectChannel(float x, float y) {
        int columns = columnCount();
        int rows = rowCount();

        float fx = (x / (thumbWidth * columns)) * columns;
        float fy = (y / (thumbHeight * rows)) * rows;

        if ((fx < 0.f) || (fx > columns)) {
            return -1;
        }

        if ((fy < 0.f) || (fy > rows)) {
            return -1;
        }

        int channel = ((int) fx) + (((int) fy) * columns);

        return (channel < channelCount) ? channel : -1;
    }

    /**
     * Hides the view and drops to on-demand rendering; the GL thread itself is paused only in
     * onDetachedFromWindow.
     */
    @Override
    @MainThread
    public void onPause() {
        isGLReady = false;
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.setVisibility(GONE);
    }

    /**
     * Drawing becomes continuous again only when channels are configured.
     */
    @Override
    @MainThread
    public void onResume() {
        isGLReady = true;

        if (channelCount > 0) {
            this.setRenderMode(RENDERMODE_CONTINUOUSLY);
        } else {
            this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        }

        this.setVisibility(VISIBLE);
    }

    /**
     * Keeps the current size as the previous size and restarts the stability count, then clears
     * the size, so each channel is drawn as a logo until setChannelYUV sees a steady size again.
     */
    @AnyThread
    public void resetChannelInfo() {
        for (ImageData img : channelImages) {
            if (img != null) {
                img.prevWidth = img.width;
                img.prevHeight = img.height;
                img.skipFrameCount = MAX_SKIP_FRAME_COUNT;
                img.clear();
            }
        }
    }

    /**
     * The size of every entry is cleared, but only the entry whose channel matches gets its
     * previous size saved and its skip counter restarted.
     */
    @AnyThread
    public void resetChannelInfo(int channel) {
        for (ImageData img : channelImages) {
            if (img != null) {
                if (img.channel == channel) {
                    img.prevWidth = img.width;
                    img.prevHeight = img.height;
                    img.skipFrameCount = MAX_SKIP_FRAME_COUNT;
                }
                img.clear();
            }
        }
    }

    /**
     * Also enters high-resolution mode on that channel; the index must lie in 0 to 31 or the array
     * access throws.
     */
    @AnyThread
    public void setSelectedChannel(int channel) {
        selectedChannel = channel;
        fullSizedChannel = channelImages[channel];
    }

    /**
     * The channels are reset even when the count is rejected; a count above 32 only prints a stack
     * trace and leaves channelCount as it was.
     */
    @MainThread
    public void setChannelCount(int count) {
        resetChannelInfo();

        if (count > MAX_DVR_COUNT) {
            new Exception("Not support DVR count: " + count).printStackTrace();
        } else {
            channelCount = count;
            if (channelCount > 0) {
                this.setRenderMode(RENDERMODE_CONTINUOUSLY);
            } else {
                this.setRenderMode(RENDERMODE_WHEN_DIRTY);
            }

            requestRender();
        }
    }
    /**
     * Tracks whether a channel's frame size has stayed the same; it does not touch pixel data.
     * With the counter at 5, five calls with an unchanged size bring it to 0, and the following
     * call with that size leaves it at 0, so isValid() can become true. Any change of size sets it
     * back to 5.
     */
    @AnyThread
    public void setChannelYUV(int channel, int width, int height) {
        if (channel >= MAX_DVR_COUNT) {
            return;
        }

        ImageData img = channelImages[channel];
        if (img == null) {
            return;
        }

        // A zero size takes the parent size, which also becomes the base size that pinch zoom
        // scales.
        if(img.width == 0){
            img.width = parent_width;
            img.oldwidth = parent_width;
        }
        if(img.height == 0){
            img.height = parent_height;
            img.oldheight = parent_height;
        }
        // Skip frames until the size is stable
        if (img.skipFrameCount > 0) {
            if ((img.width == img.prevWidth) && (img.height == img.prevHeight)) {
                img.skipFrameCount -= 1;
            } else {
                img.prevWidth = img.width;
                img.prevHeight = img.height;
                img.skipFrameCount = MAX_SKIP_FRAME_COUNT;
            }
            return;
        }

        // With the counter already at 0, a changed size returns without setting the counter again,
        // so the channel stays valid.
        if ((img.width != img.prevWidth) || (img.height != img.prevHeight)) {
            img.prevWidth = img.width;
            img.prevHeight = img.height;
            return;
        }

        img.skipFrameCount = 0;
    }

    /**
     * Back to grid mode; the next frame draws thumbnails and the border.
     */
    @AnyThread
    public void setLowResMode() {
        fullSizedChannel = null;
    }

    @AnyThread
    public boolean isHighResMode() {
        return (fullSizedChannel != null);
    }

    @AnyThread
    public int getHighResChannel() {
        return (fullSizedChannel != null) ? fullSizedChannel.channel : -1;
    }

    @AnyThread
    public int getSelectedChannel() {
        return selectedChannel;
    }

    @AnyThread
    public int getChannelCount() {
        return channelCount;
    }

    @AnyThread
    public int columnCount() {
        return (isHighResMode()) ? 1 : thumbColumns;
    }

    /**
     * Rows round up, so 5 channels in 2 columns need ceil(2.5) = 3 rows; the enlarged mode always
     * counts as one row and one column.
     */
    @AnyThread
    public int rowCount() {
        if (isHighResMode()) {
            return 1;
        }

        if (thumbColumns == 0) {
            return 0;
        }

        return (int) Math.ceil((float) channelCount / (float) thumbColumns);
    }

    /**
     * Returns null for negative indices and for indices of 32 or more.
     */
    @AnyThread
    @Nullable
    public ImageData getChannelData(int channel) {
        if (channel < 0) {
            return null;
        } else if (channel < MAX_DVR_COUNT) {
            return channelImages[channel];
        } else {
            return null;
        }
    }


    /**
     * Acts only in grid mode: a hit enlarges the channel, resizes to the stored layout size if one
     * was recorded, and notifies the listener.
     */
    private void selectChannel(MotionEvent event) {
        int tmpChannel = getSelectChannel(event.getX(), event.getY());
        if (fullSizedChannel == null) {
            if (tmpChannel > -1) {
                fullSizedChannel = channelImages[tmpChannel];

                selectedChannel = tmpChannel;
                if (originWidth != 0 && originHeight != 0) {
                    setFullSizedChannel(originWidth, originHeight);
                }
                Log.w(TAG, "==> Double tab ch" + tmpChannel);

                mSelectChannelListener.onSelectChannel(tmpChannel);
            }
        }
    }

    /**
     * Per-channel drawing state: thumbnail position, frame or display size, stability counters and
     * the GL buffers for one quad.
     */
    public class ImageData {
        /**
         * Quad corners run (left,top), (left,bottom), (right,top), (right,bottom); z and the first
         * texture coordinate pair stay 0, so the matching uv pairs are (0,0), (0,v), (u,0), (u,v).
         */
        float uvSet[] = new float[8];
        float vertices[] = new float[12];

        public int channel = 0;

        /**
         * width and height hold the incoming frame size in grid mode and the display size in
         * pixels while enlarged; oldwidth and oldheight are the base that pinch zoom multiplies.
         */
        public float width = 0.f;
        public float height = 0.f;
        public float oldwidth = 0.f;
        public float oldheight = 0.f;
        /**
         * Size seen on the previous setChannelYUV call, and how many steady calls are still needed
         * before the channel counts as valid.
         */
        private float prevWidth = 0.f;
        private float prevHeight = 0.f;
        private int skipFrameCount = 0;

        /**
         * Top-left corner of the thumbnail in pixels, set by relocateChannel.
         */
        private float x = 0.f;
        private float y = 0.f;

        private FloatBuffer vertex;
        private FloatBuffer uv;

        /**
         * Builds the vertex buffer right away, so the no-argument updateVertex can always write
         * into it.
         */
        private ImageData() {
            updateVertex(false);
        }

        private void clear() {
            height = 0.f;
            width = 0.f;
        }

        /**
         * A frame is drawn only when both sizes are positive and the stability count has reached
         * 0.
         */
        public boolean isValid() {
            return ((width > 0.f) && (height > 0.f) && (skipFrameCount == 0)) ? true : false;
        }

        /**
         * set[0] is the right u and set[1] the bottom v, so {0.5, 1} shows the left half of the
         * texture at full height.
         */
        private void updateUv(float[] set) {
            uvSet[4] = uvSet[6] = set[0];
            uvSet[3] = uvSet[7] = set[1];

            if (uv == null) {
                ByteBuffer byteBuf = ByteBuffer.allocateDirect(uvSet.length * Float.SIZE / 8);
                byteBuf.order(ByteOrder.nativeOrder());

                uv = byteBuf.asFloatBuffer();
            }

            uv.position(0);
            uv.put(uvSet);
            uv.position(0);
        }

        private void updateUv() {
            uvSet[4] = uvSet[6] = 1.f;
            uvSet[3] = uvSet[7] = 1.f;

            if (uv == null) {
                ByteBuffer byteBuf = ByteBuffer.allocateDirect(uvSet.length * Float.SIZE / 8);
                byteBuf.order(ByteOrder.nativeOrder());

                uv = byteBuf.asFloatBuffer();
            }

            uv.position(0);
            uv.put(uvSet);
            uv.position(0);
        }

        /**
         * Writes the logo quad into the same vertex buffer that the video path uses.
         */
        private void updateLogoVert(boolean full) {
            getLogoVertex(full);

            if (vertex == null) {
                ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8);
                byteBuf.order(ByteOrder.nativeOrder());

                vertex = byteBuf.asFloatBuffer();
            }

            vertex.position(0);
            vertex.put(vertices);
            vertex.position(0);
        }

        private void updateVertex(boolean full) {
            getTransformedVertex(full);
            if (vertex == null) {
                ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8);
                byteBuf.order(ByteOrder.nativeOrder());
                vertex = byteBuf.asFloatBuffer();
            }

            vertex.position(0);
            vertex.put(vertices);
            vertex.position(0);
        }

        private void updateVertex() {
            getTransformedVertex();

            vertex.position(0);
            vertex.put(vertices);
            vertex.position(0);
        }

        /**
         * In full mode the logo is a centred 2:1 box. On a 1080x1920 screen the ratio 1920 / 540
         * is capped at 1, giving a 1080x540 box at top 690; on 1920x800 the ratio is 800 / 960,
         * giving a 1600x800 box at left 160.
         */
        private void getLogoVertex(boolean full) {
            float left = x;
            float top = y;
            float right = (left + thumbWidth);
            float bottom = (top + thumbHeight);

            if (full) {
                float adjustScaleCam = 1.f;
                float adjustHeightCam = (float) screenWidth * 0.5f * adjustScaleCam;
                float ratioCam = (float) screenHeight / adjustHeightCam;
                ratioCam = (1.f < ratioCam) ? 1.f : ratioCam;

                float adjustWidthCam = (float) screenWidth * adjustScaleCam * ratioCam;
                adjustHeightCam = (float) screenWidth * 0.5f * adjustScaleCam * ratioCam;

                left = ((float) screenWidth - adjustWidthCam) * 0.5f;
                top = ((float) screenHeight - adjustHeightCam) * 0.5f;

                left = (left < 0.f) ? 0.f : left;
                top = (top < 0.f) ? 0.f : top;

                right = (left + adjustWidthCam);
                bottom = (top + adjustHeightCam);
            }

            vertices[0] = vertices[3] = left;
            vertices[1] = vertices[7] = top;
            vertices[6] = vertices[9] = right;
            vertices[4] = vertices[10] = bottom;
        }

        /**
         * In full mode the image is fitted by the smaller of the two scale ratios and centred. A
         * 1280x720 frame on a 1080x1920 screen uses 1080 / 1280 = 0.84375 and becomes 1080x607.5
         * at top 656.25.
         */
        private void getTransformedVertex(boolean full) {
            float left = x;
            float top = y;
            float right = (left + thumbWidth);
            float bottom = (top + thumbHeight);

            if (full && width > 0.f) {
                float ratio = (float) screenWidth / width;

                ratio = (ratio < ((float) screenHeight / height)) ? ratio : ((float) screenHeight / height);

                float adjustWidth = width * ratio;
                float adjustHeight = height * ratio;

                left = ((float) screenWidth - adjustWidth) * 0.5f;
                top = ((float) screenHeight - adjustHeight) * 0.5f;

                left = (left < 0.f) ? 0.f : left;
                top = (top < 0.f) ? 0.f : top;


                right = (left + adjustWidth);
                bottom = (top + adjustHeight);
            }

            vertices[0] = vertices[3] = left;
            vertices[1] = vertices[7] = top;
            vertices[6] = vertices[9] = right;
            vertices[4] = vertices[10] = bottom;
        }

        /**
         * Centres width x height without scaling; a side larger than the screen clamps its offset
         * to 0. Example: width 1620 on a 1080 px screen gives left -270, clamped to 0, and right
         * 1620.
         */
        private void getTransformedVertex() {
            float left = x;
            float top = y;

            left = ((float) screenWidth - width) * 0.5f;
            top = ((float) screenHeight - height) * 0.5f;

            left = (left < 0.f) ? 0.f : left;
            top = (top < 0.f) ? 0.f : top;

            float right = (left + width);
            float bottom = (top + height);

            vertices[0] = vertices[3] = left;
            vertices[1] = vertices[7] = top;
            vertices[6] = vertices[9] = right;
            vertices[4] = vertices[10] = bottom;
        }
    }

    /**
     * Must run on the GL thread with the context current, which onDrawFrame ensures, and it reads
     * the view's own size.
     */
    public Bitmap takeScreenshot(GL10 gl) {
        final int mWidth = getWidth();
        final int mHeight = getHeight();
        IntBuffer ib = IntBuffer.allocate(mWidth * mHeight);
        IntBuffer ibt = IntBuffer.allocate(mWidth * mHeight);
        gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // glReadPixels returns rows from bottom to top, so row i is written to row height - 1 - i
        // to make the bitmap upright.
        for (int i = 0; i < mHeight; i++) {
            for (int j = 0; j < mWidth; j++) {
                ibt.put((mHeight - i - 1) * mWidth + j, ib.get(i * mWidth + j));
            }
        }


        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, bitmapConfig);
        bitmap.copyPixelsFromBuffer(ibt);

        return bitmap;
    }

    public void setOnSelectChanelListener(onSelectChannelListener listener) {
        mSelectChannelListener = listener;
    }

    /**
     * Zoom accumulated across pinch gestures, kept between 1 and 3.
     */
    public float mScaleFactor = 1.0f;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The accumulated zoom is kept between 1x and 3x of oldwidth/oldheight. Example:
            // oldwidth 1080 at 1.5x gives 1620. The split view (no full-sized channel) does not zoom.
            if (fullSizedChannel == null) {
                return true;
            }
            // The layout grows only when the zoomed size is at least originWidth by originHeight;
            // otherwise the sizes stay as they were and only a layout pass is requested.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
            ViewGroup.LayoutParams para = getLayoutParams();
            int tempwidth = (int) (fullSizedChannel.oldwidth * mScaleFactor);
            int tempheight = (int) (fullSizedChannel.oldheight * mScaleFactor);
            Log.i("TAG", "mScaleFactor : " + mScaleFactor);
            Log.i("TAG", "tempwidth : " + tempwidth);
            Log.i("TAG", "tempheight : " + tempheight);
            if (originWidth <= tempwidth && originHeight <= tempheight) {
                para.width = tempwidth;
                para.height = tempheight;
                fullSizedChannel.width = tempwidth;
                fullSizedChannel.height = tempheight;
            }

            requestLayout();
            return true;
        }
    }
}
