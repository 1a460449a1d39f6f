/*
 * Splits text at plain spaces for MultiAutoCompleteTextView. The start and end finders scan
 * outward from the cursor to the nearest space. terminateToken appends one space unless there is
 * one already.
 */
package com.garririx.client.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for the comment box: a token is a run of characters between spaces, so each "@name"
 * in a comment completes on its own. A completed name is followed by a space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // For example, in "hi @jo" with the cursor at 6, the scan stops after the space at 2 and
        // returns 3, the start of "@jo". Only ' ' counts, not tabs or newlines.
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int length = text.length();
        while (i < length) {
            if (text.charAt(i) == ' ') {
                return i;
            }
            i++;
        }
        return length;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int length = text.length();
        if (length > 0 && text.charAt(length - 1) == ' ') {
            // Already terminated, so it is returned as it is and no second space is added.
            return text;
        }

        if (text instanceof Spanned) {
            SpannableString spannable = new SpannableString(text + " ");
            // Object.class copies every kind of span, so the completion's spans carry over onto
            // the spaced copy.
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannable, 0);
            return spannable;
        }
        return text + " ";
    }
}
