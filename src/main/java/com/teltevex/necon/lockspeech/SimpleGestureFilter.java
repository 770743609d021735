package com.teltevex.necon.lockspeech;

/**
 * Swipe filter that SideLockSpeech declares (field "detector") but never creates; its swipe to
 * close is handled in SideLockSpeech.onTouchEvent itself, so no member is needed.
 */
public class SimpleGestureFilter {
}
