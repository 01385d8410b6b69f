/*
 * Part of the stand-in for the platform's PDF renderer (see ShadowPdfDocument): a Robolectric shadow
 * of android.graphics.Paint, applied through src/test/resources/robolectric.properties, that gives
 * measureText(String) the width the string has in the PDF that ShadowPdfDocument writes: Helvetica's
 * widths at the paint's text size. Everything else is Robolectric's own Paint shadow.
 */
package com.mivenix.stubs;

import android.graphics.Paint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowPdfPaint extends ShadowPaint {
    /** Helvetica's widths, in thousandths of the text size, of the characters ' ' to '~'. */
    private static final int[] ASCII = {
        278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
        556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
        1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
        667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
        333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
        556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};

    @Implementation
    @Override
    protected float measureText(String text) {
        float w = 0;
        for (char c : text.toCharArray()) w += width(c);
        return w * getTextSize() / 1000f;
    }

    private static int width(char c) {
        if (c >= ' ' && c <= '~') return ASCII[c - ' '];
        switch (c) {
            case '\u00B7': return 278; // ·
            case '\u00B0': return 400; // °
            case '\u00B1': case '\u00D7': return 584; // ± ×
            case '\u2014': return 1000; // —
            default: return 556; // accented letters, and the '?' drawn for what WinAnsi lacks
        }
    }
}
