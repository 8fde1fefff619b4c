/*
 * Single-method callback that receives one of four positions: top, bottom, left or right.
 */
package com.norrerex.uisdk.interfaces;

public interface DrawableClickListener {

    void onClick(DrawablePosition target);

    public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}
}
