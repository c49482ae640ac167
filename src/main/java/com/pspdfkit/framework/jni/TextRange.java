/*
 * Immutable result from the native text parser: a start index, a character length and the
 * rectangles covering that text, handed out by getRects as the same list it was built with.
 */
package com.pspdfkit.framework.jni;

import java.util.ArrayList;

public final class TextRange {
    final int mIndex;
    final int mLength;
    final ArrayList<Rect> mRects;

    
    public TextRange(
        int indexArg,
        int lengthArg,
        ArrayList<Rect> rectsArg
    ) {
        this.mIndex = indexArg;
        this.mLength = lengthArg;
        this.mRects = rectsArg;
    }


    public final int getIndex() {
        return mIndex;
    }

    public final int getLength() {
        return mLength;
    }

    public final ArrayList<Rect> getRects() {
        return mRects;
    }
}
