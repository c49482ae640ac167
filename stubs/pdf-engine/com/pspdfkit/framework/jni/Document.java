// Stands in for the native PDF engine's document, handing on to PDFBox.
package com.pspdfkit.framework.jni;

import com.pspdfkit.framework.document.DataProviderSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class Document {
    final PDDocument pd;
    private PDFRenderer renderer;

    Document(PDDocument pd) {
        this.pd = pd;
    }

    /** Opens a file; a wrong or missing password fails with a message starting "Invalid password". */
    public static Document load(String path, String password) {
        try {
            // A null password goes to PDFBox as an empty one, and PDFBox's password failure
            // becomes an unchecked RuntimeException.
            return new CppProxy(PDDocument.load(new File(path), password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new RuntimeException("Invalid password for " + path);
        } catch (IOException e) {
            throw new RuntimeException("Could not open " + path + ": " + e.getMessage(), e);
        }
    }

    public static Document loadSource(DataProviderSource source, String password) {
        try {
            // The provider's whole content is read in one call from offset 0, so the document is
            // held in memory while PDFBox parses it.
            return new CppProxy(PDDocument.load(source.read(source.getSize(), 0), password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new RuntimeException("Invalid password for the data provider's document");
        } catch (IOException e) {
            throw new RuntimeException("Could not open the data provider's document: " + e.getMessage(), e);
        }
    }

    public long getPageCount() {
        return pd.getNumberOfPages();
    }

    public Size getPageSize(int pageIndex) {
        return Page.sizeOf(pd.getPage(pageIndex));
    }

    public Page getPage(int pageIndex) {
        return new Page(this, pageIndex);
    }

    /** The information dictionary's string entries (Title, Author, Subject, CreationDate, ...). */
    public HashMap<String, String> getMetadata() {
        HashMap<String, String> metadata = new HashMap<>();
        PDDocumentInformation info = pd.getDocumentInformation();
        for (String key : info.getMetadataKeys()) {
            String value = info.getCustomMetadataValue(key);
            if (value != null) metadata.put(key, value);
        }
        return metadata;
    }

    public OutlineParser getOutlineParser() {
        return new OutlineParser();
    }

    public AnnotationManager getAnnotationManager() {
        return new DocumentAnnotations(this);
    }

    PDFRenderer renderer() {
        if (renderer == null) renderer = new PDFRenderer(pd);
        return renderer;
    }

    public final class OutlineParser {
        /** The outline's root (no title) holding the top entries, or null when the document has none. */
        public OutlineElement getOutline() {
            PDDocumentOutline outline = pd.getDocumentCatalog().getDocumentOutline();
            return outline == null ? null : new OutlineElement(Document.this, outline);
        }
    }

    public static final class CppProxy extends Document {
        CppProxy(PDDocument pd) {
            super(pd);
        }

        public void destroy() {
            try {
                // Closing the PDFBox document is all destroy does, and a failure to close is
                // dropped; Page handles from getPage stay registered until their own close().
                pd.close();
            } catch (IOException ignore) {
            }
        }
    }
}
