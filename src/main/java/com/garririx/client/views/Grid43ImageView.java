/*
 * Makes a grid image cell whose height is three quarters of whatever width the parent class
 * measured, so photos in a grid keep one 4:3 shape.
 */
package com.garririx.client.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * GridImageView whose height always follows its width at the app's 4:3 photo ratio, e.g. a
 * width of 400 px gives a height of 300 px, whatever height the layout asked for.
 */
public class Grid43ImageView extends GridImageView {

    public Grid43ImageView(Context context) {
        super(context);
    }

    public Grid43ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Grid43ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the parent class measure first; only the width it settles on is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Integer division rounds down: a width of 401 gives 1203 / 4 = 300.
        setMeasuredDimension(width, width * 3 / 4);
    }
}
