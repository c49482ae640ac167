/*
 * Each subclass returns one fixed ActionType from getType.
 */
package com.pspdfkit.annotations.actions;

/** An action of a link or an outline entry; ActionResolver executes it by its type. */
public abstract class Action {
    public abstract ActionType getType();
}
