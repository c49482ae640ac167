// Stands in for the native PDF engine's action (go to page, URI, named), handing on to PDFBox.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

public final class PDFAction {
    public enum Type { GOTO, URI, NAMED }

    private final Type type;
    private final int pageIndex;
    private final String value;

    private PDFAction(Type type, int pageIndex, String value) {
        this.type = type;
        this.pageIndex = pageIndex;
        this.value = value;
    }

    /** The action or destination of a link or outline entry; null for kinds the viewer can't run. */
    static PDFAction of(PDDocument pd, PDAction action, PDDestination destination) throws IOException {
        if (action instanceof PDActionURI) return new PDFAction(Type.URI, -1, ((PDActionURI) action).getURI());
        if (action instanceof PDActionNamed) return new PDFAction(Type.NAMED, -1, ((PDActionNamed) action).getN());
        if (action instanceof PDActionGoTo) destination = ((PDActionGoTo) action).getDestination();
        else if (action != null) return null;
        if (destination instanceof PDNamedDestination) {
            destination = pd.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        int page = destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
        return page < 0 ? null : new PDFAction(Type.GOTO, page, null);
    }

    public Type getType() {
        return type;
    }

    /** Target page index of a GOTO action. */
    public int getPageIndex() {
        return pageIndex;
    }

    /** The PDF name of a NAMED action: NextPage, PrevPage, FirstPage, LastPage, GoBack, GoForward... */
    public String getName() {
        return type == Type.NAMED ? value : null;
    }

    public URIPDFActionExt extURI() {
        return type != Type.URI ? null : new URIPDFActionExt() {
            @Override
            public String getURI() {
                return value;
            }
        };
    }
}
