package com.pspdfkit.framework.model;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.Bookmark;
import com.pspdfkit.document.PSPDFDocumentMetadata;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.jni.TextParser;
import com.pspdfkit.framework.jni.TextRange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for single- and multi-file document models
 */
public abstract class DocumentModel {

    /**
     * Page sizes.
     */
    protected PageSize[] pageSizes;
    /**
     * Number of pages in the document.
     */
    protected int pageCount;
    /**
     * Document aspect ratio
     */
    protected float aspectRatio;

    /**
     * Cache for the open pages
     */
    protected final Map<Integer, ModelPage> pageCache = Collections.synchronizedMap(
        new LinkedHashMap<Integer, ModelPage>() {
            // Keeps at most 3 pages. Putting a fourth removes (and closes) the eldest entry in
            // insertion order, and get does not change that order.
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                if (size() > 3) {
                    remove(eldest.getKey());
                }
                return false;
            }

            @Override
            public ModelPage remove(Object key) {
                // Closes the removed page; the removed page is not returned
                synchronized (PdfMutex.get()) {
                    // If the key is absent, super.remove returns null and this line throws
                    // NullPointerException.
                    super.remove(key).close();
                    return null;
                }
            }
        }
    );

    /**
     * Open a model from a given file path.
     */
    @NonNull
    public static SingleFileDocument open(@NonNull File filePath, @Nullable String password) throws IOException {
        // The path is made absolute before loading. The constructor throws IOException if the file
        // does not exist.
        return new SingleFileDocument(filePath.getAbsolutePath(), password);
    }

    /**
     * Open a multi-file document model (convenience method that takes {@link File}s as paths).
     */
    @NonNull
    public static MultiFileDocument openFiles(@NonNull File[] filePaths, @Nullable String[] passwords) throws IOException {
        String[] pathStrings = new String[filePaths.length];
        for (int i = 0; i < filePaths.length; i++) {
            pathStrings[i] = filePaths[i].getAbsolutePath();
        }
        // The constructor checks that the passwords array length matches the number of files.
        return new MultiFileDocument(pathStrings, passwords);
    }

    /**
     * Query if the document is currently open
     */
    public abstract boolean isOpen();

    /**
     * Get the bookmarks/outline associated with this document
     */
    public abstract List<Bookmark> getBookmarks();

    /**
     * Retrieve a specific page
     */
    public final ModelPage getPage(int pageNumber) {
        // The open check runs before the range check, so a closed document reports
        // IllegalStateException for any page number.
        if (!isOpen()) {
            throw new IllegalStateException("Document has already been closed.");
        }

        if(pageNumber < 0 || pageNumber >= pageCount) {
            throw new IllegalArgumentException("Invalid page number " + pageNumber + ", document has page range of [0, " + (pageCount - 1) + "]");
        }

        synchronized (PdfMutex.get()) {
            // The lookup and the insert run under PdfMutex, so two threads cannot create the same
            // page twice.
            ModelPage modelPage = pageCache.get(pageNumber);
            if(modelPage == null) {
                modelPage = this.createPage(pageNumber);
                pageCache.put(pageNumber, modelPage);
            }
            return modelPage;
        }
    }

    /**
     * Retrieve model page representation for the particular document type
     */
    protected abstract ModelPage createPage(int pageNumber);

    /**
     * Close document and free resources associated with it
     */
    public abstract void close();

    /**
     * Query current page count
     */
    public final Integer getPageCount() {
        // The count is boxed to Integer.
        return this.pageCount;
    }

    /**
     * Query page UID for a given page
     */
    public final String getPageUid(int pageNumber) {
        synchronized (PdfMutex.get()) {
            return getPage(pageNumber).uid;
        }
    }

    /**
     * Query dimensions of a given page
     */
    public final PageSize getPageSize(int pageNumber) {
        // Reads the size array directly, with no open check and no range check beyond the array
        // bounds.
        return pageSizes[pageNumber];
    }

    /**
     * Query metadata for the entire document
     */
    public abstract PSPDFDocumentMetadata getMetadata();

    /**
     * Get annotations for a specific page
     */
    public abstract List<Annotation> getAnnotations(int pageNumber);

    /**
     * Get text from a specific page
     */
    public final String getPageText(int pageNumber) {
        synchronized (PdfMutex.get()) {
            TextParser textParser = getPage(pageNumber).getTextParser();
            return textParser.text();
        }
    }

    /**
     * Get text from a specific page for the specified range
     */
    public final String getTextForRange(int pageNumber, int index, int length) {
        synchronized (PdfMutex.get()) {
            TextParser textParser = getPage(pageNumber).getTextParser();
            return textParser.textForRange(index, length);
        }
    }

    /**
     * Get a specific page text range
     */
    public final TextRange getTextRange(int pageNumber, int index, int length) {
        synchronized (PdfMutex.get()) {
            ModelPage modelPage = getPage(pageNumber);
            return modelPage.getTextParser().textRectsForRange(index, length, 8, 0);
        }
    }

    /**
     * Retrieves text rectangles for the text on the given page
     */
    public final List<RectF> getPageTextRects(int pageNumber) {
        synchronized (PdfMutex.get()) {
            TextRange textRange = getPage(pageNumber).getTextParser().textRects();

            List<RectF> rectList = new ArrayList<>();
            for (Rect rect : textRange.getRects()) {
                rectList.add(Converters.nativeRectToRectF(rect));
            }

            return rectList;
        }
    }

    /**
     * Returns the total character count for the page.
     * @param pageNumber The number of the page to get the characters from.
     * @return Number of characters on the page.
     */
    public final int getCharacterCount(int pageNumber) {
        synchronized (PdfMutex.get()) {
            ModelPage modelPage = getPage(pageNumber);
            return modelPage.getTextParser().count();
        }
    }

    /**
     * Get aspect ratio of the document (height / width)
     * Note: this is the most common aspect ratio among the sampled pages
     */
    public final float getAspectRatio() {
        return aspectRatio;
    }

    protected final void computeAspectRatio() {
        // Only the first 200 pages are sampled
        final int PAGES_TO_CHECK = 200;
        // Counts how often each exact float ratio occurs. 612x792 gives 792/612 ≈ 1.294.
        Map<Float, Integer> ratios = new HashMap<>(); // <Ratio>, <Ratio count>

        // For example, three 612x792 pages and one 792x612 page give counts {1.294: 3, 0.773: 1},
        // so the ratio is 1.294.
        for (int i = 0; i < Math.min(pageCount, PAGES_TO_CHECK); i++) {
            float ratio = (float) pageSizes[i].getHeight() / pageSizes[i].getWidth();
            if (ratios.containsKey(ratio)) {
                ratios.put(ratio, ratios.get(ratio) + 1);
            } else {
                ratios.put(ratio, 1);
            }
        }

        // With 0 pages the map is empty and Collections.max throws NoSuchElementException. Ties go
        // to whichever ratio the HashMap iterates first, not to the first page.
        Map.Entry<Float, Integer> entryMax = Collections.max(ratios.entrySet(), new Comparator<Map.Entry<Float, Integer>>() {
            @Override
            public int compare(Map.Entry<Float, Integer> entry, Map.Entry<Float, Integer> other) {
                return entry.getValue().compareTo(other.getValue());
            }
        });
        aspectRatio = entryMax.getKey();
    }

    public final TextRange getWordAt(int pageNumber, float pointX, float pointY) {
        synchronized (PdfMutex.get()) {
            return getPage(pageNumber).getTextParser().wordAt(pointX, pointY, 8.0);
        }
    }

    public final int getCharIndexAt(int pageNumber, float pointX, float pointY) {
        synchronized (PdfMutex.get()) {
            return getPage(pageNumber).getTextParser().charIdxAt(pointX, pointY, 180.0);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Finalize - close the document

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases native resources if the model is collected without an explicit close.
        close();
    }

}
