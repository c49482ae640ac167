/*
 * Presents several PDF files as one document whose pages are numbered continuously across the
 * files in array order. Loading opens each file under the shared PDF mutex, adds up the page
 * counts, and builds two lookup arrays that map every combined page number to its file and to its
 * page within that file; createPage and getAnnotations use these to reach the right native
 * document. Page sizes are gathered in the same pass so the inherited aspect ratio can be computed
 * right after loading. close releases cached pages before destroying the native documents.
 */
package com.pspdfkit.framework.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.Bookmark;
import com.pspdfkit.document.PSPDFDocumentMetadata;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.exceptions.PSPDFKitInvalidPasswordException;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.AnnotationManager;
import com.pspdfkit.framework.jni.Document;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.jni.Size;
import com.pspdfkit.framework.utilities.FileIdentifiers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MultiFileDocument extends DocumentModel {

    private final String[] filePaths;
    private final String[] passwords;

    private final PSPDFDocumentMetadata[] metadatas;
    private       String[] documentUids;

    private final Document[] documents;

    /**
     * Parallel arrays indexed by combined page number: the owning file's index and the page index
     * inside that file. Example: files with 3 and 2 pages give [0,0,0,1,1] and [0,1,2,0,1].
     */
    private int[] pageDocumentIndexes;
    private int[] pageIndexesInDocument;

    protected MultiFileDocument(@NonNull String[] filePaths, @Nullable String[] passwords) throws IOException {
        // A null password array is accepted and replaced by an array of nulls, one per file.
        if (passwords != null && passwords.length != filePaths.length) {
            throw new IllegalArgumentException("Passwords array must be the same size as file paths array!");
        }

        this.filePaths = filePaths;
        this.passwords = passwords == null ? new String[filePaths.length] : passwords;
        this.documents = new Document[filePaths.length];
        this.metadatas = new PSPDFDocumentMetadata[filePaths.length];

        // Order matters: computeAspectRatio reads the pageCount and pageSizes that loadDocuments
        // fills in.
        loadDocuments();
        computeAspectRatio();
    }

    private void loadDocuments() throws IOException {
        documentUids = new String[filePaths.length];

        synchronized (PdfMutex.get()) {
            for (int i = 0; i < filePaths.length; i++) {
                try {
                    documents[i] = Document.load(filePaths[i], passwords[i]);
                } catch (RuntimeException e) {
                    // When a file fails to load, the documents already opened are destroyed before
                    // rethrowing; a message starting with "Invalid password" becomes the password
                    // exception, and anything else becomes an IOException.
                    close();
                    if (e.getMessage().startsWith("Invalid password")) {
                        throw new PSPDFKitInvalidPasswordException("Invalid password opening document " + filePaths[i]);
                    } else {
                        throw new IOException(e.getMessage());
                    }
                }
                // pageCount starts at zero and accumulates each file's page count in turn.
                pageCount = (int) documents[i].getPageCount() + pageCount;
                metadatas[i] = PSPDFDocumentMetadata.create(documents[i].getMetadata());
                documentUids[i] = FileIdentifiers.getFileUid(filePaths[i]);
            }
        }

        pageDocumentIndexes = new int[pageCount];
        pageIndexesInDocument = new int[pageCount];
        pageSizes = new PageSize[pageCount];
        int appPageIndex = 0;
        for (int docIndex = 0; docIndex < documents.length; docIndex++) {
            for (int pageIndex = 0; pageIndex < documents[docIndex].getPageCount(); pageIndex++) {
                pageDocumentIndexes[appPageIndex] = docIndex;
                pageIndexesInDocument[appPageIndex] = pageIndex;

                Size size = documents[docIndex].getPageSize(pageIndex);
                pageSizes[appPageIndex] = new PageSize((int)size.getWidth(), (int)size.getHeight());
                appPageIndex++;
            }
        }

    }

    @Override
    protected final ModelPage createPage(int pageNumber) {
        // Passes the owning file's uid, so the page uid is built from that file's uid and the
        // page's index inside that file.
        synchronized (PdfMutex.get()) {
            return ModelPage.create(
                    documents[pageDocumentIndexes[pageNumber]],
                    pageIndexesInDocument[pageNumber],
                    pageNumber,
                    documentUids[pageDocumentIndexes[pageNumber]]
            );
        }
    }

    /**
     * Only the first document is checked; close nulls every entry, so after close this returns
     * false.
     */
    @Override
    public final boolean isOpen() {
        return documents[0] != null;
    }

    // Multi-file documents have no bookmarks
    @Override
    public final List<Bookmark> getBookmarks() {
        return null;
    }

    @Override
    public final void close() {
        synchronized (PdfMutex.get()) {
            for (ModelPage modelPage : pageCache.values()) {
                modelPage.close();
            }
            pageCache.clear();

            for (int i = 0; i < documents.length; i++) {
                if (documents[i] != null) {
                    if (documents[i] instanceof Document.CppProxy) {
                        ((Document.CppProxy)(documents[i])).destroy();
                    }
                    documents[i] = null;
                }
            }
        }
    }

    @Override
    public final List<Annotation> getAnnotations(int pageNumber) {
        synchronized (PdfMutex.get()) {
            // The annotation manager is destroyed once the page's annotations have been read; the
            // returned list is kept.
            AnnotationManager annotationManager = documents[pageDocumentIndexes[pageNumber]].getAnnotationManager();
            ArrayList<Annotation> res = annotationManager.getAnnotationsForPage(pageIndexesInDocument[pageNumber]);
            if (annotationManager instanceof AnnotationManager.CppProxy) {
                ((AnnotationManager.CppProxy)annotationManager).destroy();
            }
            return res;
        }
    }
    
    @Override
    public final PSPDFDocumentMetadata getMetadata() {
        // Metadata of the first document
        return metadatas[0];
    }
    
}
