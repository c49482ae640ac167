/*
 * Turns document actions into page navigation or activity launches. The constructor subscribes to
 * `ActionEvent`s on the event bus, so every posted action runs through `executeAction`, which
 * callers may also invoke directly. `GOTO` and named actions are answered by posting a
 * `PageChangedEvent` back on the same bus; relative moves read the current page and page count
 * from the document view and pass through `clampPage`. `URI` actions start activities through the
 * stored context: an in-app video player or media dialog for prefixed URIs, and an external
 * browsable viewer for the rest.
 */
package com.pspdfkit.framework.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.ui.PSPDFKitMediaDialog;
import com.pspdfkit.ui.PSPDFKitYouTubeActivity;

import rx.functions.Action1;

/**
 * Class responsible for resolving and executing document actions.
 */
public final class ActionResolver {

    /**
     * Read only by named actions, for the current page and the page count that bound relative
     * moves.
     */
    @NonNull protected final DocumentView documentView;
    /**
     * Used to build and start every intent; a URI action therefore needs a context that can start
     * activities.
     */
    @NonNull protected final Context context;
    /**
     * Both the source of incoming action events and the target of the page change events this
     * class posts.
     */
    @NonNull protected final EventBus eventBus;

    /** Clamp page range */
    private static int clampPage(int page, int pageCount) {
        // Limits a page index to 0 through pageCount-1, so page 10 of 8 becomes 7 and page -1
        // becomes 0; with a page count of 0, min gives -1 and max lifts it to 0.
        return Math.max(Math.min(page, pageCount-1), 0);
    }

    /**
     * Subscribing here means that actions posted on the bus are executed as soon as the resolver
     * exists, with no separate start call.
     */
    public ActionResolver(@NonNull Context context, @NonNull DocumentView documentView, @NonNull EventBus eventBus) {
        this.documentView = documentView;
        this.context = context;
        this.eventBus = eventBus;

        // Execute actions posted on the event bus
        eventBus.observe(Events.ActionEvent.class).subscribe(new Action1<Events.ActionEvent>() {
            @Override
            public void call(Events.ActionEvent actionEvent) {
                executeAction(actionEvent.action);
            }
        });
    }

    /** Execute a certain action. */
    public final void executeAction(@NonNull Action action) {
        Logger.log(Log.INFO, "PSPDFKit.ActionResolver", "Execute action " + action);
        switch (action.getType()) {
            case GOTO: {
                // Unlike named actions, the `GOTO` page is posted as given, without clamping.
                int page = ((GoToAction)action).getPage();
                eventBus.post(new Events.PageChangedEvent(page));
                break;
            }
            case URI: {
                final URIAction uriAction = (URIAction)action;
                // An action with a null URI does nothing and falls through to the closing break.
                if (uriAction.getUri() != null) {
                    String uri = uriAction.getUri();
                    if (uri.startsWith("pspdfkit://")) {
                        // Parse internal open URL
                        uri = uri.replace("pspdfkit://", "");
                        if (uri.contains("youtube.com/")) {
                            try {
                                // Probes at runtime whether the video activity class is present;
                                // if not, the `ClassNotFoundException` path falls through to the
                                // media dialog below.
                                Class.forName("com.pspdfkit.ui.PSPDFKitYouTubeActivity");
                                Intent intent = new Intent(context, PSPDFKitYouTubeActivity.class);
                                intent.putExtra("youtube_url", uri);
                                context.startActivity(intent);
                                // Leaves the `URI` case after a successful launch, so the media
                                // dialog is not also opened.
                                break;
                            }
                            catch (ClassNotFoundException e) {
                                Logger.warn("PSPDFKit.ActionResolver", e, "YouTube API dependency not found, opening " +
                                        "video with PSPDFKitMediaDialog.");
                            }
                            catch (ActivityNotFoundException e) {
                                Logger.warn("PSPDFKit.ActionResolver", e, "PSPDFKitYouTubeActivity not found - make sure it's " +
                                        "declared in manifest, opening video with PSPDFKitMediaDialog.");
                            }
                        }
                        // Reached for prefixed URIs that are not video links, and for video links
                        // whose player could not be started.
                        Intent intent = new Intent(context, PSPDFKitMediaDialog.class);
                        intent.putExtra("PSPDFKit.URI", uri);
                        try {
                            context.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            Logger.error("PSPDFKit.ActionResolver", e, "Activity PSPDFKitMediaDialog doesn't exist " +
                                    "(make sure it's declared in manifest).");
                        }
                        // Keeps prefixed URIs from also being sent to the external viewer below.
                        break;
                    }
                    // Non-prefixed URIs go to whatever browsable activity the system picks;
                    // clearing component and selector ensures only that resolution decides the
                    // handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Logger.error("PSPDFKit.ActionResolver", e, "Could not find an activity to open " + uri);
                    }
                }
                break;
            }
            case NAMED: {
                NamedAction namedAction = (NamedAction)action;
                switch (namedAction.getNamedActionType()) {
                    case GOFORWARD:
                    case NEXTPAGE:
                        // Forward and next both mean one page ahead, so on page 7 of 8 the value 8
                        // is clamped back to 7 and the view stays on the last page.
                        eventBus.post(new Events.PageChangedEvent(clampPage(documentView.getCurrentPage() + 1, documentView.getPageCount())));
                        break;
                    case GOBACK:
                    case PREVIOUSPAGE:
                        // Going back from page 0 gives -1, which clamps to 0.
                        eventBus.post(new Events.PageChangedEvent(clampPage(documentView.getCurrentPage() - 1, documentView.getPageCount())));
                        break;
                    case FIRSTPAGE:
                        eventBus.post(new Events.PageChangedEvent(0));
                        break;
                    case LASTPAGE:
                        // With a page count of 0, the index -1 clamps to 0.
                        eventBus.post(new Events.PageChangedEvent(clampPage(documentView.getPageCount() - 1, documentView.getPageCount())));
                        break;
                    case GOTOPAGE:
                        try {
                            // The action string is read as a page index, then clamped; a
                            // non-numeric string is logged and no page event is posted.
                            int page = Integer.parseInt(namedAction.getActionString());
                            eventBus.post(new Events.PageChangedEvent(clampPage(page, documentView.getPageCount())));
                        }
                        catch (NumberFormatException e) {
                            Logger.error("PSPDFKit.ActionResolver", e, "Invalid GOTOPAGE named action page: " + namedAction.getActionString());
                        }
                        break;
                    default:
                        Logger.error("PSPDFKit.ActionResolver", "Unknown named action type: " + namedAction.getNamedActionType());
                        break;
                }
                break;
            }
            default:
                Logger.error("PSPDFKit.ActionResolver", "Unknown action " + action + " of type " + action.getType());
                break;
        }
    }
}
