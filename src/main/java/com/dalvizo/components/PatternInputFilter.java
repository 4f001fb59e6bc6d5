package com.dalvizo.components;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Refuses inserted text that does not match the whole pattern, e.g. "[0-9]*" keeps letters out.
 */
public class PatternInputFilter implements InputFilter {
    private final Pattern pattern;

    public PatternInputFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (pattern.matcher(source.subSequence(start, end)).matches()) {
            return null;
        }
        return "";
    }
}
