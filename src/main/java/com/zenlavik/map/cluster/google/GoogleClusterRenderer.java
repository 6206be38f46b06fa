/*
 * Draws Google Maps marker icons for clusters and single items as a numbered disc. A FrameLayout
 * holding a centered TextView is built once in the constructor and reused. createIcon puts the
 * count into the label, measures and lays out the container, and paints it into a square bitmap.
 * The renderer extends the library's DefaultClusterRenderer with raw types, so
 * onBeforeClusterItemRendered casts each item to GoogleClusterItem before styling it, and
 * shouldRenderAsCluster picks which hook runs.
 */
package com.zenlavik.map.cluster.google;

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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class GoogleClusterRenderer<E> extends DefaultClusterRenderer {

    private FrameLayout container;
    private TextView label;

    public GoogleClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
        super(context, map, clusterManager);

        // A single Paint serves every draw, and its style, color and stroke are reset each time.
        final Paint paint = new Paint();
        container = new FrameLayout(context) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Integer division halves the width, so a 60 px square gives center 30, 30.
                // Scaling the radius to 90% then gives 27, leaving room for the outline.
                float radius = canvas.getWidth() / 2;
                float cx = radius;
                float cy = cx;
                radius *= 0.9F;
                // The outline is a twelfth of the radius but never thinner than 1 px, so a 27 px
                // radius gives 2 px.
                int padding = (int) (radius / 12);
                if(padding < 1) {
                    padding = 1;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(0xFFFF3F00);
                canvas.drawCircle(cx, cy, radius, paint);
                // The outline goes over the fill's edge. The children are drawn after onDraw, so
                // the count appears above the disc.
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

        // This needs the label to exist already. The value is in scaled pixels and affects every
        // later icon.
        setTextSize(20);
    }

    private Bitmap createIcon(int size) {

        // Each call rewrites the one shared label and container, so icons must be produced one
        // after another.
        label.setText(String.valueOf(size));

        // An UNSPECIFIED spec measures the label at its natural size for the new text.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(measureSpecWidth, measureSpecWidth);

        Bitmap bitmap;
        int width = label.getMeasuredWidth();
        int height = label.getMeasuredHeight();

        int size2 = 0;

        // The square side is 1.1 × max(1.1 × width, height). For example, 50×40 gives 55 and then
        // 60, while 30×40 gives 44.
        int w = (int) (width * 1.1f);
        if(w > height) {
            size2 = (int) (w * 1.1f);
        } else {
            size2 = (int) (height * 1.1f);
        }

        // Giving the container these bounds lets its CENTER gravity place the label in the middle
        // of the square.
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


    /**
     * Single items always show 1 and are anchored at their center.
     */
    protected void styleClusterItem(GoogleClusterItem item, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createIcon(1)));
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        // Any item that is not a GoogleClusterItem throws ClassCastException here, so the cluster
        // manager must hold only GoogleClusterItem objects.
        styleClusterItem((GoogleClusterItem) item, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createIcon(cluster.getSize())));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // A cluster of one is drawn through the item path, which also shows 1.
        return cluster.getSize() > 1;
    }
}
