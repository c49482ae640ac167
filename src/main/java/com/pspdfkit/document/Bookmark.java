/*
 * Builds a tree of outline entries, either from given values or recursively from a native outline
 * element and its children. The text style comes from the element's bold and italic flags, and
 * children with a null or empty title are left out, together with their whole subtrees. Equality,
 * hashing and the string form use title, color, style and action only, never the children.
 */
package com.pspdfkit.document;

import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.OutlineElement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Object representing a single entry in the document outline. It might encapsulate children entries
 * in form of a list of {@link Bookmark}.
 */
public class Bookmark {

    private final String title;
    private @ColorInt final int color;
    private final int style;
    private @Nullable Action action;
    private @NonNull final List<Bookmark> children;

    /**
     * Stores the given children list by reference, so later changes to it show through
     * getChildren. The action is never set here, so getAction returns null for bookmarks built
     * this way.
     */
    public Bookmark(@Nullable String title, @ColorInt int color, @BookmarkStyle int style, @NonNull List<Bookmark> children) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.children = children;
    }

    public Bookmark(OutlineElement element) {
        this.title = element.getTitle();
        this.color = element.getColor();
        // Both flags are tested first; otherwise a bold and italic element would stop at the BOLD
        // branch. For example, bold and italic gives 3, and bold alone gives 1.
        if (element.isBoldStyle() && element.isItalicStyle()) {
            style = BookmarkStyle.BOLD_AND_ITALIC;
        } else if (element.isBoldStyle()) {
            style = BookmarkStyle.BOLD;
        } else if (element.isItalicStyle()) {
            style = BookmarkStyle.ITALIC;
        } else {
            style = BookmarkStyle.NORMAL;
        }
        action = Converters.nativeActionToAction(element.getAction());
        // A missing native child list becomes an empty list, which keeps getChildren non-null.
        if (element.getChildren() == null) {
            this.children = new ArrayList<>(0);
        } else {
            // The native child count sets only the starting capacity, because filtered-out
            // children are never added.
            this.children = new ArrayList<>(element.getChildren().size());
            for (OutlineElement child : element.getChildren()) {
                // Each child's own subtree is built before its title is checked, so a dropped
                // child still costs a full recursive conversion.
                Bookmark newChild = new Bookmark(child);
                if (newChild.getTitle() != null && newChild.getTitle().length() > 0) {
                    this.children.add(newChild);
                }
            }
        }
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public @ColorInt int getColor() {
        return color;
    }

    public @BookmarkStyle int getStyle() {
        return style;
    }

    public @NonNull List<Bookmark> getChildren() {
        return children;
    }

    public @Nullable Action getAction() {
        return action;
    }

    /**
     * Children are not compared, so two entries with the same title, color, style and action are
     * equal even when their subtrees differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        if (color != bookmark.color) return false;
        if (style != bookmark.style) return false;
        if (action != null ? !action.equals(bookmark.action) : bookmark.action != null)
            return false;
        return !(title != null ? !title.equals(bookmark.title) : bookmark.title != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, using the 31 multiplier, so equal
        // bookmarks get equal hashes.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + color;
        result = 31 * result + style;
        result = 31 * result + (action != null ? action.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the action, title, color and style, but not the children.
        final StringBuilder sb = new StringBuilder("Bookmark{");
        sb.append("action=").append(action);
        sb.append(", title='").append(title).append('\'');
        sb.append(", color=").append(color);
        sb.append(", style=").append(style);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The style constants are kept only in source and type-checked by IntDef. BOLD_AND_ITALIC's
     * value 3 equals BOLD | ITALIC, though the constructor picks it by branching, not by OR.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BookmarkStyle.NORMAL, BookmarkStyle.BOLD, BookmarkStyle.ITALIC, BookmarkStyle.BOLD_AND_ITALIC})
    public @interface BookmarkStyle {
        int NORMAL = 0;
        int BOLD = 1;
        int ITALIC = 2;
        int BOLD_AND_ITALIC = 3;
    }
}
