/*
 * Renders a mill board game with OpenGL ES 2.0 on a GLSurfaceView. onSurfaceCreated builds two
 * shader programs: one for textured sprites and one for per-vertex colours. onSurfaceChanged loads
 * the piece, ring and button textures into numbered slots, and on a context reload also the board
 * and banner textures. onDrawFrame then redraws everything and advances each piece's animation
 * flags from wall-clock time against the shared animationStartTime. When an animation ends, the
 * frame calls checkMill, markRemovablePieces or back into gameScreen and its GameSession. A
 * separate 1200 ms countdown, driven by resultPending and selectStartTime, ends by updating the
 * session and choosing a result or a computer move.
 */
package app.morris.render;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bomg.ThisApp;

import app.game.gl.ArrayDrawer;
import app.game.gl.BoardLayout;
import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;
import app.game.gl.VertexBatch;
import gl.ColorPalette;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BoardRenderer implements GLSurfaceView.Renderer {
    public Activity activity;
    public GameScreen gameScreen;
    /**
     * Stored as given by the constructor; no code in this class reads it.
     */
    public int boardMode;

    /**
     * Taken from the application context's screenSize, not from the sizes passed to
     * onSurfaceChanged.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Height over width, so the orthographic view spans -1..1 in x and -aspectRatio..aspectRatio
     * in y.
     */
    public float aspectRatio = 1f;
    public final float[] viewMatrix = new float[16];
    /**
     * Scratch matrix that each draw overwrites with the projection translated to one sprite's
     * position.
     */
    public final float[] mvpMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];

    /**
     * Handles into the textured-sprite program, fetched again in every new GL context by
     * onSurfaceCreated.
     */
    public int spriteProgram;
    public int spriteMatrixUniform;
    public int colorUniform;
    public int textureUniform;
    public int positionAttrib;
    public int texCoordAttrib;

    /**
     * Handles into the per-vertex-colour program that draws the spinner ring, the mill highlight
     * and the countdown bar.
     */
    public int lineProgram;
    public int lineMatrixUniform;
    public int lineColorUniform;
    public int linePositionAttrib;
    public int lineColorAttrib;

    /**
     * In the reload path this sprite receives the board image, and onDrawFrame draws it before
     * every other sprite after the ring.
     */
    public Sprite cursorSprite;
    /**
     * Set during each frame to the last sliding piece and drawn again after both piece lists, so
     * it appears on top.
     */
    public Sprite selectedSprite;
    /**
     * Set during each frame to the last returning piece, and drawn on top in the same way.
     */
    public Sprite movingSprite;
    public List<Sprite> placedSprites;
    public List<Sprite> whiteSprites;
    public List<Sprite> blackSprites;
    public Sprite playerBanner;
    /**
     * Indexed by texture slot: true when the slot is unused. allocateTextureSlot hands out the
     * lowest free slot.
     */
    public boolean[] slotFree;
    /**
     * The GL texture name that TextureLoader returned for each slot. A gl.Sprite's textureId holds
     * the slot index, not this name.
     */
    public int[] slotTextures;
    /**
     * Highlight geometry for the mills found by the last checkMill call. It is drawn only while
     * millFormed is true.
     */
    public VertexBatch millRenderable;

    public gl.Sprite whitePieceTexture;
    public gl.Sprite blackPieceTexture;
    public gl.Sprite whiteRingTexture;
    public Sprite phaseBanner;
    public Sprite scoreBanner;
    public Sprite helpButton;
    public Sprite undoButton;

    /**
     * Set by checkMill when a mill completes. It is cleared once the flashing pieces finish their
     * 800 ms, and isIdle reports false until then.
     */
    public boolean millFormed;
    /**
     * Centre of the spinner ring, set in onSurfaceChanged.
     */
    public float[] topLeftPosition;
    /**
     * Bottom-left corner of the countdown bar, one pieceSize in from the top-right corner.
     */
    public float[] highlightPosition;
    /**
     * Quarter of a GL unit, which is one eighth of the screen width because x spans 2 units.
     */
    public float pieceSize = 1f / 4f;
    /**
     * Common start time for every piece animation. The slide, fade and flash timers all measure
     * from it.
     */
    public long animationStartTime;
    /**
     * Start of the 1200 ms countdown shown while resultPending is true.
     */
    public long selectStartTime;
    public int clearColor = -15628165;
    public boolean isCompactBoard;

    /**
     * With pieceSize 0.25 this is 0.125; the ring's inner edge lies at 0.85 of it, 0.10625.
     */
    public float ringRadius = pieceSize / 2f;
    /**
     * Stays false until textures for the current context exist. While it is false, onDrawFrame
     * draws only the spinner ring.
     */
    public boolean surfaceReady = false;
    /** The textures are loaded again for a new GL context, with the game already under way. */
    public boolean reloading;
    /**
     * Checked before surfaceReady in onDrawFrame, so the ring can animate while textures are still
     * missing.
     */
    public boolean drawRing = true;
    /**
     * While true, onDrawFrame runs the countdown beside the undo button.
     */
    public boolean resultPending = false;

    /**
     * Builds the projection from the stored screen size. For a 1080×1920 screen, aspectRatio is
     * 1920/1080 ≈ 1.778, so y runs from about -1.778 to 1.778. The 32 texture slots start as not
     * free; onSurfaceChanged marks them free before loading.
     */
    public BoardRenderer(Activity activity, GameScreen gameScreen, int boardMode) {
        this.placedSprites = new ArrayList<>();
        this.whiteSprites = new ArrayList<>();
        this.blackSprites = new ArrayList<>();
        this.slotFree = new boolean[32];
        this.slotTextures = new int[32];
        this.millFormed = false;
        
        this.activity = activity;
        this.gameScreen = gameScreen;
        this.boardMode = boardMode;
        
        int[] screenSize = ((ThisApp) activity.getApplicationContext()).screenSize;
        this.screenWidth = screenSize[0];
        this.screenHeight = screenSize[1];
        this.aspectRatio = (float) screenSize[1] / screenSize[0];
        
        Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1.0f, 1.0f);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    /**
     * Returns the first sprite whose position BoardLayout.isNear accepts, or null for a null list,
     * an empty list or no match. Callers use it to turn a board point into the piece standing on
     * it.
     */
    public static Sprite findSpriteAt(List<Sprite> sprites, float[] position) {
        if (sprites == null || sprites.isEmpty()) {
            return null;
        }
        
        for (Sprite sprite : sprites) {
            if (BoardLayout.isNear(sprite.position, position)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * The renderer is busy while a mill is shown or while any piece is sliding or fading in;
     * returning and fading-out pieces do not count here.
     */
    public boolean isIdle() {
        if (millFormed) {
            return false;
        }

        for (Sprite sprite : whiteSprites) {
            if (sprite.sliding || sprite.fadingIn) {
                return false;
            }
        }

        for (Sprite sprite : blackSprites) {
            if (sprite.sliding || sprite.fadingIn) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a 0.16-unit square textured quad from an image stream. The layout is two triangles of
     * six vertices, each vertex x, y, u, v, with v = 1 on the bottom edge and 0 on the top.
     * inScaled=false keeps BitmapFactory from resizing the image for screen density. The sprite's
     * textureId is its slot, and the decoded bitmap is recycled once uploaded.
     */
    public final gl.Sprite loadPieceSprite(InputStream inputStream) {
        gl.Sprite texture = new gl.Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        
        Bitmap resource = BitmapFactory.decodeStream(inputStream, null, options);
        float[] vertices = new float[] {
            -0.08f, -0.08f, 0.0f, 1.0f, 0.08f, -0.08f, 1.0f, 1.0f, 0.08f, 0.08f, 
            1.0f, 0.0f, -0.08f, -0.08f, 0.0f, 1.0f, 0.08f, 0.08f, 1.0f, 0.0f, 
            -0.08f, 0.08f, 0.0f, 0.0f
        };
        
        // 24 floats of 4 bytes each, so 96 bytes. A direct buffer is needed because GL reads the
        // vertex data from native memory.
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(buffer, vertices);
        
        texture.width = 0.16f;
        texture.height = 0.16f;
        texture.vertices = vertexBuffer;
        
        int slot = allocateTextureSlot();
        texture.textureId = slot;
        slotTextures[slot] = TextureLoader.loadTexture(resource, slot);
        resource.recycle();
        
        return texture;
    }

    /**
     * Same layout as loadPieceSprite but with a 0.088 half-size, so the ring quad is 0.176 units
     * wide and extends slightly past a 0.16-unit piece.
     */
    public final gl.Sprite loadRingSprite(InputStream inputStream) {
        gl.Sprite texture = new gl.Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        
        Bitmap resource = BitmapFactory.decodeStream(inputStream, null, options);
        float[] vertices = new float[] {
            -0.088f, -0.088f, 0.0f, 1.0f, 0.088f, -0.088f, 1.0f, 1.0f, 0.088f, 0.088f, 
            1.0f, 0.0f, -0.088f, -0.088f, 0.0f, 1.0f, 0.088f, 0.088f, 1.0f, 0.0f, 
            -0.088f, 0.088f, 0.0f, 0.0f
        };
        
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(buffer, vertices);
        
        texture.width = 0.176f;
        texture.height = 0.176f;
        texture.vertices = vertexBuffer;
        
        int slot = allocateTextureSlot();
        texture.textureId = slot;
        slotTextures[slot] = TextureLoader.loadTexture(resource, slot);
        resource.recycle();
        
        return texture;
    }

    /**
     * Quad from -1 to 1 on both axes, 2 units wide, so it covers the full screen width of the
     * orthographic view.
     */
    public final gl.Sprite loadLargePieceSprite(InputStream inputStream) {
        gl.Sprite texture = new gl.Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        
        Bitmap resource = BitmapFactory.decodeStream(inputStream, null, options);
        float[] vertices = new float[] {
            -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 
            1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 
            -1.0f, 1.0f, 0.0f, 0.0f
        };
        
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(buffer, vertices);
        
        texture.width = 2.0f;
        texture.height = 2.0f;
        texture.vertices = vertexBuffer;
        
        int slot = allocateTextureSlot();
        texture.textureId = slot;
        slotTextures[slot] = TextureLoader.loadTexture(resource, slot);
        resource.recycle();
        
        return texture;
    }

    /**
     * Square quad of pieceSize per side, 0.25 units, centred on the sprite's position.
     */
    public final gl.Sprite loadButtonSprite(InputStream inputStream) {
        gl.Sprite texture = new gl.Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        
        Bitmap resource = BitmapFactory.decodeStream(inputStream, null, options);
        float[] vertices = new float[] {
            -pieceSize / 2f, -pieceSize / 2f, 0.0f, 1.0f, pieceSize / 2f, 
            -pieceSize / 2f, 1.0f, 1.0f, pieceSize / 2f, pieceSize / 2f, 
            1.0f, 0.0f, -pieceSize / 2f, -pieceSize / 2f, 0.0f, 1.0f, 
            pieceSize / 2f, pieceSize / 2f, 1.0f, 0.0f, -pieceSize / 2f, 
            pieceSize / 2f, 0.0f, 0.0f
        };
        
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(buffer, vertices);
        
        texture.height = pieceSize;
        texture.width = pieceSize;
        texture.vertices = vertexBuffer;
        
        int slot = allocateTextureSlot();
        texture.textureId = slot;
        slotTextures[slot] = TextureLoader.loadTexture(resource, slot);
        resource.recycle();
        
        return texture;
    }

    /**
     * Returns the lowest free slot and marks it used, or -1 when all 32 are taken. Because
     * onSurfaceChanged frees every slot first, textures loaded in the same order land in the same
     * slots: white piece 0, black piece 1, ring 2, undo button 3, and so on.
     */
    public final int allocateTextureSlot() {
        for (int i = 0; i < slotFree.length; i++) {
            if (slotFree[i]) {
                slotFree[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Renders text to a bitmap and uploads it as a sprite no larger than width × height GL units.
     * One GL unit equals screenWidth/2 pixels, so for screenWidth 1080, width 1.0 and height 0.2,
     * the limit is 540 × 108 pixels.
     */
    public final gl.Sprite loadBitmapSprite(String text, int textSize, int textColor, float width, float height, float scale) {
        Bitmap textBitmap = GlUtil.createTextBitmap(text, scale, textSize, textColor, Bitmap.Config.ARGB_8888, screenWidth);
        
        // Scales down only when the bitmap overflows the limit on either axis; bitmaps that
        // already fit are uploaded at their own size.
        if (textBitmap.getWidth() > screenWidth * width / 2f || 
            textBitmap.getHeight() > screenWidth * height / 2f) {
            
            float currentScaleX = LayoutUtils.fitWidth(width, screenWidth, 2f, (float) textBitmap.getWidth());
            // Both dimensions are divided by the same factor from LayoutUtils, which keeps the
            // text's aspect ratio.
            float currentScaleY = LayoutUtils.fitHeight(height, screenWidth, 2f, (float) textBitmap.getHeight(), currentScaleX);
            
            Bitmap originalBitmap = textBitmap;
            textBitmap = Bitmap.createScaledBitmap(
                textBitmap,
                (int) ((float) textBitmap.getWidth() / currentScaleY),
                (int) ((float) textBitmap.getHeight() / currentScaleY),
                true
            );
            // createScaledBitmap returns its source when the size is unchanged, so the original is
            // recycled only when a new bitmap was made.
            if (originalBitmap != textBitmap) {
                originalBitmap.recycle();
            }
        }
        
        gl.Sprite texture = new gl.Sprite();
        // Quad size comes from the bitmap's pixel size measured against screenWidth on both axes.
        GlUtil.fitSprite(texture, textBitmap, screenWidth, screenWidth);
        
        int slot = allocateTextureSlot();
        texture.textureId = slot;
        slotTextures[slot] = TextureLoader.loadTexture(textBitmap, slot);
        // The pixels now live in the GL texture, so the bitmap can be released.
        textBitmap.recycle();
        
        return texture;
    }

    /**
     * Draws one sprite as two triangles at its position. No view matrix is applied: the projection
     * is only translated. The fragment shader multiplies the texture by sprite.color, so changing
     * color[3] fades the sprite in place.
     */
    public final void drawSprite(Sprite sprite) {
        gl.Sprite texture = sprite.texture;
        FloatBuffer vertexBuffer = texture.vertices;
        int textureId = texture.textureId;

        GLES20.glUseProgram(spriteProgram);
        
        Matrix.translateM(
            mvpMatrix, 0,
            projectionMatrix, 0,
            sprite.position[0],
            sprite.position[1],
            0.0f
        );
        
        GLES20.glUniformMatrix4fv(spriteMatrixUniform, 1, false, mvpMatrix, 0);
        GlUtil.bindVertexAttributes(vertexBuffer, positionAttrib, texCoordAttrib);
        TextureLoader.bindTexture(textureUniform, slotTextures, textureId);
        GLES20.glUniform4fv(colorUniform, 1, sprite.color, 0);
        GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
    }

    /**
     * Marks black pieces for pulsing. A black piece is removable when it is not part of a complete
     * black mill; if every black piece is in a mill, all black pieces are removable. For example,
     * three black pieces forming a mill plus one lone piece leaves only the lone piece pulsing,
     * while those three alone all pulse.
     */
    public void markRemovablePieces() {
        boolean[] blackPositions = new boolean[24];
        for (Sprite sprite : blackSprites) {
            // Pieces whose position matches no board index return -1 and are left out.
            int index = BoardLayout.indexOf(true, sprite.position);
            if (index != -1) {
                blackPositions[index] = true;
            }
        }

        boolean[] removablePositions = new boolean[24];
        ArrayList<Integer> removableIndices = new ArrayList<>();
        
        // Mark pieces that are part of a complete mill
        int[][] mills = isCompactBoard ? CompactBoardMills.MILLS : LocalEngine.MILLS;
        
        for (int[] mill : mills) {
            if (blackPositions[mill[0]] && blackPositions[mill[1]] && blackPositions[mill[2]]) {
                removablePositions[mill[0]] = true;
                removablePositions[mill[1]] = true;
                removablePositions[mill[2]] = true;
            }
        }

        for (int i = 0; i < 24; i++) {
            if (blackPositions[i] && !removablePositions[i]) {
                removableIndices.add(i);
            }
        }

        // If all pieces are in mills, all can be removed
        if (removableIndices.isEmpty()) {
            for (int i = 0; i < 24; i++) {
                if (blackPositions[i]) {
                    removableIndices.add(i);
                }
            }
        }

        // Looks each index back up as a sprite so its pulsing flag can be set.
        for (Integer index : removableIndices) {
            Sprite sprite = findSpriteAt(blackSprites, BoardLayout.positionAt(true, index));
            sprite.pulsing = true;
        }
    }

    /**
     * Tests each mill that passes through the point the piece just reached. A mill is complete
     * when every other point in it holds a piece of the same colour; the moving piece's own point
     * is skipped because it is already known to be there.
     */
    public final void checkMill(boolean isWhite, Sprite sprite, long startTime) {
        int index = BoardLayout.indexOf(true, sprite.position);
        // The mill table follows the board type chosen by isCompactBoard.
        int[][] mills = isCompactBoard 
            ? CompactBoardMills.millsAt(index)
            : LocalEngine.millsAt(index);
        
        ArrayList<int[]> millLines = new ArrayList<>();
        
        if (isWhite) {
            for (int i = 0; i < mills.length; i++) {
                boolean isMill = true;
                for (int j = 0; j < mills[i].length; j++) {
                    if (mills[i][j] != index) {
                        float[] position = BoardLayout.positionAt(true, mills[i][j]);
                        if (findSpriteAt(whiteSprites, position) == null) {
                            isMill = false;
                            break;
                        }
                    }
                }
                
                // Every completed mill counts, so a move that closes two mills flashes the pieces
                // of both and adds both lines to the highlight.
                if (isMill) {
                    millFormed = true;
                    millLines.add(mills[i]);
                    for (int j = 0; j < mills[i].length; j++) {
                        float[] position = BoardLayout.positionAt(true, mills[i][j]);
                        Sprite millSprite = findSpriteAt(whiteSprites, position);
                        millSprite.flashing = true;
                    }
                }
            }
        } else {
            for (int i = 0; i < mills.length; i++) {
                boolean isMill = true;
                for (int j = 0; j < mills[i].length; j++) {
                    if (mills[i][j] != index) {
                        float[] position = BoardLayout.positionAt(true, mills[i][j]);
                        if (findSpriteAt(blackSprites, position) == null) {
                            isMill = false;
                            break;
                        }
                    }
                }
                
                if (isMill) {
                    millFormed = true;
                    millLines.add(mills[i]);
                    for (int j = 0; j < mills[i].length; j++) {
                        float[] position = BoardLayout.positionAt(true, mills[i][j]);
                        Sprite millSprite = findSpriteAt(blackSprites, position);
                        millSprite.flashing = true;
                    }
                }
            }
        }

        // millFormed is not reset at the start of this method; onDrawFrame clears it after the
        // flash.
        if (millFormed) {
            // Restarting the shared clock makes the 800 ms flash run from the moment the piece
            // landed.
            animationStartTime = startTime;
            millRenderable = GlUtil.millHighlight(
                true,
                millLines,
                0.02f,
                ColorPalette.HIGHLIGHT
            );
        } else {
            // No mill means no flash to wait for, so the screen is asked to redraw straight away.
            gameScreen.scheduleRedraw();
        }
    }

    /**
     * Draws back to front: spinner ring, board sprite, mill highlight, undo button and countdown
     * bar, banners and help button, then pieces. The sliding and returning pieces come next, then
     * placedSprites. Piece animations advance here, and their end steps (mill check, undo, idle
     * advance) run on the GL thread as part of drawing.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
        long currentTime = System.currentTimeMillis();

        // Animated spinner ring in the top-left corner
        if (drawRing) {
            GLES20.glUseProgram(lineProgram);
            Matrix.translateM(
                mvpMatrix, 0,
                projectionMatrix, 0,
                topLeftPosition[0],
                topLeftPosition[1],
                0.0f
            );
            GLES20.glUniformMatrix4fv(lineMatrixUniform, 1, false, mvpMatrix, 0);
            GLES20.glUniform4fv(lineColorUniform, 1, ColorPalette.WHITE, 0);
            
            // Both angles depend only on the current time: the first sets where the arc starts,
            // and the second is how far that same function advances over the next 562 ms. The arc
            // therefore both rotates and changes length from frame to frame.
            double animationAngle = ((double) currentTime - 238.73241463784302 * Math.cos((double) (2L * currentTime) * Math.PI / 1500.0)) * 1.8 * Math.PI / 1500.0;
            double additionalAnimationAngle = ((double) (currentTime + 562L) - 238.73241463784302 * Math.cos((double) (2L * (currentTime + 562L)) * Math.PI / 1500.0)) * 1.8 * Math.PI / 1500.0 - animationAngle;
            
            // 40 segments × 6 vertices × 6 floats (x, y and four colour components) = 1440 floats.
            float[] ringVertices = new float[1440];
            int vertexIndex = 0;
            
            // Each segment is a quad between the inner and outer radius, split into two triangles
            // that share the outer-end and inner-start corners.
            for (int i = 0; i < 40; i++) {
                double startAngle = LayoutUtils.arcAngle(i, i, i, additionalAnimationAngle, 40.0, animationAngle);
                double endAngle = LayoutUtils.arcAngle(i + 1, i + 1, i + 1, additionalAnimationAngle, 40.0, animationAngle);
                
                float innerStartX = (float) Math.cos(startAngle) * ringRadius * 0.85f;
                float innerStartY = (float) Math.sin(startAngle) * ringRadius * 0.85f;
                float outerStartX = (float) Math.cos(startAngle) * ringRadius;
                float outerStartY = (float) Math.sin(startAngle) * ringRadius;
                float innerEndX = (float) Math.cos(endAngle) * ringRadius * 0.85f;
                float innerEndY = (float) Math.sin(endAngle) * ringRadius * 0.85f;
                float outerEndX = (float) Math.cos(endAngle) * ringRadius;
                float outerEndY = (float) Math.sin(endAngle) * ringRadius;
                float[] color = ColorPalette.HIGHLIGHT;
                
                // putVertex returns the next write index, so the innermost call writes first; the
                // vertex order is inner-start, outer-start, outer-end, outer-end, inner-start,
                // inner-end.
                vertexIndex = GlUtil.putVertex(ringVertices, innerEndX, innerEndY, color, 
                    GlUtil.putVertex(ringVertices, outerEndX, outerEndY, color, 
                        GlUtil.putVertex(ringVertices, innerStartX, innerStartY, color, 
                            GlUtil.putVertex(ringVertices, outerEndX, outerEndY, color, 
                                GlUtil.putVertex(ringVertices, outerStartX, outerStartY, color, 
                                    GlUtil.putVertex(ringVertices, innerStartX, innerStartY, color, vertexIndex)
                                )
                            )
                        )
                    )
                );
            }
            
            // 1440 floats × 4 bytes = 5760 bytes; 240 vertices = 40 segments × 6.
            FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(5760), ringVertices);
            GlUtil.bindColorAttributes(vertexBuffer, linePositionAttrib, lineColorAttrib);
            GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 240);
        }

        // Without textures for this context, no sprite can be drawn, so the frame stops after the
        // ring.
        if (!surfaceReady) {
            return;
        }

        // Draw UI elements
        drawSprite(cursorSprite);
        
        // The highlight lines use the projection alone because their vertices are already in board
        // coordinates.
        if (millFormed) {
            GLES20.glUseProgram(lineProgram);
            GLES20.glUniformMatrix4fv(lineMatrixUniform, 1, false, projectionMatrix, 0);
            GLES20.glUniform4fv(lineColorUniform, 1, ColorPalette.WHITE, 0);
            GlUtil.bindColorAttributes(millRenderable.vertices, linePositionAttrib, lineColorAttrib);
            ((ArrayDrawer) millRenderable.drawable).draw();
        }
        
        drawSprite(undoButton);

        // Countdown bar beside the undo button
        if (resultPending) {
            // Once 1200 ms have passed, the countdown ends once: the flag is cleared so later
            // frames skip this block.
            long elapsedTime = currentTime - selectStartTime;
            if (elapsedTime > 1200L) {
                resultPending = false;
                undoButton.color = ColorPalette.WHITE;

                GameSession gameSession = gameScreen.gameState;
                gameSession.awaitingPlayer = false;
                gameSession.gameEnded = false;
                // The session is updated and told of the outcome before the result is chosen
                // below.
                gameSession.sendPacket(new Message(5, null, null, null, -1));
                gameSession.moveHistory.clear();
                
                // A non-zero size from the session's algorithm picks result 2 when it is 1 and
                // result 1 otherwise. With size 0, an enabled algorithm picks 4 or 3 depending on
                // getTime. Only when neither applies does cpuMode trigger a computer move.
                if (gameSession.algorithm.getSize() != 0) {
                    if (gameSession.algorithm.getSize() == 1) {
                        gameSession.view.showResult(true, 2);
                    } else {
                        gameSession.view.showResult(true, 1);
                    }
                } else if (gameSession.algorithm.isEnabled()) {
                    if (gameSession.algorithm.getTime() >= 3L) {
                        gameSession.view.showResult(true, 4);
                    } else {
                        gameSession.view.showResult(true, 3);
                    }
                } else if (gameSession.cpuMode) {
                    gameSession.requestComputerMove();
                }
            } else {
                GLES20.glUseProgram(lineProgram);
                GLES20.glUniformMatrix4fv(lineMatrixUniform, 1, false, projectionMatrix, 0);
                GLES20.glUniform4fv(lineColorUniform, 1, ColorPalette.WHITE, 0);
                
                // The bar is 0.06 × pieceSize = 0.015 units wide, with its bottom fixed at
                // highlightPosition.
                float left = highlightPosition[0];
                float right = 0.06f * pieceSize + highlightPosition[0];
                // The top is derived from the remaining time. For example, 300 ms in leaves 900 of
                // 1200 ms, so the bar's height changes as the countdown runs.
                float top = LayoutUtils.interpolate(pieceSize, 1200L - elapsedTime, 1200.0f, highlightPosition[1]);
                float bottom = highlightPosition[1];
                
                // 6 vertices × 6 floats = 36 floats, uploaded as 144 bytes.
                float[] vertices = new float[36];
                int index = 0;
                float[] color = ColorPalette.HIGHLIGHT;
                
                index = GlUtil.putVertex(vertices, left, top, color, 
                    GlUtil.putVertex(vertices, right, top, color, 
                        GlUtil.putVertex(vertices, left, bottom, color, 
                            GlUtil.putVertex(vertices, right, top, color, 
                                GlUtil.putVertex(vertices, right, bottom, color, 
                                    GlUtil.putVertex(vertices, left, bottom, color, index)
                                )
                            )
                        )
                    )
                );
                
                FloatBuffer buffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(144), vertices);
                GlUtil.bindColorAttributes(buffer, linePositionAttrib, lineColorAttrib);
                GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
            }
        }
        
        drawSprite(phaseBanner);
        drawSprite(scoreBanner);
        drawSprite(playerBanner);
        drawSprite(helpButton);
        
        // Removal is deferred until after the loop because removing from a list while iterating it
        // throws ConcurrentModificationException. Only one sprite per list is held for removal
        // each frame.
        Sprite spriteToRemove = null;
        // Cleared every frame so only pieces still sliding or returning are redrawn on top.
        selectedSprite = null;
        movingSprite = null;
        boolean shouldCheckMill = false;
        
        // Handle white pieces
        for (Sprite sprite : whiteSprites) {
            if (sprite.sliding) {
                long elapsedTime = currentTime - animationStartTime;
                // The elapsed time is reshaped by LayoutUtils into an eased time; the slide ends
                // when that reaches 500.
                long adjustedTime = (long) LayoutUtils.easedTime((double) elapsedTime, 
                    Math.PI, 500.0, 1.0, 125.0, 
                    LayoutUtils.easeTerm((double) elapsedTime, (double) elapsedTime, 
                        (double) elapsedTime, 0.5, (double) elapsedTime, (double) elapsedTime));
                
                if (adjustedTime < 500L) {
                    // The from-position is weighted by (500 - t)/500. At t = 250 it contributes
                    // half, and at 500 the piece is snapped to the target below.
                    sprite.position[0] = LayoutUtils.interpolate(sprite.targetPosition[0], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[0] * (500.0f - (float) adjustedTime) / 500.0f);
                    sprite.position[1] = LayoutUtils.interpolate(sprite.targetPosition[1], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[1] * (500.0f - (float) adjustedTime) / 500.0f);
                } else {
                    sprite.sliding = false;
                    sprite.position[0] = sprite.targetPosition[0];
                    sprite.position[1] = sprite.targetPosition[1];
                    // The mill check runs only once the piece is in its final place, so the mill
                    // points are compared at the landed position.
                    checkMill(true, sprite, currentTime);
                }
                // Set even on the frame the slide ends, so the piece still gets drawn that frame.
                selectedSprite = sprite;
            } else if (sprite.returning) {
                long elapsedTime = currentTime - animationStartTime;
                long adjustedTime = (long) LayoutUtils.easedTime((double) elapsedTime, 
                    Math.PI, 500.0, 1.0, 125.0, 
                    LayoutUtils.easeTerm((double) elapsedTime, (double) elapsedTime, 
                        (double) elapsedTime, 0.5, (double) elapsedTime, (double) elapsedTime));
                
                if (adjustedTime < 500L) {
                    sprite.position[0] = LayoutUtils.interpolate(sprite.targetPosition[0], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[0] * (500.0f - (float) adjustedTime) / 500.0f);
                    sprite.position[1] = LayoutUtils.interpolate(sprite.targetPosition[1], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[1] * (500.0f - (float) adjustedTime) / 500.0f);
                } else {
                    sprite.returning = false;
                    sprite.position[0] = sprite.targetPosition[0];
                    sprite.position[1] = sprite.targetPosition[1];
                    // A returning piece moves back to its earlier point; undoLastMove is called
                    // only once the return animation ends.
                    gameScreen.undoLastMove();
                }
                movingSprite = sprite;
            } else {
                if (sprite.fadingIn) {
                    long elapsedTime = currentTime - animationStartTime;
                    // Fades for 800 ms. When done, alpha is set to 0 and the sprite is dropped
                    // from the list after the loop.
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0) * 0.5f;
                    } else {
                        sprite.fadingIn = false;
                        sprite.color[3] = 0.0f;
                        GameSession gameSession = gameScreen.gameState;
                        if (!gameSession.moveInProgress) {
                            // The next step is posted to the session's handler rather than run
                            // here, unless a move is already in progress.
                            gameSession.handler.post(new IdleAdvanceTask(gameSession));
                        }
                        spriteToRemove = sprite;
                    }
                } else if (sprite.fadingOut) {
                    long elapsedTime = currentTime - animationStartTime;
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0) * 0.5f;
                    } else {
                        sprite.fadingOut = false;
                        sprite.color[3] = 1.0f;
                        // After a fading-out piece returns to full alpha, the last move is undone.
                        gameScreen.undoLastMove();
                    }
                } else if (sprite.flashing) {
                    long elapsedTime = currentTime - animationStartTime;
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0);
                    } else {
                        sprite.flashing = false;
                        sprite.color[3] = 1.0f;
                    }
                    // Set for every flashing piece, including on the frame it stops, so the mill
                    // end is detected below.
                    shouldCheckMill = true;
                } else if (sprite.pulsing) {
                    // Alpha cycles around 0.3 on a 2000 ms period to show the piece can be taken.
                    sprite.color[3] = 0.3f + 
                        (float) LayoutUtils.pulse((double) currentTime, 
                            (double) currentTime, (double) currentTime, Math.PI * 2, 2000.0) * 0.5f;
                }
                drawSprite(sprite);
            }
        }
        
        if (spriteToRemove != null) {
            whiteSprites.remove(spriteToRemove);
        }
        
        // After the 800 ms flash, a white mill ends by marking black pieces as removable.
        if (shouldCheckMill && currentTime - animationStartTime >= 800L) {
            millFormed = false;
            markRemovablePieces();
            gameScreen.scheduleRedraw();
        }

        // Handle black pieces
        shouldCheckMill = false;
        spriteToRemove = null;
        
        for (Sprite sprite : blackSprites) {
            if (sprite.sliding) {
                long elapsedTime = currentTime - animationStartTime;
                long adjustedTime = (long) LayoutUtils.easedTime((double) elapsedTime, 
                    Math.PI, 500.0, 1.0, 125.0, 
                    LayoutUtils.easeTerm((double) elapsedTime, (double) elapsedTime, 
                        (double) elapsedTime, 0.5, (double) elapsedTime, (double) elapsedTime));
                
                if (adjustedTime < 500L) {
                    sprite.position[0] = LayoutUtils.interpolate(sprite.targetPosition[0], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[0] * (500.0f - (float) adjustedTime) / 500.0f);
                    sprite.position[1] = LayoutUtils.interpolate(sprite.targetPosition[1], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[1] * (500.0f - (float) adjustedTime) / 500.0f);
                } else {
                    sprite.sliding = false;
                    sprite.position[0] = sprite.targetPosition[0];
                    sprite.position[1] = sprite.targetPosition[1];
                    checkMill(false, sprite, currentTime);
                }
                selectedSprite = sprite;
            } else if (sprite.returning) {
                long elapsedTime = currentTime - animationStartTime;
                long adjustedTime = (long) LayoutUtils.easedTime((double) elapsedTime, 
                    Math.PI, 500.0, 1.0, 125.0, 
                    LayoutUtils.easeTerm((double) elapsedTime, (double) elapsedTime, 
                        (double) elapsedTime, 0.5, (double) elapsedTime, (double) elapsedTime));
                
                if (adjustedTime < 500L) {
                    sprite.position[0] = LayoutUtils.interpolate(sprite.targetPosition[0], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[0] * (500.0f - (float) adjustedTime) / 500.0f);
                    sprite.position[1] = LayoutUtils.interpolate(sprite.targetPosition[1], 
                        (long) adjustedTime, 500.0f, sprite.fromPosition[1] * (500.0f - (float) adjustedTime) / 500.0f);
                } else {
                    sprite.returning = false;
                    sprite.position[0] = sprite.targetPosition[0];
                    sprite.position[1] = sprite.targetPosition[1];
                    gameScreen.undoLastMove();
                }
                movingSprite = sprite;
            } else {
                if (sprite.fadingIn) {
                    long elapsedTime = currentTime - animationStartTime;
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0) * 0.5f;
                    } else {
                        sprite.fadingIn = false;
                        sprite.color[3] = 0.0f;
                        GameSession gameSession = gameScreen.gameState;
                        if (!gameSession.moveInProgress) {
                            gameSession.handler.post(new IdleAdvanceTask(gameSession));
                        }
                        spriteToRemove = sprite;
                    }
                } else if (sprite.fadingOut) {
                    long elapsedTime = currentTime - animationStartTime;
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0) * 0.5f;
                    } else {
                        sprite.fadingOut = false;
                        sprite.color[3] = 1.0f;
                        gameScreen.undoLastMove();
                    }
                } else if (sprite.flashing) {
                    long elapsedTime = currentTime - animationStartTime;
                    if (elapsedTime < 800L) {
                        sprite.color[3] = (float) LayoutUtils.pulse((double) elapsedTime, 
                            (double) elapsedTime, (double) elapsedTime, Math.PI * 2, 800.0);
                    } else {
                        sprite.flashing = false;
                        sprite.color[3] = 1.0f;
                    }
                    shouldCheckMill = true;
                } else if (sprite.pulsing) {
                    sprite.color[3] = 0.3f + 
                        (float) LayoutUtils.pulse((double) currentTime, 
                            (double) currentTime, (double) currentTime, Math.PI * 2, 2000.0) * 0.5f;
                }
                drawSprite(sprite);
            }
        }
        
        if (spriteToRemove != null) {
            blackSprites.remove(spriteToRemove);
        }
        
        // A black mill ends with a redraw only; markRemovablePieces, which marks black pieces, is
        // not called here.
        if (shouldCheckMill && currentTime - animationStartTime >= 800L) {
            millFormed = false;
            gameScreen.scheduleRedraw();
        }

        // Drawn after both lists so the moving piece is never hidden under a resting one.
        if (selectedSprite != null) {
            drawSprite(selectedSprite);
        }
        if (movingSprite != null) {
            drawSprite(movingSprite);
        }
        
        // Drawn last, above every other sprite.
        for (Sprite sprite : placedSprites) {
            drawSprite(sprite);
        }
    }

    /**
     * Positions are rebuilt on every size change, but textures load only while surfaceReady is
     * false. The top-left ring centre is one half-piece in from the corner, at (-0.875,
     * aspectRatio - 0.125).
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        
        topLeftPosition = new float[] { 
            -1.0f + pieceSize / 2f, 
            aspectRatio - pieceSize / 2f 
        };
        
        highlightPosition = new float[] { 
            1.0f - pieceSize, 
            aspectRatio - pieceSize 
        };
        
        // Slots and textures are reset until surfaceReady, which a new GL context clears. Later
        // size changes only move the positions above.
        if (!surfaceReady) {
            // Every slot is freed first, so slots are assigned in the same order each time the
            // textures load.
            for (int i = 0; i < slotFree.length; i++) {
                slotFree[i] = true;
            }

            AssetManager assets = activity.getAssets();
            try {
                // Each stream is closed by try-with-resources once its texture is uploaded.
                try (InputStream in = assets.open("morris/white-piece.png")) {
                    whitePieceTexture = loadPieceSprite(in);
                }
                try (InputStream in = assets.open("morris/black-piece.png")) {
                    blackPieceTexture = loadPieceSprite(in);
                }
                try (InputStream in = assets.open("morris/white-ring.png")) {
                    whiteRingTexture = loadRingSprite(in);
                }
                
                try (InputStream in = assets.open("common/undo-button.png")) {
                    // On a reload, the undo button keeps the colour it had before, so a tinted
                    // button stays tinted. Otherwise it starts white. Its centre is one half-piece
                    // in from the top-right corner.
                    undoButton = new Sprite(
                        loadButtonSprite(in),
                        new float[] { 
                            1.0f - pieceSize / 2f, 
                            aspectRatio - pieceSize / 2f 
                        },
                        reloading ? undoButton.color : ColorPalette.WHITE
                    );
                }
                // Loaded again for a new context, the pieces take the same slots, and the board and
                // name banners that setupBoard loaded go into the sprites already made.
                if (reloading) {
                    try (InputStream in = assets.open(isCompactBoard ? "morris/morris-12.jpg" : "morris/morris-9.jpg")) {
                        cursorSprite.texture = loadLargePieceSprite(in);
                    }
                    String[] names = gameScreen.gameState.playerNames;
                    // Both banners are sized to at most 1.0 × 0.2 units. The name at index 1 goes
                    // to phaseBanner and the one at index 0 to playerBanner.
                    phaseBanner.texture = loadBitmapSprite(names[1], -1, Typeface.NORMAL, 1.0f, 0.2f, 20.0f);
                    playerBanner.texture = loadBitmapSprite(names[0], -1, Typeface.NORMAL, 1.0f, 0.2f, 20.0f);
                    // Only this reload path sets surfaceReady in this method; on a first load, the
                    // flag stays false here.
                    surfaceReady = true;
                }
            } catch (IOException e) {
            }
            
            // A reload for a new context leaves the ring as the game set it.
            if (!reloading) {
                drawRing = true;
            }
        }
    }

    /**
     * Runs for every new GL context, so all program and attribute handles are fetched again.
     * Programs from an earlier context are not reused.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the textures, so onSurfaceChanged loads them again.
        reloading = surfaceReady;
        surfaceReady = false;
        // The clear colour is converted from the packed int in clearColor.
        float[] backgroundColor = ColorPalette.toRgba(clearColor);
        
        // LayoutUtils.createProgram also receives the cull, depth and blend capability constants
        // and the source-alpha blend factors. The sprite fragment shader multiplies the texture
        // sample by u_Color.
        spriteProgram = LayoutUtils.createProgram(
            backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3],
            GLES20.GL_CULL_FACE,
            GLES20.GL_DEPTH_TEST,
            GLES20.GL_BLEND,
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
            "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}"
        );
        
        spriteMatrixUniform = GLES20.glGetUniformLocation(spriteProgram, "u_Matrix");
        colorUniform = GLES20.glGetUniformLocation(spriteProgram, "u_Color");
        textureUniform = GLES20.glGetUniformLocation(spriteProgram, "u_TextureUnit");
        positionAttrib = GLES20.glGetAttribLocation(spriteProgram, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(spriteProgram, "a_TextureCoordinates");
        
        // The line program's fragment colour is the vertex colour times u_Color, so the callers
        // pass white to keep each vertex colour as built.
        lineProgram = GlUtil.createProgram(
            "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
            "precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}"
        );
        
        lineMatrixUniform = GLES20.glGetUniformLocation(lineProgram, "u_Matrix");
        lineColorUniform = GLES20.glGetUniformLocation(lineProgram, "u_Color");
        linePositionAttrib = GLES20.glGetAttribLocation(lineProgram, "a_Position");
        lineColorAttrib = GLES20.glGetAttribLocation(lineProgram, "a_Color");
    }

    /**
     * One drawn item: a texture quad, a position and a colour. The animation flags are read by
     * onDrawFrame. position and color are arrays changed in place by the animations, so a caller
     * that passes in an array sees it change.
     */
    public static class Sprite {
        public gl.Sprite texture;
        public float[] position;
        public float[] color;
        /**
         * End point of a slide or return; fromPosition is its start. onDrawFrame reads both but
         * never sets them.
         */
        public float[] targetPosition;
        public float[] fromPosition;
        public boolean fadingIn = false;
        public boolean sliding = false;
        public boolean returning = false;
        public boolean fadingOut = false;
        public boolean flashing = false;
        public boolean pulsing = false;

        public Sprite(gl.Sprite texture, float[] position, float[] color) {
            this.texture = texture;
            this.position = position;
            this.color = color;
        }
    }
}
