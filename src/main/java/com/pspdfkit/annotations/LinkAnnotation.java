/*
 * A link annotation that converts the engine's link action once, at construction, then runs a
 * small press state. onTouchDown sets pressed only when there is an action, and draw fills the
 * screen bounds with the shared highlight paint while pressed. onTouchUp or onTouchReset clear the
 * state. A tap posts an ActionEvent carrying the action on the given event bus.
 */
package com.pspdfkit.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.LinkAnnotationExt;

/** A link: highlighted while pressed, and a tap posts its action to the page's event bus. */
public final class LinkAnnotation extends Annotation {
    /**
     * Shared by every link. Until init sets the configured colour, the Paint keeps its default
     * colour.
     */
    private static final Paint highlightPaint = new Paint();

    @Nullable private final Action action;
    private boolean pressed;

    public LinkAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
        LinkAnnotationExt link = annotation.extLink();
        // Without link data the action stays null, and the link then ignores both touches and
        // taps.
        action = link == null ? null : Converters.nativeActionToAction(link.getAction());
    }

    /** Applies the render configuration to every link. */
    public static void init(@NonNull AnnotationRenderConfiguration configuration) {
        highlightPaint.setColor(configuration.linkHighlightColor);
    }

    @Nullable
    public Action getAction() {
        return action;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        if (pressed) {
            canvas.drawRect(getPagePosition().bounds, highlightPaint);
        }
    }

    @Override
    public boolean onTouchDown(@NonNull EventBus eventBus) {
        pressed = action != null;
        // Returns true only when a highlight was switched on, so links without an action cause no
        // redraw.
        return pressed;
    }

    @Override
    public boolean onTouchUp(@NonNull EventBus eventBus) {
        // Lifting the finger clears the highlight exactly as a cancel does. The tap itself arrives
        // separately through onTap.
        return onTouchReset(eventBus);
    }

    @Override
    public boolean onTouchReset(@NonNull EventBus eventBus) {
        boolean wasPressed = pressed;
        pressed = false;
        // Reports whether a highlight was on, so a redraw is requested only when one has to be
        // removed.
        return wasPressed;
    }

    @Override
    public boolean onTap(@NonNull EventBus eventBus) {
        if (action == null) {
            return false;
        }
        eventBus.post(new Events.ActionEvent(action));
        return true;
    }

    @Override
    public String toString() {
        return "LinkAnnotation{" + action + '}';
    }
}
