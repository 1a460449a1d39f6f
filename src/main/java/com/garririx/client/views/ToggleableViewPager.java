package com.garririx.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garririx.client.R;

/**
 * View pager that can be toggled between enabled / disabled for swiping via XML attribute
 * ({@code app:enabled="boolean"}) or via {@code enablePageSwiping} / {@code disablePageSwiping}
 * methods.
 */
public class ToggleableViewPager extends ViewPager {
    private static final boolean IS_ENABLED_DEFAULT = true;
    /**
     * Swipe flag only; it shadows the View enabled state, so setEnabled does not change it.
     */
    private boolean isEnabled;

    /**
     * Only the XML inflation constructor exists, so instances need an AttributeSet.
     */
    public ToggleableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // In the layout editor isEnabled stays false.
            parseAttributeSet(context, attrs);
        }
    }

    /**
     * Disables/enables the swipe-based navigation depending on the value of {@link #isEnabled}.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, super is never called, so the pager never takes the gesture and children
        // still receive touches.
        return isEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * A drag that no child takes comes to the pager itself; it is declined as well when disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled && super.onTouchEvent(event);
    }

    /**
     * Disables swipe-based navigation.
     */
    public void disablePageSwiping() {
        isEnabled = false;
    }

    /**
     * Enables swipe-based navigation.
     */
    public void enablePageSwiping() {
        isEnabled = true;
    }

    @Override
    public boolean isEnabled() {
        // Reports the swipe flag, not the View enabled state.
        return isEnabled;
    }

    private void parseAttributeSet(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();

        TypedArray attributes = theme.obtainStyledAttributes(
                attrs, R.styleable.ToggleableViewPager, 0, 0
        );

        try {
            isEnabled = attributes.getBoolean(
                    R.styleable.ToggleableViewPager_enabled,
                    IS_ENABLED_DEFAULT
            );
        } catch (Exception e) {
            // Any failure while reading the attribute falls back to swiping enabled.
            isEnabled = IS_ENABLED_DEFAULT;
        } finally {
            attributes.recycle();
        }
    }
}
