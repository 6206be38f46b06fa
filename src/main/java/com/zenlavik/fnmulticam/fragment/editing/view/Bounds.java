/*
 * Holds the four float edges of a rectangle, set one by one and readable only through toString,
 * which also prints width as right minus left and height as bottom minus top.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

public class Bounds {
    private float left;
    private float top;
    private float right;
    private float bottom;

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "[" + left + "," + top + "," + right + "," + bottom + "] (" + (right-left) + "," + (bottom-top) + ")";
    }
}
