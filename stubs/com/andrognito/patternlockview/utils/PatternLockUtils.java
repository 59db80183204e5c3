// A small working replacement for the unavailable com.andrognito.patternlockview library: only the
// members this app calls.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public final class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * One digit per dot in drawing order, each row * 3 + column; a null or empty pattern gives "".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) {
                sb.append(dot.getId());
            }
        }
        return sb.toString();
    }
}
