package com.garririx.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.utils.Typefaces;

public class TypefaceTextView extends TextView {

	
	private static final String TAG = "TypefaceTextView";
	
	/** Default typeface to use if none specified. */
	private static final int TYPEFACE_DEFAULT = Integer.MIN_VALUE;

	/** Font type. */
	private int typeface;
	
	/**
	 * Builds a new instance using the specified context.
	 *
	 * @param context the context to use for initialization
	 */
	public TypefaceTextView(Context context) {
	
		super(context);

		// Skipped in the layout editor, where Typefaces is not consulted.
		if (!isInEditMode()) {
			initialize(null);
		}
	}
	
	/**
	 * Builds a new instance initialized with the specified attribute set and the context provided.
	 *
	 * @param context the context to use
	 * @param attrs the attributes for initialization
	 */
	public TypefaceTextView(Context context, AttributeSet attrs) {
	
		super(context, attrs);

		if (!isInEditMode()) {
			initialize(attrs);
		}
	}
	
	/**
	 * Builds a new instance initialized with the specified attribute set, context and default style.
	 *
	 * @param context the context to use
	 * @param attrs the attributes for initialization
	 * @param defStyle the default style
	 */
	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
	
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			initialize(attrs);
		}
	}

	/**
	 * Apply the saved typeface to the text view.
	 */
	private void applyTypeface() {
		
		// Any key Typefaces rejects, including a value passed to setTypeface(int), is replaced by
		// the default.
		if (!Typefaces.isValidTypefaceKey(typeface)) {
			typeface = TYPEFACE_DEFAULT;
		}

		Typeface typeFace = Typefaces.getTypeface(typeface);
		// A null lookup leaves the current font unchanged.
		if(typeFace != null) {
			// Resolves to the Typeface overload, not setTypeface(int), so it does not recurse.
			setTypeface(typeFace);
		}
	}
	
	/**
	 * Initialize the view's text typeface.
	 *
	 * @param attrs the context attributes to use
	 */
	private void initialize(AttributeSet attrs) {
		
		// Defaults first, then XML overrides, then apply.
		setDefaults();
		parseAttributes(attrs);
		applyTypeface();
	}

	/**
	 * Parse the XML attributes using the provided attribute set.
	 *
	 * @param attrs the attribute set to use for parsing
	 */
	private void parseAttributes(AttributeSet attrs) {
		
		Resources.Theme theme = getContext().getTheme();
		TypedArray arr = theme.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);
		
		try {
			// Any read failure falls back to the default.
			typeface = arr.getInt(R.styleable.TypefaceTextView_typefaceTextView, TYPEFACE_DEFAULT);
		} catch (Exception e) {
			Log.e(TAG, "Exception when trying to parse TypefaceTextView XML attributes!", e);
			typeface = TYPEFACE_DEFAULT;
		} finally {
			// Recycled in finally so the TypedArray is returned even when parsing fails.
			arr.recycle();
		}
	}

	/**
	 * Set all the view's default attributes.
	 */
	private void setDefaults() {
		
		typeface = TYPEFACE_DEFAULT;
	}

	/**
	 * Set the typeface for this text view.
	 * @param typeface the desired typeface key as known to {@link Typefaces}.
	 */
	public void setTypeface(int typeface) {
		
		this.typeface = typeface;
		applyTypeface();
	}
}
