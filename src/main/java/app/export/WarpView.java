/*
 * Previews and applies touch-driven mesh warps on an image, keeping all state in shared static
 * fields. originalPoints holds the rest grid in currentBitmap pixels. warpedPoints holds the
 * displaced grid that onDraw draws currentBitmap through, and scaledPoints holds the same grid
 * scaled to originalBitmap's width, which renderWarped uses. In the touch listener, ACTION_DOWN
 * anchors the touch and pushes history snapshots, and each ACTION_MOVE rebuilds the grid for
 * warpMode and displaces it from rest by the total drag. ACTION_UP then renders the warp into
 * currentBitmap.
 */
package app.export;

import androidx.appcompat.widget.AppCompatImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.valrario.facewarp.Main;

public class WarpView extends AppCompatImageView {
    /**
     * Result of the last renderWarped call from ACTION_UP, also assigned to Main.currentBitmap.
     */
    public static Bitmap warpedBitmap;

    /**
     * Each array holds (gridRows + 1) * (gridColumns + 1) vertices as interleaved x, y pairs, row
     * by row, so row r, column c is vertex r * (gridColumns + 1) + c.
     */
    public static float[] originalPoints;
    public static float[] scaledPoints;
    public static float[] warpedPoints;

    public static int gridRows;
    public static int gridColumns;
    public static int meshSize = 20;
    public static int dragDivisor = 5;
    public static int influence = 5;

    public static Paint paint;
    /**
     * touchDownX and touchDownY anchor the gesture from ACTION_DOWN, while touchX and touchY
     * follow the latest ACTION_MOVE; all are compared directly with mesh coordinates in
     * currentBitmap pixels.
     */
    public static float touchDownX = 1.0F;
    public static float touchX = 1.0F;
    public static float touchDownY = 1.0F;
    public static float touchY = 1.0F;

    /**
     * Moves every inner vertex in the drag direction, scaled by a linear falloff around the
     * touch-down point, while border vertices stay put so the image edges stay pinned. With a
     * 400-pixel width, 20 columns, dragDivisor 10 and influence 2, a 150-pixel horizontal drag
     * gives stepX 15, inside the 20-pixel limit, so offsetX is 30; a vertex 10 pixels from the
     * touch has falloff 1 - 10/40 = 0.75 and moves 22.5 pixels.
     */
    public static void applyDrag(float deltaX, float deltaY) {
        float stepX = deltaX / Math.max(dragDivisor, 1);
        float stepY = deltaY / Math.max(dragDivisor, 1);
        float width = Main.currentBitmap.getWidth();
        float height = Main.currentBitmap.getHeight();
        // scale maps currentBitmap pixels onto originalBitmap pixels, so scaledPoints can drive
        // the full-size render.
        float scale = Main.originalBitmap.getWidth() / width;
        // the step is limited to one grid cell in each direction, then doubled
        double offsetX = Math.max(Math.min(stepX, width / gridColumns), width * -1.0F / gridColumns) * 2.0F;
        double offsetY = Math.max(Math.min(stepY, height / gridRows), height * -1.0F / gridRows) * 2.0F;
        int index = 0;

        for (int row = 0; row <= gridRows; row++) {
            for (int column = 0; column <= gridColumns; column++) {
                int offset = index * 2;
                float pointY = originalPoints[offset + 1];
                float pointX = originalPoints[offset];
                double distance = Math.pow(Math.pow(touchDownY - pointY, 2.0D) + Math.pow(touchDownX - pointX, 2.0D), 0.5D);
                // weight falls linearly from 1 at the touch point to 0 at "influence" cells away
                double slope = -1.0F / (influence * width / gridColumns);
                double falloff = Math.max(0.0D, slope * distance + 1.0D);
                float newY = (float) (offsetY * falloff + pointY);
                float newX = (float) (falloff * offsetX + pointX);
                if (row != 0 && row != gridRows && column != 0 && column != gridColumns) {
                    setPoint(warpedPoints, index, newX, newY);
                    setPoint(scaledPoints, index, newX * scale, newY * scale);
                }
                index++;
            }
        }

    }

    /**
     * Draws originalBitmap back onto itself through scaledPoints, so the warp is applied at full
     * resolution and builds up in originalBitmap across gestures. The ARGB_8888 copy serves as the
     * source, so the draw never reads pixels it is overwriting. Canvas needs originalBitmap to be
     * mutable, and the caller gets Main.fitBitmap's result.
     */
    public static Bitmap renderWarped() {
        Canvas canvas = new Canvas(Main.originalBitmap);
        canvas.setBitmap(Main.originalBitmap);
        canvas.drawBitmapMesh(Main.originalBitmap.copy(Bitmap.Config.ARGB_8888, true), gridColumns, gridRows, scaledPoints, 0, null, 0, paint);
        return Main.fitBitmap(Main.originalBitmap, true);
    }

    public static void setPoint(float[] points, int index, float x, float y) {
        int offset = index * 2;
        points[offset] = x;
        points[offset + 1] = y;
    }

    /**
     * Puts all three arrays back at rest, with columns width / gridColumns apart and rows height /
     * gridRows apart. For a 400x600 bitmap with 20 columns and 30 rows that gives 21 * 31 = 651
     * vertices, or 1302 floats, spaced 20 pixels both ways. gridRows and gridColumns must already
     * be set.
     */
    public static void resetMesh() {
        float scale = (float) Main.originalBitmap.getWidth() / Main.currentBitmap.getWidth();
        warpedPoints = new float[(gridRows + 1) * (gridColumns + 1) * 2];
        originalPoints = new float[(gridRows + 1) * (gridColumns + 1) * 2];
        scaledPoints = new float[(gridRows + 1) * (gridColumns + 1) * 2];
        float width = Main.currentBitmap.getWidth();
        float height = Main.currentBitmap.getHeight();
        int index = 0;

        for (int row = 0; row <= gridRows; ++row) {
            float y = row * height / gridRows;

            for (int column = 0; column <= gridColumns; ++column) {
                float x = column * width / gridColumns;
                setPoint(originalPoints, index, x, y);
                setPoint(warpedPoints, index, x, y);
                setPoint(scaledPoints, index, x * scale, y * scale);
                ++index;
            }
        }

    }

    /**
     * Modes 0 to 2 set 20 columns, dragDivisor 10 and influence 2, 4 or 8; modes 3 and 4 set 50,
     * 25 and 50; mode 5 sets 30, 30 and 10. Any other warpMode keeps the previous values.
     */
    public static void updateGrid() {
        switch (Main.warpMode) {
            case 0:
                meshSize = 20;
                dragDivisor = (int) (0.5F * meshSize);
                influence = 2;
                break;
            case 1:
                meshSize = 20;
                dragDivisor = (int) (0.5F * meshSize);
                influence = 4;
                break;
            case 2:
                meshSize = 20;
                dragDivisor = (int) (0.5F * meshSize);
                influence = 8;
                break;
            case 3:
                meshSize = 50;
                dragDivisor = (int) (0.5F * meshSize);
                influence = 50;
                break;
            case 4:
                meshSize = 50;
                dragDivisor = (int) (0.5F * meshSize);
                influence = 50;
                break;
            case 5:
                meshSize = 30;
                dragDivisor = meshSize;
                influence = 10;
        }

        gridColumns = meshSize;
        // Rows follow the aspect ratio through integer division: a 400-wide, 600-high bitmap with
        // 20 columns gets 600 * 20 / 400 = 30 rows, so cells come out near square.
        gridRows = Main.currentBitmap.getHeight() * gridColumns / Main.currentBitmap.getWidth();
        resetMesh();
    }

    public WarpView(Context context) {
        super(context, null, 0);
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3.0F);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(100.0F);
        // Main.currentBitmap and Main.originalBitmap must exist before a WarpView is built.
        updateGrid();
        resetMesh();
    }

    /**
     * Returns a copy of the last slot, then shifts copies toward the end of editHistory and leaves
     * slot 0 unchanged.
     */
    public static Bitmap popHistory() {
        Bitmap last = Main.editHistory[Main.editHistory.length - 1].copy(Bitmap.Config.RGB_565, true);
        // Walking from the end means each slot is read before it is overwritten: [a, b, c] becomes
        // [a, a, b] and c is returned. sourceHistory is not touched.
        for (int index = Main.editHistory.length - 1; index > 0; --index) {
            Main.editHistory[index] = Main.editHistory[index - 1].copy(Bitmap.Config.RGB_565, true);
        }

        return last;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Live preview: currentBitmap is drawn through warpedPoints over whatever the image view
        // drew, and the bitmap's pixels stay unchanged until ACTION_UP.
        canvas.drawBitmapMesh(Main.currentBitmap, gridColumns, gridRows, warpedPoints, 0, null, 0, paint);
    }

    public static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While Main.busy is set, as SaveImageTask sets it, every touch is declined.
            if (Main.busy) {
                return false;
            }

            // The mask drops the pointer index.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    resetMesh();
                    // With three slots, slot 2 moves to slot 1, the new snapshot goes to slot 2 and
                    // slot 0 is left unchanged.
                    for (int index = 1; index < Main.editHistory.length - 1; index++) {
                        Main.editHistory[index] = Main.editHistory[index + 1].copy(Bitmap.Config.RGB_565, true);
                    }
                    Main.editHistory[Main.editHistory.length - 1] = Main.currentBitmap.copy(Bitmap.Config.RGB_565, true);
                    for (int index = 1; index < Main.editHistory.length - 1; index++) {
                        Main.sourceHistory[index] = Main.sourceHistory[index + 1].copy(Bitmap.Config.RGB_565, true);
                    }
                    Main.sourceHistory[Main.sourceHistory.length - 1] = Main.originalBitmap.copy(Bitmap.Config.RGB_565, true);
                    // Returning true for ACTION_DOWN keeps the gesture's later MOVE and UP events
                    // coming to this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    // If no ACTION_MOVE came, scaledPoints is still the rest grid from
                    // ACTION_DOWN, so the render adds no distortion.
                    warpedBitmap = renderWarped();
                    // Putting warpedPoints back at rest keeps onDraw from applying the warp a
                    // second time over the rendered bitmap.
                    resetMesh();
                    Main.currentBitmap = warpedBitmap;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getX();
                    touchY = event.getY();
                    // updateGrid resets the mesh, so each move displaces the rest grid by the
                    // total drag since touch-down rather than adding to the previous move.
                    updateGrid();
                    switch (Main.warpMode) {
                        case 0:
                        case 1:
                        case 2:
                            applyDrag(touchX - touchDownX, touchY - touchDownY);
                            break;
                        case 3: {
                            // vertical drag turns the points around the touch point
                            float stepY = (touchY - touchDownY) / Math.max(dragDivisor, 1);
                            float width = Main.currentBitmap.getWidth();
                            float height = Main.currentBitmap.getHeight();
                            float scale = Main.originalBitmap.getWidth() / width;
                            // Only the vertical drag counts, limited to two cell heights each way
                            // and then doubled. At 400x600 with 50 columns, 75 rows, dragDivisor
                            // 25 and influence 50, a 100-pixel drag gives stepY 4 and amount 8; a
                            // vertex 200 pixels away has falloff 0.5 and moves 4 pixels.
                            double amount = Math.max(Math.min(stepY, height * 2.0F / gridRows), height * -2.0F / gridRows) * 2.0F;
                            int index = 0;
                            for (int row = 0; row <= gridRows; row++) {
                                for (int column = 0; column <= gridColumns; column++) {
                                    int offset = index * 2;
                                    float pointY = originalPoints[offset + 1];
                                    float pointX = originalPoints[offset];
                                    double distance = Math.pow(Math.pow(touchDownY - pointY, 2.0) + Math.pow(touchDownX - pointX, 2.0), 0.5);
                                    double slope = -1.0F / (influence * width / gridColumns);
                                    double falloff = Math.max(0.0, slope * distance + 1.0);
                                    // atan2 gives the direction from the vertex to the touch
                                    // point. Adding a quarter turn makes the move tangential, and
                                    // the sign of the drag sets which way round it goes.
                                    double angle = Math.atan2(touchDownY - pointY, touchDownX - pointX);
                                    double shift = falloff * amount;
                                    double turned = angle + Math.PI / 2.0;
                                    float newX = (float) (Math.cos(turned) * shift + pointX);
                                    float newY = (float) (Math.sin(turned) * shift + pointY);
                                    if (row != 0 && row != gridRows && column != 0 && column != gridColumns) {
                                        setPoint(warpedPoints, index, newX, newY);
                                        setPoint(scaledPoints, index, newX * scale, newY * scale);
                                    }
                                    index++;
                                }
                            }
                            break;
                        }
                        case 4: {
                            // points move along the line to the touch point, by the drag length
                            float stepX = (touchX - touchDownX) / Math.max(dragDivisor, 1);
                            float stepY = (touchY - touchDownY) / Math.max(dragDivisor, 1);
                            float width = Main.currentBitmap.getWidth();
                            float height = Main.currentBitmap.getHeight();
                            float scale = Main.originalBitmap.getWidth() / width;
                            double offsetX = Math.max(Math.min(stepX, width * 2.0F / gridColumns), width * -2.0F / gridColumns) * 2.0F;
                            double offsetY = Math.max(Math.min(stepY, height * 2.0F / gridRows), height * -2.0F / gridRows) * 2.0F;
                            // amount is never positive and ignores the drag direction, so vertices
                            // move away from the touch point by a power of the drag length:
                            // offsets 16 and 12 give 400 to the power 0.4, about 11 pixels before
                            // falloff.
                            double amount = -Math.pow(Math.pow(offsetY, 2.0) + Math.pow(offsetX, 2.0), 0.4);
                            int index = 0;
                            for (int row = 0; row <= gridRows; row++) {
                                for (int column = 0; column <= gridColumns; column++) {
                                    int offset = index * 2;
                                    float pointY = originalPoints[offset + 1];
                                    float pointX = originalPoints[offset];
                                    double distance = Math.pow(Math.pow(touchDownY - pointY, 2.0) + Math.pow(touchDownX - pointX, 2.0), 0.5);
                                    double slope = -1.0F / (influence * width / gridColumns);
                                    double falloff = Math.max(0.0, slope * distance + 1.0);
                                    double angle = Math.atan2(touchDownY - pointY, touchDownX - pointX);
                                    double shift = falloff * amount;
                                    float newX = (float) (Math.cos(angle) * shift + pointX);
                                    float newY = (float) (Math.sin(angle) * shift + pointY);
                                    if (row != 0 && row != gridRows && column != 0 && column != gridColumns) {
                                        setPoint(warpedPoints, index, newX, newY);
                                        setPoint(scaledPoints, index, newX * scale, newY * scale);
                                    }
                                    index++;
                                }
                            }
                            break;
                        }
                        case 5: {
                            // wave distortion weighted by each point's distance from the image centre
                            float stepX = (touchX - touchDownX) / Math.max(dragDivisor, 1);
                            float stepY = (touchY - touchDownY) / Math.max(dragDivisor, 1);
                            float width = Main.currentBitmap.getWidth();
                            float height = Main.currentBitmap.getHeight();
                            float scale = Main.originalBitmap.getWidth() / width;
                            int index = 0;
                            for (int row = 0; row <= gridRows; row++) {
                                for (int column = 0; column <= gridColumns; column++) {
                                    int offset = index * 2;
                                    float pointY = originalPoints[offset + 1];
                                    float pointX = originalPoints[offset];
                                    float halfWidth = width / 2.0F;
                                    float halfHeight = height / 2.0F;
                                    float fromCenterX = pointX - halfWidth;
                                    // weightX is 3 on the centre column and 0 on the left and
                                    // right edges, and weightY is -3 on the centre row and 0 at
                                    // top and bottom. Edge vertices therefore keep their
                                    // perpendicular coordinate, even though this mode writes
                                    // border vertices too.
                                    float weightX = -3.0F / halfWidth / halfWidth * fromCenterX * fromCenterX + 3.0F;
                                    float fromCenterY = pointY - halfHeight;
                                    float weightY = 3.0F / halfHeight / halfHeight * fromCenterY * fromCenterY - 3.0F;
                                    double distance = Math.pow(Math.pow(touchDownY - pointY, 2.0) + Math.pow(touchDownX - pointX, 2.0), 0.5);
                                    // damping is 1 at the touch point and grows by 1 per image
                                    // height of distance. For a centre vertex with the touch there
                                    // and a 60-pixel rightward drag at dragDivisor 30, stepX is 2
                                    // and stepY is 0, so x moves cos(0) * 6 = 6 and y does not
                                    // move. A purely vertical drag moves nothing.
                                    double damping = distance / height + 1.0;
                                    double shiftX = weightX * stepX;
                                    double angleX = weightX * stepY;
                                    float newX = (float) (Math.cos(angleX / damping) * shiftX / damping + pointX);
                                    double shiftY = weightY * stepY;
                                    double angleY = stepX * weightY;
                                    float newY = (float) (Math.sin(angleY / damping) * shiftY / damping + pointY);
                                    setPoint(warpedPoints, index, newX, newY);
                                    setPoint(scaledPoints, index, newX * scale, newY * scale);
                                    index++;
                                }
                            }
                            break;
                        }
                    }
                    break;
                default:
                    // Other actions, ACTION_CANCEL among them, are declined without a render or
                    // redraw.
                    return false;
            }

            // Dropping the drawing cache and invalidating makes the view run onDraw again with the
            // new warpedPoints.
            view.destroyDrawingCache();
            view.invalidate();
            return true;
        }
    };


}
