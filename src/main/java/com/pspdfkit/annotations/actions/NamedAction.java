/*
 * Immutable value that pairs a named page command with an optional action string. equals and
 * hashCode compare both fields and treat two null strings as equal, so instances work as set or
 * map keys.
 */
package com.pspdfkit.annotations.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** A named page action; GOTOPAGE carries its page number in the action string. */
public final class NamedAction extends Action {
    public enum NamedActionType {
        FIRSTPAGE, LASTPAGE, NEXTPAGE, PREVIOUSPAGE, GOBACK, GOFORWARD, GOTOPAGE
    }

    @NonNull private final NamedActionType namedActionType;
    @Nullable private final String actionString;

    public NamedAction(@NonNull NamedActionType namedActionType, @Nullable String actionString) {
        this.namedActionType = namedActionType;
        this.actionString = actionString;
    }

    @NonNull
    public NamedActionType getNamedActionType() {
        return namedActionType;
    }

    @Nullable
    public String getActionString() {
        return actionString;
    }

    @Override
    public ActionType getType() {
        return ActionType.NAMED;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NamedAction)) return false;
        NamedAction other = (NamedAction) o;
        return namedActionType == other.namedActionType
                && (actionString == null ? other.actionString == null : actionString.equals(other.actionString));
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual 31 multiplier. A null string adds 0, which matches
        // equals treating two nulls as equal.
        return 31 * namedActionType.hashCode() + (actionString == null ? 0 : actionString.hashCode());
    }

    @Override
    public String toString() {
        // Leaves out the separator when there is no string, giving NamedAction{NEXTPAGE} but
        // NamedAction{GOTOPAGE, 5}.
        return "NamedAction{" + namedActionType + (actionString == null ? "" : ", " + actionString) + '}';
    }
}
