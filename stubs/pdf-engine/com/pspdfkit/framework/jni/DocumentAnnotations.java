// Stands in for the native PDF engine's annotation manager and provider: reads each page's annotations through PDFBox.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

final class DocumentAnnotations extends AnnotationManager {
    private final Provider provider;

    DocumentAnnotations(Document document) {
        provider = new Provider(document);
    }

    @Override public ArrayList<AnnotationProvider> getAnnotationsProviders() { return new ArrayList<AnnotationProvider>(Collections.singletonList(provider)); }
    @Override public ArrayList<Annotation> getAnnotationsForPage(long pageIndex) { return provider.getAnnotationsForPage(pageIndex); }
    @Override public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageIndex, ArrayList<AnnotationType> types) { return provider.getAnnotationsWithTypesForPage(pageIndex, types); }
    @Override public void addAnnotations(ArrayList<Annotation> annotations) { provider.addAnnotations(annotations); }
    @Override public void removeAnnotations(ArrayList<Annotation> annotations) { provider.removeAnnotations(annotations); }

    /** The document's own annotations; this engine reads them and does not write them back. */
    static final class Provider extends AnnotationProvider {
        private final Document document;

        Provider(Document document) {
            this.document = document;
        }

        @Override
        public ArrayList<Annotation> getAnnotationsForPage(long pageIndex) {
            ArrayList<Annotation> result = new ArrayList<>();
            COSBase annots = document.pd.getPage((int) pageIndex).getCOSObject().getDictionaryObject(COSName.ANNOTS);
            if (!(annots instanceof COSArray)) return result;
            COSArray array = (COSArray) annots;
            for (int i = 0; i < array.size(); i++) {
                COSBase item = array.getObject(i);
                if (!(item instanceof COSDictionary)) continue;
                try {
                    PDAnnotation annotation = PDAnnotation.createAnnotation(item);
                    if (annotation.getRectangle() == null) continue;
                    // Annotation dictionaries written inline in /Annots, rather than as indirect
                    // objects, get object number 0 here, so several on one page can share it.
                    long objNum = array.get(i) instanceof COSObject ? ((COSObject) array.get(i)).getObjectNumber() : 0;
                    result.add(new PageAnnotation(document, (int) pageIndex, annotation, objNum));
                } catch (IOException e) {
                    // An annotation PDFBox can't read is left out, as a viewer would skip it.
                }
            }
            return result;
        }

        @Override
        public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageIndex, ArrayList<AnnotationType> types) {
            ArrayList<Annotation> result = getAnnotationsForPage(pageIndex);
            for (int i = result.size() - 1; i >= 0; i--) {
                if (!types.contains(result.get(i).getType())) result.remove(i);
            }
            return result;
        }

        @Override
        public void addAnnotations(ArrayList<Annotation> annotations) {
            // The engine's AnnotationProvider declares this change, but this stub refuses it with
            // an UnsupportedOperationException, as removeAnnotations and saveAnnotations below
            // also do.
            throw new UnsupportedOperationException("This engine only reads annotations.");
        }

        @Override
        public void removeAnnotations(ArrayList<Annotation> annotations) {
            throw new UnsupportedOperationException("This engine only reads annotations.");
        }

        @Override
        public void saveAnnotations() {
            throw new UnsupportedOperationException("This engine only reads annotations.");
        }
    }
}
