/*
 * Opens one PDF, either from a file path or from a DataProvider, and serves it as a DocumentModel.
 * Both constructors store their inputs and then call loadDocument, which runs under the PDF mutex
 * to open the native document and record the page count, page sizes, metadata, top-level bookmarks
 * and a uid. computeAspectRatio then runs on those sizes. createPage and getAnnotations go through
 * the single native document, and close releases the cached pages and then the native document,
 * after which isOpen is false.
 */
package com.pspdfkit.framework.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.Bookmark;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocumentMetadata;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.exceptions.PSPDFKitInvalidPasswordException;
import com.pspdfkit.framework.document.DataProviderSource;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.AnnotationManager;
import com.pspdfkit.framework.jni.Document;
import com.pspdfkit.framework.jni.OutlineElement;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.jni.Size;
import com.pspdfkit.framework.utilities.FileIdentifiers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SingleFileDocument extends DocumentModel {
    /**
     * The constructors set exactly one of filePath and dataProvider; loadDocument and the uid
     * choice both switch on whether filePath is null.
     */
    @Nullable
    private final String filePath;
    @Nullable
    private final DataProvider dataProvider;
    @Nullable
    private final String password;
    private Document document;
    public PSPDFDocumentMetadata metadata;
    private ArrayList<Bookmark> bookmarks;
    private String uid;

    protected SingleFileDocument(@NonNull String filePath, @Nullable String password) throws IOException {
        this.filePath = filePath;
        this.dataProvider = null;
        this.password = password;

        // The existence check runs before any native load, so a missing file fails with its path
        // in the message.
        if (!new File(filePath).exists()) {
            throw new IOException("Passed file does not exist: " + filePath);
        }

        loadDocument();
        computeAspectRatio();
    }

    public SingleFileDocument(@NonNull DataProvider dataProvider, @Nullable String password) throws IOException {
        this.filePath = null;
        this.dataProvider = dataProvider;
        this.password = password;

        loadDocument();
        computeAspectRatio();
    }

    @Override
    protected final ModelPage createPage(int pageNumber) {
        synchronized (PdfMutex.get()) {
            // With a single file, the page number serves as both the in-file index and the global
            // index.
            return ModelPage.create(document, pageNumber, pageNumber, uid);
        }
    }

    @Override
    public final boolean isOpen() {
        return document != null;
    }

    @Override
    public final List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    @Override
    public final void close() {
        synchronized (PdfMutex.get()) {
            for (ModelPage modelPage : pageCache.values()) {
                modelPage.close();
            }
            pageCache.clear();

            // Cached pages are closed first; the native document is destroyed only when it is a
            // proxy, but the field is nulled either way so isOpen turns false.
            if (document instanceof Document.CppProxy) {
                ((Document.CppProxy)(document)).destroy();
            }

            document = null;
        }
    }

    @Override
    public final List<Annotation> getAnnotations(int pageNumber) {
        synchronized (PdfMutex.get()) {
            // This is checked here because this path does not go through getPage and its open
            // check.
            if (document == null) {
                throw new IllegalStateException("Cannot retrieve annotations - the document has been closed.");
            }
            AnnotationManager annotationManager = document.getAnnotationManager();

            ArrayList<Annotation> res = annotationManager.getAnnotationsForPage(pageNumber);
            // The annotation manager is destroyed once the page's annotations have been read; the
            // returned list is kept.
            if (annotationManager instanceof AnnotationManager.CppProxy) {
                ((AnnotationManager.CppProxy)annotationManager).destroy();
            }
            return res;
        }
    }
    
    @Override
    public final PSPDFDocumentMetadata getMetadata() {
        return metadata;
    }

    /**
     * Keeps only the outline's direct children, one level deep, and drops those whose title is
     * null or empty; a null outline or child list gives an empty list rather than null.
     */
    private static ArrayList<Bookmark> buildBookmarks(@Nullable OutlineElement bookmarksElement) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        if (bookmarksElement != null && bookmarksElement.getChildren() != null) {
            for (OutlineElement bookmarkElement : bookmarksElement.getChildren()) {
                Bookmark bookmark = new Bookmark(bookmarkElement);
                if (bookmark.getTitle() != null && bookmark.getTitle().length() > 0) {
                    bookmarks.add(bookmark);
                }
            }
        }
        return bookmarks;
    }

    private void loadDocument() throws IOException {
        synchronized (PdfMutex.get()) {
            try {
                if (filePath == null) {
                    document = Document.loadSource(new DataProviderSource(dataProvider), password);
                } else {
                    document = Document.load(filePath, password);
                }
            } catch (RuntimeException e) {
                // A message starting with "Invalid password" becomes the password exception; any
                // other load failure becomes an IOException with the same message.
                if (e.getMessage().startsWith("Invalid password")) {
                    throw new PSPDFKitInvalidPasswordException("Invalid password for document.");
                } else {
                    throw new IOException(e.getMessage());
                }
            }

            pageCount = (int) document.getPageCount();
            pageSizes = new PageSize[pageCount];
            for (int i = 0; i < pageCount; i++) {
                Size pdfSize = document.getPageSize(i);
                pageSizes[i] = new PageSize((int)pdfSize.getWidth(), (int)pdfSize.getHeight());
            }

            metadata = PSPDFDocumentMetadata.create(document.getMetadata());
            bookmarks = buildBookmarks(document.getOutlineParser().getOutline());

            // The uid comes from the data provider when no path was given, and from the file
            // otherwise.
            if (filePath == null) {
                uid = dataProvider.getUid();
            } else {
                uid = FileIdentifiers.getFileUid(filePath);
            }
        }
    }

}
