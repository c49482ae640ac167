/*
 * One constant per Action subclass: GoToAction, URIAction and NamedAction.
 */
package com.pspdfkit.annotations.actions;

/** The kinds of {@link Action} the viewer executes. */
public enum ActionType {
    GOTO, URI, NAMED
}
