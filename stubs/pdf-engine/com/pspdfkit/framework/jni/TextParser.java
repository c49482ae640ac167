// Stands in for the native PDF engine's text parser: a page's text and glyph boxes from PDFBox's PDFTextStripper.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TextParser {
    private final StringBuilder text = new StringBuilder();
    /** One box per character of text (left, top, right, bottom in page points, y up); null for separators. */
    private final List<float[]> boxes = new ArrayList<>();

    TextParser(final Page page) {
        final float pageHeight = Page.sizeOf(page.pdPage()).getHeight();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        String s = p.getUnicode();
                        // Glyph boxes are estimated from PDFBox's text positions. A run's width is
                        // split evenly over its characters, so a 10 point wide "fi" gives two 5
                        // point boxes. Each box reaches from a quarter of its height below the
                        // baseline to its full height above it, and that height is at least three
                        // quarters of the font size.
                        float w = p.getWidth() / s.length(), base = pageHeight - p.getY(), h = Math.max(p.getHeightDir(), 0.75f * p.getFontSizeInPt());
                        for (int i = 0; i < s.length(); i++) {
                            add(s.charAt(i), new float[]{p.getX() + i * w, base + h, p.getX() + (i + 1) * w, base - h / 4});
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    add(' ', null);
                }

                @Override
                protected void writeLineSeparator() {
                    add('\n', null);
                }
            };
            // Text comes out in PDFBox's position order for the one requested page. The page index
            // is 0-based here and 1-based in PDFBox.
            stripper.setSortByPosition(true);
            stripper.setStartPage(page.index + 1);
            stripper.setEndPage(page.index + 1);
            stripper.getText(page.document.pd);
        } catch (IOException e) {
            throw new RuntimeException("Could not read the text of page " + page.index + ": " + e.getMessage(), e);
        }
    }

    private void add(char c, float[] box) {
        text.append(c);
        boxes.add(box);
    }

    public String text() {
        return text.toString();
    }

    public int count() {
        return text.length();
    }

    public String textForRange(int index, int length) {
        int start = Math.max(0, Math.min(index, text.length()));
        return text.substring(start, Math.max(start, Math.min(index + length, text.length())));
    }

    /** All text boxes, joined per line. */
    public TextRange textRects() {
        return textRectsForRange(0, text.length(), 8, 0);
    }

    /** Boxes of the given characters, joined along a line where the gap is at most maxGap, grown by padding. */
    public TextRange textRectsForRange(int index, int length, int maxGap, int padding) {
        ArrayList<Rect> rects = new ArrayList<>();
        float[] line = null;
        for (int i = Math.max(0, index); i < Math.min(index + length, boxes.size()); i++) {
            float[] b = boxes.get(i);
            if (b == null) continue;
            if (line != null && b[0] - line[2] <= maxGap && b[0] >= line[0] && Math.min(b[1], line[1]) > Math.max(b[3], line[3])) {
                line[1] = Math.max(line[1], b[1]);
                line[2] = Math.max(line[2], b[2]);
                line[3] = Math.min(line[3], b[3]);
            } else {
                if (line != null) rects.add(new Rect(line[0] - padding, line[1] + padding, line[2] + padding, line[3] - padding));
                line = b.clone();
            }
        }
        if (line != null) rects.add(new Rect(line[0] - padding, line[1] + padding, line[2] + padding, line[3] - padding));
        return new TextRange(index, length, rects);
    }

    /** The word under (x, y) or within tolerance points of it, or null. */
    public TextRange wordAt(float x, float y, double tolerance) {
        int i = charIdxAt(x, y, tolerance);
        if (i < 0 || Character.isWhitespace(text.charAt(i))) return null;
        int start = i, end = i + 1;
        while (start > 0 && isWordChar(start - 1)) start--;
        while (end < text.length() && isWordChar(end)) end++;
        return textRectsForRange(start, end - start, 8, 0);
    }

    private boolean isWordChar(int i) {
        return boxes.get(i) != null && !Character.isWhitespace(text.charAt(i));
    }

    /** Index of the character nearest to (x, y), no further than maxDistance points away, or -1. */
    public int charIdxAt(float x, float y, double maxDistance) {
        int best = -1;
        double bestDistance = maxDistance;
        for (int i = 0; i < boxes.size(); i++) {
            float[] b = boxes.get(i);
            if (b == null) continue;
            double dx = Math.max(0, Math.max(b[0] - x, x - b[2])), dy = Math.max(0, Math.max(b[3] - y, y - b[1]));
            double distance = Math.hypot(dx, dy);
            if (distance <= bestDistance && (best < 0 || distance < bestDistance)) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    public void close() {
        text.setLength(0);
        boxes.clear();
    }
}
