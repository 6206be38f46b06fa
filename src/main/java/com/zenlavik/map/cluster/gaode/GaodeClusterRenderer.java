/*
 * Draws the AMap marker icons for clusters and single items as a numbered disc. One off-screen
 * FrameLayout with a centered TextView is built once in the constructor and reused. createIcon
 * writes the count into the label, measures and lays out the container, then paints it into a
 * square bitmap. The two onBefore hooks set that bitmap as the marker icon, centered on the
 * position, and shouldRenderAsCluster decides which hook runs.
 */
package com.zenlavik.map.cluster.gaode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MarkerOptions;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeCluster;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.GaodeClusterManager;
import com.zenlavik.map.cluster.gaode.maps.android.clustering.view.DefaultClusterRenderer;

public class GaodeClusterRenderer<E> extends DefaultClusterRenderer<GaodeClusterItem<E>> {

    private FrameLayout container;
    private TextView label;

    public GaodeClusterRenderer(Context context, AMap map, GaodeClusterManager<GaodeClusterItem<E>> clusterManager) {
        super(context, map, clusterManager);

        // One Paint is shared by every onDraw call, and its style, color and stroke are set again
        // on each draw.
        final Paint paint = new Paint();
        container = new FrameLayout(context) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // canvas.getWidth() / 2 is integer division, so a 61 px square gives cx = cy = 30.
                // The radius is then cut to 90%, leaving a margin for the outline.
                float radius = canvas.getWidth() / 2;
                float cx = radius;
                float cy = cx;
                radius *= 0.9F;
                // The outline width is one twelfth of the radius and at least 1 px, so a 27 px
                // radius gives 2 px.
                int padding = (int) (radius / 12);
                if(padding < 1) {
                    padding = 1;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(0xFFFF3F00);
                canvas.drawCircle(cx, cy, radius, paint);
                // The outline is drawn after the fill so it sits on the fill's edge. View.draw
                // runs this onDraw before drawing children, so the label text lands on top of the
                // disc.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF000000);
                paint.setStrokeWidth(padding);
                canvas.drawCircle(cx, cy, radius, paint);
            }
        };
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        label = new TextView(context);
        label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(label);

        // This must run after the label exists. The size is in scaled pixels and applies to every
        // icon built afterwards.
        setTextSize(20);
    }

    private Bitmap createIcon(int size) {

        // The shared label and container are overwritten on each call, so icons are built one at a
        // time and each call replaces the previous text.
        label.setText(String.valueOf(size));

        // UNSPECIFIED lets the label take its natural size for the current text.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(measureSpecWidth, measureSpecWidth);

        Bitmap bitmap;
        int width = label.getMeasuredWidth();
        int height = label.getMeasuredHeight();

        int size2 = 0;

        // The side is 1.1 times the larger of 1.1 × width and height. A 50×40 label gives w = 55,
        // so a 60 px square; a 30×40 label gives 44.
        int w = (int) (width * 1.1f);
        if(w > height) {
            size2 = (int) (w * 1.1f);
        } else {
            size2 = (int) (height * 1.1f);
        }

        // Laying out at the square size lets the FrameLayout place the label in the middle by its
        // CENTER gravity.
        container.layout(0, 0, size2, size2);

        bitmap = Bitmap.createBitmap(size2, size2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        container.draw(canvas);
        return bitmap;
    }

    public void setTextSize(float size) {
        label.setTextSize(size);
    }

    @Override
    protected void onBeforeClusterItemRendered(GaodeClusterItem<E> item, MarkerOptions markerOptions) {
        // A single item is always labeled 1, and anchor 0.5, 0.5 centers the icon on the item's
        // position.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createIcon(1)));
    }

    @Override
    protected void onBeforeClusterRendered(GaodeCluster<GaodeClusterItem<E>> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createIcon(cluster.getSize())));
    }

    @Override
    protected boolean shouldRenderAsCluster(GaodeCluster<GaodeClusterItem<E>> cluster) {
        // A cluster holding one item goes through the item hook instead, which also shows 1.
        return cluster.getSize() > 1;
    }
}
