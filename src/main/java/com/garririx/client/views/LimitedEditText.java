/*
 * Text field that limits how many lines its text may take up. It listens to its own changes:
 * before each edit it saves the current text, and after the edit it restores that text if the
 * layout line count is over the limit, optionally showing a toast. The limit and the toast flag
 * come from XML attributes or setters, with defaults of one line and toast on. It also keeps the
 * keyboard's editor action key enabled.
 */
package com.garririx.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.garririx.client.R;

public class LimitedEditText extends TypefaceEditText implements TextWatcher {
    private static final String TAG = "LimitedEditText";

    private static final boolean SHOW_MAX_LINES_TOAST_DEFAULT = true;
    private static final int MAX_INPUT_LINES_DEFAULT = 1;

    private boolean showMaxLinesToast;
    private int maxInputLines;

    private Toast maxLinesToast;
    /**
     * This is the text from before the edit in progress, saved by beforeTextChanged and put back
     * by afterTextChanged.
     */
    private String oldText;

    public LimitedEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            initialize(null);
        }
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize(attrs);
        }
    }

    public LimitedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initialize(attrs);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // getLineCount counts layout lines, so wrapped text counts as well as newlines. For
        // example, with a limit of 1, pressing Enter after "abc" gives 2 lines, which is over 1,
        // so "abc" is restored.
        int lineCount = getLineCount();

        if (lineCount > maxInputLines) {
            // setText runs this watcher again, and beforeTextChanged first saves the text as it
            // stands before the restore.
            setText(oldText);
            showMaxLinesToast();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Mapping null to an empty string means a later restore never passes null to setText.
        oldText = (s == null) ? "" : s.toString();
    }

    public int getMaxInputLines() {
        return maxInputLines;
    }

    private void initialize(AttributeSet attrs) {
        // Defaults are set first, so a null attribute set or unset attributes keep them; the
        // watcher is added last, once the limit is known.
        setDefaults();
        parseAttributes(attrs);
        addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Multi-line fields normally set this flag; clearing it lets the keyboard show its action
        // key instead of an Enter key that only inserts a newline.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return conn;
    }

    private void parseAttributes(AttributeSet attrs) {
        if (attrs != null) {
            Resources.Theme theme = getContext().getTheme();
            TypedArray attributes = theme.obtainStyledAttributes(
                    attrs, R.styleable.LimitedEditText, 0, 0
                    );
            try {
                maxInputLines = attributes.getInt(
                        R.styleable.LimitedEditText_maxInputLines,
                        MAX_INPUT_LINES_DEFAULT);
                showMaxLinesToast = attributes.getBoolean(
                        R.styleable.LimitedEditText_showMaxLinesToast,
                        SHOW_MAX_LINES_TOAST_DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "Exception when trying to parse LimitedEditText XML attributes!", e);
                // If reading fails, both fields go back to their defaults, dropping any value read
                // before the failure.
                setDefaults();
            } finally {
                attributes.recycle();
            }
        }
    }

    private void setDefaults() {
        maxInputLines = MAX_INPUT_LINES_DEFAULT;
        showMaxLinesToast = SHOW_MAX_LINES_TOAST_DEFAULT;
    }

    public void setMaxInputLines(int maxInputLines) {
        this.maxInputLines = maxInputLines;
        // Dropped so the next rejection builds a toast with the new limit.
        maxLinesToast = null;
    }

    public void setShowMaxLinesToast(boolean showMaxLinesToast) {
        this.showMaxLinesToast = showMaxLinesToast;
        maxLinesToast = null;
    }

    private void showMaxLinesToast() {
        if (showMaxLinesToast) {
            // Built once and then reused until the limit or the toast setting changes.
            if (maxLinesToast == null) {
                Context context = getContext();
                Resources resources = context.getResources();
                // maxInputLines both selects the plural form and fills the number into the
                // message.
                String maxLinesToastMessage = resources.getQuantityString(
                        R.plurals.you_cant_type_more_than_x_lines_here, maxInputLines,
                        maxInputLines);
                maxLinesToast = Toast.makeText(context, maxLinesToastMessage, Toast.LENGTH_SHORT);
            }
            maxLinesToast.show();
        }
    }
}
