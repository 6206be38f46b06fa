/*
 * Hosts image, text and sticker overlay views in a FrameLayout and turns touches on them into
 * move, scale-and-rotate and delete gestures, reported through OnDrawViewListener. Each kind lives
 * in its own list of EditingPanels, with a panel view and its Bounds, and selection is held as an
 * index into those lists. Image and text item views share one touch listener, which acts on the
 * selected index rather than on the touched view. ACTION_DOWN snapshots the item's matrix and
 * picks a mode from where the finger landed. ACTION_MOVE rebuilds the matrix from that snapshot,
 * and updateImageItem or updateTextItem projects the corners and padded bounds through it. The
 * fields width, height, originX, originY, offsetX, offsetY and matrix are shared by whichever item
 * is selected, so an item must be added or selected before touches or setText act on it.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.common.Logger;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.view.image.ImageItemView;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerItemView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.TextItemView;
import com.alrivel.fnediting.clips.DrawingClip;
import com.alrivel.fnediting.clips.ImageClip;
import com.alrivel.fnediting.clips.TextClip;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Only one item's gesture state is live at a time. When both a text index and an image index are
 * set, touches act on the text, because the text branch is checked first.
 */
public class FNDrawView extends FrameLayout {

    /**
     * Gesture mode set on ACTION_DOWN: 1 drags, 2 scales and rotates from the bottom-right handle,
     * 0 does nothing. Mode 0 holds before the first touch and after a delete.
     */
    private int mode;

    /**
     * Unscaled size of the selected item. updateImageItem and updateTextItem project it through
     * the matrix, so it must match the item whose matrix is current. Add, update, select and the
     * delayed re-measure in setText overwrite it.
     */
    private int width;
    private int height;
    /**
     * Position of the clip last given to an add or update method; it is the translation applied
     * before that clip's scale and rotation.
     */
    private float originX;
    private float originY;
    /**
     * Absolute position sent to onPositionChanged. Add, update and select reset it to the clip
     * position, and each finished drag adds its net translation.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Indexes into imageItems, stickerItems and textItems; -1 means nothing selected. They are
     * used with List.get without bounds checks, so a stale index throws IndexOutOfBoundsException.
     */
    private int selectedImageIndex = -1;
    private int selectedStickerIndex = -1;
    private int selectedTextIndex = -1;

    private ImageItemView imageItem;
    private StickerItemView stickerItem;
    private TextItemView textItem;

    /**
     * matrix is the working transform of the selected item. savedMatrix is its snapshot at touch
     * down. Each move restarts from the snapshot, so the result depends only on where the finger
     * is now relative to where it went down, not on how many move events arrived.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * Pivot for scale and rotation: midpoint of the item's topLeft and bottomRight corners,
     * captured when the handle is pressed.
     */
    private PointF center;

    /**
     * Angle of the finger around center, and the distance from center to bottomRight, both at
     * touch down. A move compares against them to get the relative rotation and scale factor.
     */
    private float startAngle;
    private float startScale;

    private PointF touchStart = new PointF();

    private OnDrawViewListener listener;

    /**
     * Last ACTION_DOWN time per item view, for double-tap detection. Weak keys let a removed view
     * be collected even if its entry is never cleared.
     */
    private WeakHashMap<View, Long> tapTimes = new WeakHashMap<>();
    private int tapCount = 0;

    public FNDrawView(Context context) {
        super(context);
    }

    public FNDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Returns true for every event so the touched view keeps receiving the MOVE and UP events of
     * the gesture. The v argument only keys the tap times; all geometry comes from the selected
     * index.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the touched item view and truncated to whole pixels
            // before being stored as floats, e.g. 12.7 becomes 12.0.
            float x = (int) event.getX();
            float y = (int) event.getY();
            Rect scaleArea, deleteArea;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set(x, y);
                    // Text is checked before image, so a selected text item captures the gesture
                    // even if an image index is also set.
                    if (selectedTextIndex != -1) {
                        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
                            textItem = textItems.get(selectedTextIndex).getTextPanel();
                            matrix = textItems.get(selectedTextIndex).getTextPanel().getMatrix();
                            savedMatrix.set(matrix);
                            mode = 1;
                            // Double tap: the first down has no stored time and sets the count to
                            // 1. A second down 400 ms later is under the 1000 ms limit and raises
                            // the count to 2, which fires onItemSelected. It then resets the count
                            // and clears all stored times, so a third tap starts a fresh sequence.
                            Long prevTime = tapTimes.get(textItem);
                            long now = SystemClock.uptimeMillis();
                            tapTimes.put(textItem, now);

                            if (prevTime == null) {
                                tapCount = 1;
                            } else if (now - prevTime < 1000) {
                                // Double tap
                                tapCount++;
                                if (tapCount >= 2) {
                                    tapCount = 0;
                                    tapTimes.clear();
                                    if (listener != null)
                                        listener.onItemSelected(selectedTextIndex);
                                }
                            } else {
                                // Too slow
                                tapCount = 1;
                            }

                            // Each handle is a 100 by 100 px square centered on a corner:
                            // bottomRight scales and rotates, topLeft deletes. For bottomRight
                            // (400, 300) the square is (350, 250) to (450, 350). The scale handle
                            // is tested first, so it wins where the two squares overlap.
                            scaleArea = new Rect((int) textItem.bottomRight.x - 50, (int) textItem.bottomRight.y - 50, (int) textItem.bottomRight.x + 50, (int) textItem.bottomRight.y + 50);
                            deleteArea = new Rect((int) textItem.topLeft.x - 50, (int) textItem.topLeft.y - 50, (int) textItem.topLeft.x + 50, (int) textItem.topLeft.y + 50);
                            if (scaleArea.contains((int) x, (int) y)) {
                                // startScale is half the current diagonal. The scale factor on
                                // move is the finger's distance from center over this value.
                                center = midpoint(textItem.topLeft, textItem.bottomRight);
                                startScale = distance(center, textItem.bottomRight);
                                startAngle = angleBetween(center, touchStart);
                                mode = 2;
                            } else if (deleteArea.contains((int) x, (int) y)) {
                                // Mode 0 and the cleared index keep the following MOVE events of
                                // this gesture from touching the removed item. removeText shifts
                                // later text items down by one index.
                                mode = 0;
                                removeText(selectedTextIndex);
                                selectedTextIndex = -1;
                            }
                        }
                    } else if (selectedImageIndex != -1) {
                        // Same handle logic as the text branch, but without double-tap detection.
                        if (imageItems.get(selectedImageIndex).getStickerPanel() != null) {
                            imageItem = imageItems.get(selectedImageIndex).getStickerPanel();
                            matrix = imageItems.get(selectedImageIndex).getStickerPanel().getMatrix();
                            savedMatrix.set(matrix);
                            mode = 1;

                            scaleArea = new Rect((int) imageItem.bottomRight.x - 50, (int) imageItem.bottomRight.y - 50, (int) imageItem.bottomRight.x + 50, (int) imageItem.bottomRight.y + 50);
                            deleteArea = new Rect((int) imageItem.topLeft.x - 50, (int) imageItem.topLeft.y - 50, (int) imageItem.topLeft.x + 50, (int) imageItem.topLeft.y + 50);
                            if (scaleArea.contains((int) x, (int) y)) {
                                center = midpoint(imageItem.topLeft, imageItem.bottomRight);
                                startScale = distance(center, imageItem.bottomRight);
                                startAngle = angleBetween(center, touchStart);
                                mode = 2;
                            } else if (deleteArea.contains((int) x, (int) y)) {
                                mode = 0;
                                removeImage(selectedImageIndex);
                                selectedImageIndex = -1;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Offsets accumulate the net drag applied to the matrix from down to up, on top
                    // of the clip's position set by add, update or select. The listener receives
                    // absolute coordinates, not the delta.
                    if (mode == 1 && (selectedTextIndex != -1 || selectedImageIndex != -1)) {
                        float[] moved = new float[9];
                        float[] saved = new float[9];
                        matrix.getValues(moved);
                        savedMatrix.getValues(saved);
                        // Example: translation X is 100 in the snapshot and 160 after the drag, so
                        // offsetX grows by 60. From a clip position of 100 it becomes 160.
                        offsetX += moved[Matrix.MTRANS_X] - saved[Matrix.MTRANS_X];
                        offsetY += moved[Matrix.MTRANS_Y] - saved[Matrix.MTRANS_Y];
                        if (listener != null)
                            listener.onPositionChanged(offsetX, offsetY);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedTextIndex != -1) {
                        if (mode == 1) {
                            // A drag is applied only while the finger is more than 50 px from the
                            // left and right edges of the design width, and more than 100 px from
                            // its top and bottom. Outside that margin the matrix keeps the last
                            // accepted translation.
                            if (x < MyApplication.designWidth - 50 && x > 50 &&
                                    y > 100 && y < MyApplication.designHeight - 100) {
                                // Starting from the snapshot makes the translation equal to the
                                // total finger travel. Down at (200, 200) and move to (230, 190)
                                // gives postTranslate(30, -10).
                                matrix.set(savedMatrix);
                                float dx = x - touchStart.x;
                                float dy = y - touchStart.y;
                                matrix.postTranslate(dx, dy);
                            }
                        } else if (mode == 2) {
                            // Moves within 10 px of the touch-down point leave the matrix
                            // unchanged. Beyond that, scale is the distance from center over
                            // startScale: 150 / 100 gives 1.5. angle is how far the finger has
                            // turned around center since down. Both are applied about center on
                            // top of the snapshot.
                            PointF xy = new PointF(x, y);
                            float spacing = FNDrawView.this.distance(touchStart, xy);
                            float angle = angleBetween(center, xy) - startAngle;

                            if (spacing > 10f) {
                                float scale = distance(center, xy) / startScale;
                                matrix.set(savedMatrix);
                                matrix.postScale(scale, scale, center.x, center.y);
                                matrix.postRotate(angle, center.x, center.y);
                            }
                        }
                        if (listener != null) {
                            float[] points = new float[9];
                            matrix.getValues(points);


                            // points[1] is the skew-x entry, which for rotation θ at scale s is
                            // -s·sinθ, and points[0] is s·cosθ. atan2 therefore gives -θ, rounded
                            // to whole degrees, and 360 minus that, mod 360, gives θ in [0, 360).
                            // Example: a 30° rotation gives atan2 = -30, then 390 % 360 = 30. A
                            // -30° rotation gives 330.
                            float rotate = (360.0F - (Math.round(Math.atan2(points[1], points[0]) * (180 / Math.PI)))) % 360.0F;
                            listener.onRotationChanged(rotate);

                            // The scale-x and skew-y entries are s·cosθ and s·sinθ, so their
                            // hypotenuse is s whatever the rotation. Scale 2 rotated 90° gives
                            // entries 0 and 2, and the result is 2.
                            float scaleX = points[Matrix.MSCALE_X];
                            float scaleY = points[Matrix.MSKEW_Y];
                            float scale = (float) Math.sqrt(scaleX * scaleX + scaleY * scaleY);
                            listener.onScaleChanged(scale);

                            Logger.log("FNDrawView", matrix.toString());
                        }

                        // Recomputes corners and bounds from the new matrix and stores the matrix
                        // on the panel, so the handle squares on the next ACTION_DOWN follow the
                        // item.
                        if (mode != 0) {
                            if (textItems.get(selectedTextIndex).getTextPanel() != null) {
                                textItem = textItems.get(selectedTextIndex).getTextPanel();
                                updateTextItem(matrix, textItem);

                            }
                        }

                    } else if (selectedImageIndex != -1) {
                        if (mode == 1) {
                            if (x < MyApplication.designWidth - 50 && x > 50 &&
                                    y > 100 && y < MyApplication.designHeight - 100) {
                                matrix.set(savedMatrix);
                                float dx = x - touchStart.x;
                                float dy = y - touchStart.y;
                                matrix.postTranslate(dx, dy);
                            }
                        } else if (mode == 2) {
                            PointF xy = new PointF(x, y);
                            float spacing = FNDrawView.this.distance(touchStart, xy);
                            float angle = angleBetween(center, xy) - startAngle;

                            if (spacing > 10f) {
                                float scale = distance(center, xy) / startScale;
                                matrix.set(savedMatrix);
                                matrix.postScale(scale, scale, center.x, center.y);
                                matrix.postRotate(angle, center.x, center.y);
                            }
                        }
                        if (listener != null) {
                            float[] points = new float[9];
                            matrix.getValues(points);


                            float rotate = (360.0F - (Math.round(Math.atan2(points[1], points[0]) * (180 / Math.PI)))) % 360.0F;
                            listener.onRotationChanged(rotate);

                            float scaleX = points[Matrix.MSCALE_X];
                            float scaleY = points[Matrix.MSKEW_Y];
                            float scale = (float) Math.sqrt(scaleX * scaleX + scaleY * scaleY);
                            listener.onScaleChanged(scale);
                        }
                        if (mode != 0) {
                            if (selectedImageIndex != -1) {
                                if (imageItems.get(selectedImageIndex).getStickerPanel() != null) {
                                    imageItem = imageItems.get(selectedImageIndex).getStickerPanel();
                                    updateImageItem(matrix, imageItem);
                                }
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    };

    private List<EditingPanels> imageItems = new ArrayList<>();
    private List<EditingPanels> textItems = new ArrayList<>();
    private List<EditingPanels> stickerItems = new ArrayList<>();

    /**
     * Euclidean distance; (0, 0) and (3, 4) give 5.
     */
    private float distance(PointF p1, PointF p2) {
        float x = p1.x - p2.x;
        float y = p1.y - p2.y;
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Angle in degrees of the vector from point2 to point1, in (-180, 180]. Callers subtract two
     * such angles with the same argument order, so only the change matters. A jump across ±180
     * shifts the result by 360, which postRotate treats as the same turn.
     */
    private float angleBetween(PointF point1, PointF point2) {
        double deltaX = point1.x - point2.x;
        double deltaY = point1.y - point2.y;
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Maps the local box (0, 0) to (width, height) through the matrix to get the four corners. For
     * example, a pure translation of (100, 50) with width 200 and height 80 gives corners (100,
     * 50), (300, 50), (100, 130) and (300, 130). The result is written to the panel at
     * selectedImageIndex, so the passed item must be that panel, as it is in every caller here.
     */
    private void updateImageItem(Matrix matrix, ImageItemView imageItem) {
        float[] point = new float[9];
        matrix.getValues(point);
        int WIDTH = width;
        int HEIGHT = height;

        // The local origin maps straight to the translation, because each matrix is built with the
        // clip position applied to (0, 0).
        imageItem.topLeft.set(point[Matrix.MTRANS_X],
                point[Matrix.MTRANS_Y]);

        imageItem.topRight.set(point[Matrix.MSCALE_X] * WIDTH +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSKEW_Y] * WIDTH +
                        point[Matrix.MTRANS_Y]);

        imageItem.bottomLeft.set(point[Matrix.MSKEW_X] * HEIGHT +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSCALE_Y] * HEIGHT +
                        point[Matrix.MTRANS_Y]);

        // bottomRight combines both column contributions: x = scaleX·W + skewX·H + transX, and y =
        // skewY·W + scaleY·H + transY.
        imageItem.bottomRight.set(point[Matrix.MSCALE_X] * WIDTH +
                        point[Matrix.MSKEW_X] * HEIGHT +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSKEW_Y] * WIDTH +
                        point[Matrix.MSCALE_Y] * HEIGHT +
                        point[Matrix.MTRANS_Y]);

        // Bounds is the axis-aligned box around all four corners, padded by 30 px on each side.
        // The corners in the example above give left 70, top 20, right 330 and bottom 160. A
        // rotated item still gets an upright box.
        float left = Math.min(imageItem.bottomRight.x,
                Math.min(imageItem.bottomLeft.x,
                        Math.min(imageItem.topLeft.x,
                                imageItem.topRight.x))) - 30;

        float right = Math.max(imageItem.bottomRight.x,
                Math.max(imageItem.bottomLeft.x,
                        Math.max(imageItem.topLeft.x,
                                imageItem.topRight.x))) + 30;

        float top = Math.min(imageItem.bottomRight.y,
                Math.min(imageItem.bottomLeft.y,
                        Math.min(imageItem.topLeft.y,
                                imageItem.topRight.y))) - 30;

        float bottom = Math.max(imageItem.bottomRight.y,
                Math.max(imageItem.bottomLeft.y,
                        Math.max(imageItem.topLeft.y,
                                imageItem.topRight.y))) + 30;

        imageItems.get(selectedImageIndex).getBounds().setLeft(left);
        imageItems.get(selectedImageIndex).getBounds().setTop(top);
        imageItems.get(selectedImageIndex).getBounds().setRight(right);
        imageItems.get(selectedImageIndex).getBounds().setBottom(bottom);

        // Stores the transform on the panel as well, so the next ACTION_DOWN or refresh reads back
        // what this gesture produced.
        imageItems.get(selectedImageIndex).getStickerPanel().setMatrix(matrix);
    }

    /**
     * Same projection as updateImageItem, written to the panel and bounds at selectedTextIndex.
     */
    private void updateTextItem(Matrix matrix, TextItemView textItem) {
        float[] point = new float[9];
        matrix.getValues(point);
        int WIDTH = width;
        int HEIGHT = height;

        textItem.topLeft.set(point[Matrix.MTRANS_X],
                point[Matrix.MTRANS_Y]);

        textItem.topRight.set(point[Matrix.MSCALE_X] * WIDTH +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSKEW_Y] * WIDTH +
                        point[Matrix.MTRANS_Y]);

        textItem.bottomLeft.set(point[Matrix.MSKEW_X] * HEIGHT +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSCALE_Y] * HEIGHT +
                        point[Matrix.MTRANS_Y]);

        textItem.bottomRight.set(point[Matrix.MSCALE_X] * WIDTH +
                        point[Matrix.MSKEW_X] * HEIGHT +
                        point[Matrix.MTRANS_X],
                point[Matrix.MSKEW_Y] * WIDTH +
                        point[Matrix.MSCALE_Y] * HEIGHT +
                        point[Matrix.MTRANS_Y]);

        float left = Math.min(textItem.bottomRight.x,
                Math.min(textItem.bottomLeft.x,
                        Math.min(textItem.topLeft.x,
                                textItem.topRight.x))) - 30;

        float right = Math.max(textItem.bottomRight.x,
                Math.max(textItem.bottomLeft.x,
                        Math.max(textItem.topLeft.x,
                                textItem.topRight.x))) + 30;

        float top = Math.min(textItem.bottomRight.y,
                Math.min(textItem.bottomLeft.y,
                        Math.min(textItem.topLeft.y,
                                textItem.topRight.y))) - 30;

        float bottom = Math.max(textItem.bottomRight.y,
                Math.max(textItem.bottomLeft.y,
                        Math.max(textItem.topLeft.y,
                                textItem.topRight.y))) + 30;

        textItems.get(selectedTextIndex).getBounds().setLeft(left);
        textItems.get(selectedTextIndex).getBounds().setTop(top);
        textItems.get(selectedTextIndex).getBounds().setRight(right);
        textItems.get(selectedTextIndex).getBounds().setBottom(bottom);

        textItems.get(selectedTextIndex).getTextPanel().setMatrix(matrix);
    }

    private PointF midpoint(PointF p1, PointF p2) {
        PointF p = new PointF();
        p.set((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
        return p;
    }

    /**
     * Reloads the working matrix from the selected image panel, snapshots it and reprojects its
     * corners and bounds. This replaces the unrotated box that addImageView and updateImageView
     * write. It does nothing when no image is selected.
     */
    private void refreshImageMatrix() {
        if (selectedImageIndex != -1) {
            matrix = imageItems.get(selectedImageIndex).getStickerPanel().getMatrix();
            savedMatrix.set(matrix);
            updateImageItem(matrix, imageItems.get(selectedImageIndex).getStickerPanel());

        }
    }

    /**
     * Text counterpart of refreshImageMatrix. setText and setTextTypeface also call it after
     * re-measuring, so the bounds follow the new text size.
     */
    private void refreshTextMatrix() {
        if (selectedTextIndex != -1) {
            matrix = textItems.get(selectedTextIndex).getTextPanel().getMatrix();
            savedMatrix.set(matrix);
            updateTextItem(matrix, textItems.get(selectedTextIndex).getTextPanel());
        }
    }

    /**
     * Creates the image overlay from the clip and builds its transform: translate to the clip
     * position, then scale and rotate about the clip's center, that is the position plus half the
     * size. Example: position (100, 100), size 200 by 100, scale 2 gives a center of (200, 150),
     * and the top-left corner maps to (0, 50).
     */
    private void addImageView(ImageClip imageClip) {
        imageItem = new ImageItemView(getContext());
        imageItem.addImageView((ImageView) imageClip.createView(getContext()), imageClip.getWidth(), imageClip.getHeight());
        addView(imageItem);

        width = imageClip.getWidth();
        height = imageClip.getHeight();

        originX = imageClip.getPositionX();
        originY = imageClip.getPositionY();

        offsetX = originX;
        offsetY = originY;

        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(originX, originY);
        matrix.postScale(imageClip.getScale(), imageClip.getScale(), originX + imageClip.getWidth() / 2.0F, originY + imageClip.getHeight() / 2.0F);
        matrix.postRotate(imageClip.getRotate(), originX + imageClip.getWidth() / 2.0F, originY + imageClip.getHeight() / 2.0F);

        imageItem.setMatrix(matrix);

        // Corners and bounds start as the untransformed box. addImage calls refreshImageMatrix
        // right after, which replaces them with the projected values.
        imageItem.topLeft.set(originX, originY);
        imageItem.topRight.set(originX + width, originY);
        imageItem.bottomLeft.set(originX, originY + height);
        imageItem.bottomRight.set(originX + width, originY + height);

        Bounds bounds = new Bounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + width);
        bounds.setBottom(originY + height);

        EditingPanels editingPanels = new EditingPanels();
        editingPanels.setStickerPanel(imageItem);
        editingPanels.setBounds(bounds);
        imageItems.add(editingPanels);
        imageItem.setOnTouchListener(touchListener);

        // The new image becomes the selection and the text selection is cleared, so later touches
        // reach the image branch.
        selectedImageIndex = imageItems.size() - 1;
        selectedTextIndex = -1;
    }

    /**
     * Text counterpart of addImageView. It does not clear selectedImageIndex, but the touch
     * listener checks text first, so the new text still gets the gestures.
     */
    private void addTextView(TextClip textClip) {
        textItem = new TextItemView(getContext());
        textItem.addTextView((TextView) textClip.createView(getContext()), textClip.getWidth(), textClip.getHeight());
        addView(textItem);

        width = textClip.getWidth();
        height = textClip.getHeight();

        originX = textClip.getPositionX();
        originY = textClip.getPositionY();

        offsetX = originX;
        offsetY = originY;

        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(originX, originY);
        matrix.postScale(textClip.getScale(), textClip.getScale(), originX + textClip.getWidth() / 2.0F, originY + textClip.getHeight() / 2.0F);
        matrix.postRotate(textClip.getRotate(), originX + textClip.getWidth() / 2.0F, originY + textClip.getHeight() / 2.0F);

        textItem.setMatrix(matrix);

        textItem.topLeft.set(originX, originY);
        textItem.topRight.set(originX + width, originY);
        textItem.bottomLeft.set(originX, originY + height);
        textItem.bottomRight.set(originX + width, originY + height);

        Bounds bounds = new Bounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + width);
        bounds.setBottom(originY + height);

        EditingPanels editingPanels = new EditingPanels();
        editingPanels.setTextPanel(textItem);
        editingPanels.setBounds(bounds);
        textItems.add(editingPanels);
        textItem.setOnTouchListener(touchListener);

        selectedTextIndex = textItems.size() - 1;
    }

    /**
     * Applies a clip's position, size, scale and rotation to the already selected image panel,
     * reusing its Bounds object. selectedImageIndex must be valid, or List.get(-1) throws.
     */
    private void updateImageView(ImageClip imageClip) {
        imageItem = imageItems.get(selectedImageIndex).getStickerPanel();

        width = imageClip.getWidth();
        height = imageClip.getHeight();

        originX = imageClip.getPositionX();
        originY = imageClip.getPositionY();

        offsetX = originX;
        offsetY = originY;

        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(originX, originY);
        matrix.postScale(imageClip.getScale(), imageClip.getScale(), originX + imageClip.getWidth() / 2.0F, originY + imageClip.getHeight() / 2.0F);
        matrix.postRotate(imageClip.getRotate(), originX + imageClip.getWidth() / 2.0F, originY + imageClip.getHeight() / 2.0F);

        imageItem.setMatrix(matrix);

        imageItem.topLeft.set(originX, originY);
        imageItem.topRight.set(originX + width, originY);
        imageItem.bottomLeft.set(originX, originY + height);
        imageItem.bottomRight.set(originX + width, originY + height);

        Bounds bounds = imageItems.get(selectedImageIndex).getBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + width);
        bounds.setBottom(originY + height);

        EditingPanels editingPanels = imageItems.get(selectedImageIndex);
        editingPanels.setStickerPanel(imageItem);
        editingPanels.setBounds(bounds);
    }

    /**
     * Like updateImageView, but it also pushes the clip's text, color and typeface into the
     * selected text panel before rebuilding its matrix.
     */
    private void updateTextView(TextClip textClip) {
        textItem = textItems.get(selectedTextIndex).getTextPanel();

        textItems.get(selectedTextIndex).getTextPanel().setText(textClip.getText());
        textItems.get(selectedTextIndex).getTextPanel().setTextColor(textClip.getTextColor());
        textItems.get(selectedTextIndex).getTextPanel().setTextTypeface(textClip.getTypeface());

        width = textClip.getWidth();
        height = textClip.getHeight();

        originX = textClip.getPositionX();
        originY = textClip.getPositionY();

        offsetX = originX;
        offsetY = originY;

        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(originX, originY);
        matrix.postScale(textClip.getScale(), textClip.getScale(), originX + textClip.getWidth() / 2.0F, originY + textClip.getHeight() / 2.0F);
        matrix.postRotate(textClip.getRotate(), originX + textClip.getWidth() / 2.0F, originY + textClip.getHeight() / 2.0F);

        textItem.setMatrix(matrix);

        textItem.topLeft.set(originX, originY);
        textItem.topRight.set(originX + width, originY);
        textItem.bottomLeft.set(originX, originY + height);
        textItem.bottomRight.set(originX + width, originY + height);

        Bounds bounds = textItems.get(selectedTextIndex).getBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + width);
        bounds.setBottom(originY + height);

        EditingPanels editingPanels = textItems.get(selectedTextIndex);
        editingPanels.setTextPanel(textItem);
        editingPanels.setBounds(bounds);
    }

    /**
     * Resets only the three lists and both selection indices. It calls no removeView, and
     * selectedStickerIndex keeps its value.
     */
    public void clearItems() {
        imageItems.clear();
        textItems.clear();
        stickerItems.clear();
        selectedImageIndex = -1;
        selectedTextIndex = -1;
    }

    /**
     * Clears both selections, then marks only the panel at id as selected and the rest as
     * unselected. Offset and size come from EditingFragment.imageClips at the same index, so that
     * list must stay aligned with imageItems. The matrix is not reloaded here; the next
     * ACTION_DOWN reads it from the panel. An id with no matching panel leaves nothing selected.
     */
    public void selectImage(int id) {
        selectedImageIndex = -1;
        selectedTextIndex = -1;
        for (int i = 0; i < imageItems.size(); i++) {
            EditingPanels editingPanels = imageItems.get(i);
            if (editingPanels.getStickerPanel() != null) {
                if (i == id) {
                    selectedImageIndex = i;
                    offsetX = EditingFragment.imageClips.get(selectedImageIndex).getPositionX();
                    offsetY = EditingFragment.imageClips.get(selectedImageIndex).getPositionY();
                    width = EditingFragment.imageClips.get(selectedImageIndex).getWidth();
                    height = EditingFragment.imageClips.get(selectedImageIndex).getHeight();
                    editingPanels.getStickerPanel().setSelect(true);
                } else {
                    editingPanels.getStickerPanel().setSelect(false);
                }
            }
        }
    }

    /**
     * Stickers get bounds but no matrix and no touch listener. The local width and height shadow
     * the fields, so the selected item's size is kept, but originX and originY are overwritten.
     */
    public void addSticker(DrawingClip drawingClip) {
        stickerItem = new StickerItemView(getContext());
        stickerItem.addBitmap(drawingClip.getBitmap(), drawingClip.getWidth(), drawingClip.getHeight());
        addView(stickerItem);

        int width = drawingClip.getWidth();
        int height = drawingClip.getHeight();

        originX = drawingClip.getPositionX();
        originY = drawingClip.getPositionY();

        Bounds bounds = new Bounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + width);
        bounds.setBottom(originY + height);

        EditingPanels editingPanels = new EditingPanels();
        editingPanels.setFilterPanel(stickerItem);
        editingPanels.setBounds(bounds);
        stickerItems.add(editingPanels);

        selectedStickerIndex = stickerItems.size() - 1;
    }

    /**
     * Order matters: addImageView sets selectedImageIndex, which refreshImageMatrix relies on to
     * find the new panel.
     */
    public void addImage(ImageClip imageClip) {
        addImageView(imageClip);
        refreshImageMatrix();
    }

    public void addText(TextClip textClip) {
        addTextView(textClip);
        refreshTextMatrix();
    }

    /**
     * id indexes imageItems directly, with no null check on the panel.
     */
    public void setImageVisible(boolean value, int id) {
        imageItems.get(id).getStickerPanel().setVisible(value);
    }

    /**
     * Text counterpart of selectImage, reading from EditingFragment.textClips, which must stay
     * aligned with textItems.
     */
    public void selectText(int id) {
        selectedImageIndex = -1;
        selectedTextIndex = -1;
        for (int i = 0; i < textItems.size(); i++) {
            EditingPanels editingPanels = textItems.get(i);
            if (editingPanels.getTextPanel() != null) {
                if (i == id) {
                    selectedTextIndex = i;
                    offsetX = EditingFragment.textClips.get(selectedTextIndex).getPositionX();
                    offsetY = EditingFragment.textClips.get(selectedTextIndex).getPositionY();
                    width = EditingFragment.textClips.get(selectedTextIndex).getWidth();
                    height = EditingFragment.textClips.get(selectedTextIndex).getHeight();
                    editingPanels.getTextPanel().setSelect(true);
                } else {
                    editingPanels.getTextPanel().setSelect(false);
                }
            }
        }
    }

    /**
     * Works on the current image selection, not on an index carried by the clip.
     */
    public void updateImage(ImageClip imageClip) {
        updateImageView(imageClip);
        refreshImageMatrix();
    }

    public void updateText(TextClip textClip) {
        updateTextView(textClip);
        refreshTextMatrix();
    }

    public void setTextVisible(boolean value, int id) {
        textItems.get(id).getTextPanel().setVisible(value);
    }

    /**
     * Removing shifts every later image down one index, so any index a caller keeps for those
     * items must drop by one. selectedImageIndex is not changed here; the touch listener clears it
     * itself after a delete.
     */
    public void removeImage(int id) {
        if (imageItems.get(id).getStickerPanel() != null) {
            removeView(imageItems.get(id).getStickerPanel());
            imageItems.remove(id);
            if (listener != null)
                listener.onItemRemoved(id);
        }
    }

    /**
     * id indexes stickerItems; the sticker view is stored as the filter panel of its
     * EditingPanels.
     */
    public void setStickerVisible(boolean value, int id) {
        stickerItems.get(id).getFilterPanel().setVisible(value);
    }

    /**
     * onItemRemoved gets the same kind of id for images, text and stickers, so the listener must
     * know from context which list it refers to.
     */
    public void removeText(int id) {
        if (textItems.get(id).getTextPanel() != null) {
            removeView(textItems.get(id).getTextPanel());
            textItems.remove(id);
            if (listener != null)
                listener.onItemRemoved(id);
        }
    }

    /**
     * Same removal and index shift as removeImage, applied to stickerItems.
     */
    public void removeSticker(int id) {
        if (stickerItems.get(id).getFilterPanel() != null) {
            removeView(stickerItems.get(id).getFilterPanel());
            stickerItems.remove(id);
            if (listener != null)
                listener.onItemRemoved(id);
        }
    }

    /**
     * Callbacks come from the touch listener and the remove methods. Scale and rotation are sent
     * on every move of a selected item. Position is sent once at the end of a drag. onItemSelected
     * fires on a double tap of a text item.
     */
    public interface OnDrawViewListener {
        void onScaleChanged(float scale);

        void onPositionChanged(float x, float y);

        void onItemRemoved(int id);

        void onRotationChanged(float r);

        void onItemSelected(int id);
    }

    /**
     * The listener is optional; every call site checks it for null.
     */
    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the text at once. After 300 ms on the calling thread's looper, it re-reads the text
     * view's measured size into width and height and refreshes the bounds. The delayed task uses
     * whatever text is selected when it runs, and it stops if nothing is. selectedTextIndex must
     * be valid at call time.
     */
    public void setText(String text) {
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            textItems.get(selectedTextIndex).getTextPanel().setText(text);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedTextIndex == -1) return;
                    width = textItems.get(selectedTextIndex).getTextPanel().getTextViewWidth();
                    height = textItems.get(selectedTextIndex).getTextPanel().getTextViewHeight();
                    refreshTextMatrix();
                }
            }, 300);
        }
    }

    /**
     * Only the color changes, so no re-measure is scheduled.
     */
    public void setTextColor(int color) {
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            textItems.get(selectedTextIndex).getTextPanel().setTextColor(color);
        }
    }

    /**
     * A new typeface can change the measured size, so it schedules the same delayed re-measure and
     * refresh as setText.
     */
    public void setTextTypeface(Typeface typeface) {
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            textItems.get(selectedTextIndex).getTextPanel().setTextTypeface(typeface);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedTextIndex == -1) return;
                    width = textItems.get(selectedTextIndex).getTextPanel().getTextViewWidth();
                    height = textItems.get(selectedTextIndex).getTextPanel().getTextViewHeight();
                    refreshTextMatrix();
                }
            }, 300);

        }
    }
}
