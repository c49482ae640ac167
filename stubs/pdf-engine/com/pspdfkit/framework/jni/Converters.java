// Stands in for the native PDF engine's converters between its types and the viewer's.
package com.pspdfkit.framework.jni;

import android.graphics.RectF;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;

public final class Converters {
    public static RectF nativeRectToRectF(Rect rect) {
        return new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    /** The viewer's action for an engine action; null for none or for a named action the viewer has no type for. */
    public static Action nativeActionToAction(PDFAction action) {
        if (action == null) return null;
        switch (action.getType()) {
            case GOTO: return new GoToAction(action.getPageIndex());
            case URI: return new URIAction(action.extURI().getURI());
            default:
                NamedAction.NamedActionType type = namedType(action.getName());
                return type == null ? null : new NamedAction(type, null);
        }
    }

    private static NamedAction.NamedActionType namedType(String name) {
        switch (name) {
            case "NextPage": return NamedAction.NamedActionType.NEXTPAGE;
            case "PrevPage": return NamedAction.NamedActionType.PREVIOUSPAGE;
            case "FirstPage": return NamedAction.NamedActionType.FIRSTPAGE;
            case "LastPage": return NamedAction.NamedActionType.LASTPAGE;
            case "GoBack": return NamedAction.NamedActionType.GOBACK;
            case "GoForward": return NamedAction.NamedActionType.GOFORWARD;
            default: return null;
        }
    }
}
