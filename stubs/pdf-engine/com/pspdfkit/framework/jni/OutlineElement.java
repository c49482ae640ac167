// Stands in for the native PDF engine's outline entry, handing on to PDFBox.
package com.pspdfkit.framework.jni;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.IOException;
import java.util.ArrayList;

public final class OutlineElement {
    private String title;
    private int color = 0xFF000000;
    private boolean bold, italic;
    private PDFAction action;
    private final ArrayList<OutlineElement> children = new ArrayList<>();

    OutlineElement(Document document, PDOutlineNode node) {
        if (node instanceof PDOutlineItem) {
            PDOutlineItem item = (PDOutlineItem) node;
            title = item.getTitle();
            bold = item.isBold();
            italic = item.isItalic();
            try {
                // One IOException skips both steps, so an entry whose color can't be read also
                // loses its action and keeps opaque black.
                color = 0xFF000000 | item.getTextColor().toRGB();
                action = PDFAction.of(document.pd, item.getAction(), item.getDestination());
            } catch (IOException ignore) {
            }
        }
        for (PDOutlineItem child : node.children()) {
            children.add(new OutlineElement(document, child));
        }
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public boolean isBoldStyle() {
        return bold;
    }

    public boolean isItalicStyle() {
        return italic;
    }

    /** The entry's target (go to page, URI or named action), or null when it has none. */
    public PDFAction getAction() {
        return action;
    }

    public ArrayList<OutlineElement> getChildren() {
        return children;
    }
}
