/*
 * Drops every character of an edit that is not a letter or digit. It returns null when nothing was
 * dropped. Otherwise it returns the kept characters, as a spannable when the source carries spans.
 */
package com.garririx.client.fragments;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Input filter for licence-plate fields: only letters and digits get in, everything else typed or
 * pasted (spaces, dashes, punctuation) is dropped.
 */
public class AlphaNumericFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean allKept = true;
        // Filled on the same scan that decides whether anything was dropped. It is the result for
        // plain-text sources.
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // isLetterOrDigit follows Unicode, so accented and non-Latin letters pass too. For
            // example, pasting "ab-12 c" yields "ab12c".
            if (Character.isLetterOrDigit(c)) {
                kept.append(c);
            } else {
                allKept = false;
            }
        }

        // null tells the view to take the source as it is.
        if (allKept) {
            return null;
        }

        if (source instanceof Spanned) {
            // Keep spans (such as the keyboard's composing text) on the characters that remain.
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            for (int i = start; i < end; i++) {
                if (Character.isLetterOrDigit(source.charAt(i))) {
                    // Each kept character's spans are copied to its new position, since dropped
                    // characters shift the rest left.
                    int at = spannable.length();
                    spannable.append(source.charAt(i));
                    TextUtils.copySpansFrom((Spanned) source, i, i + 1, null, spannable, at);
                }
            }
            return spannable;
        }
        return kept;
    }
}
