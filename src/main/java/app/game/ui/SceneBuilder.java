package app.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.draw.Bridge;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Runs on the GL thread, queued by SceneLoader, because the texture upload needs the current GL
 * context.
 */
public class SceneBuilder implements Runnable {
    public final SceneLoader loader;

    public SceneBuilder(SceneLoader loader) { this.loader = loader; }

    @Override
    public void run() {
        // Build button textures
        TableRenderer2 renderer = loader.tableView.renderer;
        Sprite background = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // One bitmap stacks all four labels: a bid band cellWidth high, then three bands of
        // cellHeight/4. Pixel sizes are GL lengths times screenWidth/2, the same factor used for
        // the label centres.
        Bitmap sprite = Bitmap.createBitmap((int)(renderer.screenWidth * renderer.menuHeight),
                (int)(renderer.screenWidth * (renderer.buttonSize + renderer.menuHeight / 4 * 3) / 2),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sprite);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        //bid button
        renderer.drawScaledLabel(canvas, paint, "Your Bid:", -1,
                renderer.buttonSize * 2, renderer.buttonSize, 12, renderer.screenWidth * renderer.buttonSize / 2, renderer.buttonSize / 2 * renderer.screenWidth / 2);
        //pass 1 button
        renderer.drawScaledLabel(canvas, paint, "Pass 1 card to partner", -1,
                renderer.menuHeight * 2, renderer.menuHeight / 2, 12, renderer.menuHeight * renderer.screenWidth / 2, (renderer.menuHeight / 4 / 2 + renderer.buttonSize) * renderer.screenWidth / 2);
        //pass 2 button
        renderer.drawScaledLabel(canvas, paint, "Pass 2 cards to partner", -1,
                renderer.menuHeight * 2, renderer.menuHeight / 2, 12, renderer.menuHeight * renderer.screenWidth / 2, (renderer.menuHeight / 4 * 3 / 2 + renderer.buttonSize) * renderer.screenWidth / 2);
        //scores button
        String scores = LayoutUtils.startBuilder("Win/Early-Loss Points:   ").append(Bridge.highLimit).append("/")
                .append(Bridge.lowBound).toString();

        renderer.drawScaledLabel(canvas, paint, scores, -1,
                renderer.menuHeight * 2, renderer.menuHeight / 2, 12, renderer.menuHeight * renderer.screenWidth / 2, (5 * (renderer.menuHeight / 4) / 2 + renderer.buttonSize) * renderer.screenWidth / 2);
        float w = renderer.buttonSize;
        float h = renderer.menuHeight;
        // With w 0.4 and h 0.8: total 1.0, bidEdge 0.4, pass1Edge 0.6 and pass2Edge 0.8, with the
        // last band running to 1. A change to any band needs the bitmap size, label centres and
        // these edges changed together.
        float total = w + h / 4 * 3;
        // The bid quad is 2w wide on a bitmap h*screenWidth pixels wide, so its u only reaches
        // w/h, while the 2h-wide rows use the full u range. v 0 is the bitmap's top row, so each
        // quad's top takes the smaller v.
        float texAspect = w / h;
        float bidEdge = w / total;
        float pass1Edge = (w + h / 4) / total;
        float pass2Edge = (h / 4 * 2 + w) / total;
        float half = h / 2;
        float left = -w;
        float bottom = left / 2;
        float top = w / 2;
        float rowLeft = -h;
        float rowBottom = -half / 4;
        float rowTop = half / 4;
        // x, y, u, v for two triangles per button
        float[] f32 = new float[]{
                left, bottom, 0, bidEdge,
                w, bottom, texAspect, bidEdge,
                w, top, texAspect, 0,
                left, bottom, 0, bidEdge,
                w, top, texAspect, 0,
                left, top, 0, 0,
                rowLeft, rowBottom, 0, pass1Edge,
                h, rowBottom, 1, pass1Edge,
                h, rowTop, 1, bidEdge,
                rowLeft, rowBottom, 0, pass1Edge,
                h, rowTop, 1, bidEdge,
                rowLeft, rowTop, 0, bidEdge,
                rowLeft, rowBottom, 0, pass2Edge,
                h, rowBottom, 1, pass2Edge,
                h, rowTop, 1, pass1Edge,
                rowLeft, rowBottom, 0, pass2Edge,
                h, rowTop, 1, pass1Edge,
                rowLeft, rowTop, 0, pass1Edge,
                rowLeft, rowBottom, 0, 1,
                h, rowBottom, 1, 1,
                h, rowTop, 1, pass2Edge,
                rowLeft, rowBottom, 0, 1,
                h, rowTop, 1, pass2Edge,
                rowLeft, rowTop, 0, pass2Edge
        };
        // 96 floats, 4 bytes each
        FloatBuffer triangleBuf = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(384), f32);
        background.width = renderer.menuHeight * 2;
        background.height = total;
        background.vertices = triangleBuf;
        background.textureId = renderer.allocateTextureSlot();
        renderer.textureHandles[background.textureId] =
                TextureLoader.loadTexture(sprite, background.textureId);
        // The bitmap is recycled only after its pixels have been uploaded.
        sprite.recycle();
        // Swap in scene
        renderer.indicatorSprite = background;

        // Show round intro dialog
        renderer.loadRoundDialog(true, loader.showDialog);
        // holding makes the next mode 1 release close the round dialog. interactive is set
        // directly, so showRing is left as it was.
        loader.tableView.touchHandler.holding = true;
        loader.tableView.interactive = true;
    }
}
