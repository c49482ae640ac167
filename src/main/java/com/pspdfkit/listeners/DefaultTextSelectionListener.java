package com.pspdfkit.listeners;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;

import com.pspdfkit.R;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.text.TextSpeaker;
import com.pspdfkit.framework.views.page.utils.ActionBarTextSelectionMenu;
import com.pspdfkit.framework.views.page.utils.PopupTextSelectionMenu;
import com.pspdfkit.framework.views.page.utils.TextSelectionMenu;
import com.pspdfkit.ui.PSPDFKitFragment;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * A text selection listener for handling default text selection options - shows "Copy" and "Speak" options used by default
 * when long-pressing for text selection.
 */
public class DefaultTextSelectionListener implements TextSelectionMenu.MenuItemClickListener, TextSelectionListener {

    @NonNull private final PSPDFKitFragment fragment;
    @NonNull private final Activity activity;

    /**
     * Helper class to handle PopUp menu and SAB generation for this listener.
     */
    @Nullable private TextSelectionMenu textSelectionMenu;

    /**
     * Menu position for this view.
     */
    private final int menuPosition;

    /**
     * menuPosition is passed unchanged to the menu each time it is shown.
     */
    public DefaultTextSelectionListener(@NonNull Activity activity, @NonNull PSPDFKitFragment fragment, int menuPosition) {
        this.menuPosition = menuPosition;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * A new menu is built on every selection start. The field is cleared only in
     * onTextSelectionEnded. This always returns true.
     */
    @Override
    public boolean onTextSelectionStarted(PSPDFDocument document, int pageIndex, int startOffset, int endOffset) {
        // SAB(SupportActionBar) context menu is displayed only when activity extends ActionBarActivity.
        if (activity instanceof ActionBarActivity) {
            textSelectionMenu = new ActionBarTextSelectionMenu(R.menu.pspdf__menu_text_selection, this);
        } else {
            // Otherwise a popup menu is used.
            textSelectionMenu = new PopupTextSelectionMenu(R.menu.pspdf__menu_text_selection, this);
        }

        // Display the view.
        textSelectionMenu.show(activity, menuPosition);
        return true;
    }

    /**
     * The shown menu is left as it is while the selection changes.
     */
    @Override
    public void onTextSelectionChanged(PSPDFDocument document, int pageIndex, int startOffset, int endOffset) {
    }

    /**
     * Returns true for the copy and speak items. Any other id returns false so it stays unhandled
     * here.
     */
    @Override
    public boolean onMenuItemClicked(int itemId) {
        if (itemId == R.id.pspdf__menu_copy) {
            // COPY SELECTED TEXT
            final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            // The clip has an empty label. Copying clears the selection, while speaking leaves it
            // in place.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", fragment.getSelectedText()));
            fragment.clearTextSelection();
            return true;
        }


        if (itemId == R.id.pspdf__menu_speak) {
            // SPEAK SELECTED TEXT
            speakText(activity, fragment.getSelectedText());
            return true;
        }

        return false;
    }

    /**
     * The page index is ignored. The field is nulled so that a repeated end does nothing.
     */
    @Override
    public void onTextSelectionEnded(int pageIndex) {
        if (textSelectionMenu != null) {
            textSelectionMenu.dismiss();
            textSelectionMenu = null;
        }
    }

    @Override
    public void destroyActionMode() {
        fragment.clearTextSelection();
    }

    private void speakText(@NonNull Context context, @Nullable String text) {

        // With no selected text there is nothing to speak.
        if (text == null) {
            return;
        }

        // The work runs on the io scheduler and is given the application context, not the
        // activity.
        Observable
                .defer(new TextSpeaker.Start(context.getApplicationContext()))
                .flatMap(new TextSpeaker.Speak(text))
                .subscribeOn(Schedulers.io())
                .subscribe(new TextSpeaker.Report());
    }

}
