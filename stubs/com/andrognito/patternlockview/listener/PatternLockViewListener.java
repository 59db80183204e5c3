// A small working replacement for the unavailable com.andrognito.patternlockview library: only the
// members this app calls.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Told about one drawing gesture: started (first dot hit), each new dot, the finished pattern when
 * the finger lifts, and a cleared pattern.
 */
public interface PatternLockViewListener {

    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
