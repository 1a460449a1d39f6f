/*
 * Multi-autocomplete text field that picks its font by integer key, from the typefaceEditText XML
 * attribute or from setTypeface(int), resolved through Typefaces. Outside the layout editor, each
 * constructor resets the key, reads the attribute, then applies the key. A key that Typefaces
 * rejects falls back to TYPEFACE_DEFAULT, and a null lookup keeps the existing font.
 */
package com.garririx.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.MultiAutoCompleteTextView;

import com.garririx.client.R;
import com.garririx.client.utils.Typefaces;

public class TypefaceEditText extends MultiAutoCompleteTextView {

    private static final String TAG = "TypefaceEditText";

    /**
     * Default key, also what the attribute read returns when the attribute is absent.
     */
    private static final int TYPEFACE_DEFAULT = Integer.MIN_VALUE;

    private int typeface;

    public TypefaceEditText(Context context) {

        super(context);

        if (!isInEditMode()) {

            initialize(null);
        }
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {

        super(context, attrs);

        if (!isInEditMode()) {

            initialize(attrs);
        }
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        if (!isInEditMode()) {

            initialize(attrs);
        }
    }

    private void applyTypeface() {

        // The rejected key is overwritten in the field, not only for this lookup.
        if (!Typefaces.isValidTypefaceKey(typeface)) {

            typeface = TYPEFACE_DEFAULT;
        }

        Typeface typeFace = Typefaces.getTypeface(typeface);

        // If no typeface resolves, the field keeps its current font.
        if (typeFace != null) {

            setTypeface(typeFace);
        }
    }

    private void initialize(AttributeSet attrs) {

        setDefaults();

        parseAttributes(attrs);

        applyTypeface();
    }

    private void parseAttributes(AttributeSet attrs) {

        // A field built from code has no attributes, so the default from setDefaults remains.
        if (attrs != null) {

            Resources.Theme theme = getContext().getTheme();

            TypedArray arr = theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.TypefaceEditText,
                    0,
                    0);

            try {

                // Any read failure falls back to the default.
                typeface = arr.getInt(R.styleable.TypefaceEditText_typefaceEditText, TYPEFACE_DEFAULT);
            }
            catch (Exception e) {

                Log.e(TAG, "Exception when trying to parse TypefaceEditText XML attributes!", e);
                typeface = TYPEFACE_DEFAULT;
            }
            finally {
                arr.recycle();
            }
        }
    }

    private void setDefaults() {

        typeface = TYPEFACE_DEFAULT;
    }

    /**
     * Takes a Typefaces key, unlike the inherited setTypeface(Typeface), and applies it
     * immediately.
     */
    public void setTypeface(int typeface) {

        this.typeface = typeface;

        applyTypeface();
    }
}
