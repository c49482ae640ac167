package com.pspdfkit.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pspdfkit.PSPDFKit;
import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.exceptions.PSPDFKitInvalidLicenseException;
import com.pspdfkit.exceptions.PSPDFKitInvalidPasswordException;
import com.pspdfkit.framework.ServiceLocator;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.views.document.ContinuousPageLayout;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.document.HorizontalDocumentView;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.page.TextSelectionHandler;
import com.pspdfkit.listeners.ActivityListener;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The PSPDFKit Fragment can be used to integrate PSPDFKit into apps with simple API, which handles
 * most of the settings internally based on the provided {@link PSPDFKitConfiguration}.
 *
 * If the the provided scroll direction is one of the vertical kind, it will display a continuously
 * scrolling document view, while a horizontal one will simply paginate the {@link DocumentView}.
 *
 * The PSPDFKit instance of the invoking app will be initialized by this Fragment.
 */
public class PSPDFKitFragment extends Fragment implements DocumentListener {

    public static final String PARAM_DOCUMENT_PATHS = "PSPDFKit.Document";
    public static final String PARAM_CONFIGURATION  = "PSPDFKit.Configuration";
    public static final String PARAM_PASSWORDS      = "PSPDFKit.P";
    public static final String PARAM_SOURCE         = "PSPDFKit.Source";

    // Identifier for internal views.
    @IdRes
    public static final int DOCUMENT_VIEW_ID = 6772809;

    @Nullable private List<Uri> documentUris;
    @Nullable private DataProvider dataProvider;
    @Nullable List<String> passwords;
    @NonNull private PSPDFKitConfiguration configuration;
    // Fragment state.
    private FrameLayout container;
    DocumentView documentView;
    ProgressBar throbber;
    EditText passwordField;
    InputMethodManager inputMethodManager;
    // Default background color after initialization.
    private int backgroundColor = 0;
    /**
     * This is the target page, kept across view rebuilds and while the document is loading.
     */
    private int page = 0;
    @Nullable PSPDFDocument document;
    @Nullable private Subscription loadSubscription;
    @Nullable private TextSelectionListener textSelectionListener;

    @Nullable DocumentListener documentListener;

    /**
     * @param uri            URI of the document to show.
     * @param configuration  {@see PSPDFKitConfiguration}
     */
    @NonNull
    public static PSPDFKitFragment newInstance(Uri uri, PSPDFKitConfiguration configuration){
        return newInstance(uri, null, configuration);
    }

    /**
     * @param uri            URI of the document to show.
     * @param password       A document password (can be used if only on document is provided),
     *                       iff the document is password protected.
     * @param configuration  {@see PSPDFKitConfiguration}
     */
    @NonNull
    public static PSPDFKitFragment newInstance(Uri uri, String password, PSPDFKitConfiguration configuration) {
        Bundle args = new Bundle();
        final ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);

        // The password key is absent when no password is given, so passwords stays null.
        if (password != null) {
            final ArrayList<String> passwords = new ArrayList<>();
            passwords.add(password);
            args.putStringArrayList(PARAM_PASSWORDS, passwords);
        }

        args.putParcelableArrayList(PARAM_DOCUMENT_PATHS, uris);
        args.putParcelable(PARAM_CONFIGURATION, configuration);

        final PSPDFKitFragment fragment = new PSPDFKitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param uris           List of uris to display as merged document.
     * @param configuration  {@see PSPDFKitConfiguration}
     */
    @NonNull
    public static PSPDFKitFragment newInstance(List<Uri> uris, PSPDFKitConfiguration configuration){
        return newInstance(uris, null, configuration);
    }

    /**
     * @param source         a custom PDF source
     * @param password       A document password (can be used if only on document is provided),
     *                       iff the document is password protected.
     * @param configuration  {@see PSPDFKitConfiguration}
     */
    @NonNull
    public static PSPDFKitFragment newInstance(DataProvider source, String password, PSPDFKitConfiguration configuration) {
        Bundle args = new Bundle();

        if (password != null) {
            final ArrayList<String> passwords = new ArrayList<>();
            passwords.add(password);
            args.putStringArrayList(PARAM_PASSWORDS, passwords);
        }

        args.putParcelable(PARAM_CONFIGURATION, configuration);
        // A non-Parcelable source is not stored in the arguments. If the fragment is recreated
        // from its arguments, the source is gone and nothing loads.
        if(source instanceof Parcelable) {
            args.putParcelable(PARAM_SOURCE, (Parcelable)source);
        }

        final PSPDFKitFragment fragment = new PSPDFKitFragment();
        fragment.setArguments(args);
        // This is set after setArguments but before onCreate, so onCreate keeps this instance
        // instead of reading the argument.
        fragment.setCustomPdfSource(source);
        return fragment;
    }

    /**
     * @param uris           List of uris to display as merged document.
     * @param passwordList   List of passwords to unlock all provided documents (if one is passed in suffices).
     * @param configuration  {@see PSPDFKitConfiguration}
     */
    @NonNull
    public static PSPDFKitFragment newInstance(List<Uri> uris, List<String> passwordList, PSPDFKitConfiguration configuration) {
        // A Bundle stores only ArrayLists. A list that already is one is stored as passed, and
        // other List types are copied.
        final ArrayList<Uri> paths = !(uris instanceof ArrayList) ? new ArrayList<>(uris) : (ArrayList<Uri>)uris;

        Bundle args = new Bundle();

        if (passwordList != null) {
            args.putStringArrayList(PARAM_PASSWORDS, !(passwordList instanceof ArrayList) ? new ArrayList<>(passwordList) : (ArrayList<String>)passwordList);
        }

        args.putParcelableArrayList(PARAM_DOCUMENT_PATHS, paths);
        args.putParcelable(PARAM_CONFIGURATION, configuration);

        final PSPDFKitFragment fragment = new PSPDFKitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the document, page and passwords stay in
        // fields while only the views are rebuilt. onCreateView reuses an open document instead of
        // reopening it, and the document is closed in onDestroy rather than onDestroyView.
        setRetainInstance(true);

        // Fetch all document uris and the configuration.
        if (!getArguments().containsKey(PARAM_CONFIGURATION)) {
            throw new IllegalArgumentException("PSPDFKitFragment was missing the PSPDFKitConfiguration argument!");
        }

        documentUris = getArguments().getParcelableArrayList(PARAM_DOCUMENT_PATHS);

        // The DataProvider overload sets the source through setCustomPdfSource before onCreate
        // runs, so the field wins. The argument is only a fallback and exists only for Parcelable
        // sources; a non-Parcelable source is held solely in this field.
        if(dataProvider == null){
            dataProvider = (DataProvider) getArguments().getParcelable(PARAM_SOURCE);
        }

        configuration = getArguments().getParcelable(PARAM_CONFIGURATION);
        passwords = getArguments().getStringArrayList(PARAM_PASSWORDS);

        // Ensure that PSPDFKit views can be created.
        try{
            PSPDFKit.initialize(getActivity(), configuration.getLicenseKey());
        } catch(PSPDFKitInvalidLicenseException e) {
            Logger.e("PSPDFKit", "PSPDFKit license is invalid!");

            // The host is finished only if it implements ActivityListener. Any other host stays
            // open with an empty fragment, and loadDocument later skips loading because of its
            // isInitialized check.
            final Activity activity = getActivity();
            if (activity != null && activity instanceof ActivityListener) {
                activity.finish();
            }

            // Returning here also skips logging and cache setup.
            return;
        }

        Logger.setLoggingEnabled(configuration.isLoggingEnabled());

        // Ensure that the BitmapCache is set up correctly before inflating views.
        final BitmapCache bitmapCache = ServiceLocator.getBitmapCache(this.getActivity());
        final int newMemoryCacheSize = configuration.getMemoryCacheSize();
        // The changed flag must be computed before the new size is assigned, or the comparison
        // would always match. A cache that is not initialized yet just takes the size without
        // being cleared.
        final boolean memoryCacheSizeChanged = bitmapCache.initialized && bitmapCache.memoryCacheSize != newMemoryCacheSize;
        bitmapCache.memoryCacheSize = newMemoryCacheSize;
        if (memoryCacheSizeChanged) {
            bitmapCache.clear();
        }

        final int newDiskCacheSize = configuration.getDiskCacheSize();
        // The same rule applies to the disk cache. It is cleared only when a disk cache already
        // exists with a different size.
        final boolean diskCacheSizeChanged = bitmapCache.diskCache != null && bitmapCache.diskCacheSize != newDiskCacheSize;
        bitmapCache.diskCacheSize = newDiskCacheSize;
        if (diskCacheSizeChanged) {
            bitmapCache.clear();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (savedInstanceState != null) {
            // This restores the page and any password typed at the prompt. The saved values
            // replace those read from the arguments in onCreate.
            page = savedInstanceState.getInt("PSPDFKit.DisplayedPage", 0);
            passwords = savedInstanceState.getStringArrayList(PARAM_PASSWORDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.container = (FrameLayout) inflater.inflate(R.layout.pspdf__pdf_fragment, container, false);

        throbber = (ProgressBar) this.container.findViewById(R.id.pspdf__fragment_throbber);
        passwordField = (EditText) this.container.findViewById(R.id.pspdf__fragment_password);

        if (configuration.getScrollDirection() == PageScrollDirection.HORIZONTAL) {
            documentView = new HorizontalDocumentView(getActivity(), configuration);
        } else {
            documentView = new ContinuousPageLayout(getActivity(), configuration);
        }

        // Give the document view the id we use internally.
        documentView.setId(DOCUMENT_VIEW_ID);

        documentView.setDocumentListener(this);

        // Set the current text selection listener from this fragment to the internal document view.
        documentView.setTextSelectionListener(textSelectionListener);

        this.container.addView(documentView);

        // Configure document view.
        if (document == null) {
            loadDocument();
        } else {
            showDocument(document);
        }

        // A value of 0 means no color was set. A color whose int value is 0 is therefore never
        // applied when the view is rebuilt.
        if (backgroundColor != 0) {
            this.container.setBackgroundColor(backgroundColor);
        }

        return this.container;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the document for screen rotation.
        outState.putInt("PSPDFKit.DisplayedPage", documentView != null ? documentView.getCurrentPage() : page);
        // Every assignment to passwords in this class yields an ArrayList (from a Bundle or a new
        // ArrayList), which keeps this cast valid. Assigning another List type would throw
        // ClassCastException here.
        outState.putStringArrayList(PARAM_PASSWORDS, (ArrayList<String>)passwords);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The page is read before the view is dropped, so a rebuilt view opens at the same page.
        page = documentView.getCurrentPage();

        // A load still running delivers to this view; the rebuilt view starts it again.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }

        // Remove the document view to ensure that it is rebuilt completely / the listener is set up correctly.
        this.container.removeView(documentView);
        // This clears the listener so the discarded view holds no reference to it; a new view gets
        // it again in onCreateView.
        documentView.setTextSelectionListener(null);
        documentView.releaseVelocityTracker();
        documentView = null;

        passwordField = null;
        container = null;
        throbber = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only close if we actually created the document.
        if (document != null) {
            document.close();
            document = null;
        }
    }

    final void loadDocument() {

        if(!PSPDFKit.isInitialized()) {
            Logger.log(5, "PSPDFKit", "Load invoked without initializing PSPDFKit, skipping...", new Object[0]);
            return;
        }

        // URIs take precedence; the DataProvider is used only when no URIs were given. Only the
        // first password is passed, and a null or empty list passes null.
        if(documentUris == null && dataProvider != null) {
            loadSubscription = PSPDFKit.openDocumentAsync(getActivity(), dataProvider, (passwords != null ? passwords.size() > 0 ? passwords.get(0) : null : null))
                    .subscribeOn(ServiceLocator.getSchedulerProvider().background().withPriority(Thread.NORM_PRIORITY))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PSPDFDocument>() {
                        // Results are observed on the main thread because this callback and the
                        // error callback touch views.
                        @Override
                        public void call(PSPDFDocument pspdfDocument) {
                            document = pspdfDocument;
                            showDocument(document);
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A wrong or missing password swaps the document view for the password
                            // field. The shake plays only when the field was already visible,
                            // meaning a retry failed.
                            if (throwable instanceof PSPDFKitInvalidPasswordException) {
                                if (passwordField.getVisibility() == View.VISIBLE) {
                                    Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pspdf__shake_view);
                                    passwordField.startAnimation(shakeAnimation);
                                }

                                throbber.setVisibility(View.INVISIBLE);
                                documentView.setVisibility(View.INVISIBLE);
                                passwordField.setVisibility(View.VISIBLE);
                                passwordField.requestFocus();
                                inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);

                                passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                            // The typed text replaces the whole password list, and
                                            // loadDocument runs again. Another failure comes back
                                            // through this callback and shakes the field.
                                            passwords = new ArrayList<>();
                                            passwords.add(passwordField.getText().toString());

                                            documentView.setVisibility(View.VISIBLE);
                                            loadDocument();
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            } else {
                                if(documentListener != null) {
                                    documentListener.onDocumentLoadFailed(throwable);
                                }

                                Logger.error("PSPDFKit", throwable, "Failed to open document.");
                            }
                        }
                    });
        } else if(documentUris != null) {
            // This is captured as a final local so the callbacks see the list that was loaded,
            // even if documentUris changes later.
            final List<Uri> uris = documentUris;
            Observable<PSPDFDocument> loadObservable;
            // Two or more URIs open as one merged document with the full password list. A single
            // URI uses only the first password, and uris.get(0) requires a non-empty list.
            if(uris.size() > 1) {
                loadObservable = PSPDFKit.openDocumentsAsync(getActivity(), uris, passwords);
            } else {
                String password = null;
                if(passwords != null && passwords.size() > 0) {
                    password = passwords.get(0);
                }
                loadObservable = PSPDFKit.openDocumentAsync(getActivity(), uris.get(0), password);
            }
            loadSubscription = loadObservable
                    .subscribeOn(ServiceLocator.getSchedulerProvider().background().withPriority(Thread.NORM_PRIORITY))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        new Action1<PSPDFDocument>() {
                            @Override
                            public void call(PSPDFDocument pspdfDocument) {
                                document = pspdfDocument;
                                showDocument(document);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The password prompt is offered only for a single URI. Password
                                // failures while merging several documents go to the listener like
                                // any other error.
                                if (uris.size() == 1 && throwable instanceof PSPDFKitInvalidPasswordException) {
                                    if (passwordField.getVisibility() == View.VISIBLE) {
                                        Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pspdf__shake_view);
                                        passwordField.startAnimation(shakeAnimation);
                                    }

                                    throbber.setVisibility(View.INVISIBLE);
                                    documentView.setVisibility(View.INVISIBLE);
                                    passwordField.setVisibility(View.VISIBLE);
                                    passwordField.requestFocus();
                                    inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);

                                    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                        @Override
                                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                                passwords = new ArrayList<>();
                                                passwords.add(passwordField.getText().toString());

                                                documentView.setVisibility(View.VISIBLE);
                                                loadDocument();
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                } else {
                                    Logger.error("PSPDFKit", throwable, "Failed to open document.");

                                    if (documentListener != null) {
                                        documentListener.onDocumentLoadFailed(throwable);
                                    }
                                }
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                // Completion hides the throbber here; success also hides it in
                                // showDocument.
                                throbber.setVisibility(View.GONE);
                            }
                        });
        } else {
            Logger.error("PSPDFKit", "No PDF document has been provided to load!");
        }
    }

    /**
     * This opens at the stored page and hides the prompt and keyboard. It requires the views from
     * onCreateView to exist.
     */
    final void showDocument(PSPDFDocument document) {
        documentView.openDocument(document, page);

        // Hide the throbber and the password prompt.
        throbber.setVisibility(View.GONE);
        passwordField.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        if (documentListener != null) {
            documentListener.onDocumentLoaded(document);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Logger.log(Log.WARN, "PSPDFKit", "Low memory!");

        // Clear the memory cache from this class to release additional memory.
        ServiceLocator.getBitmapCache(getActivity()).clearMemory();
    }

    /*
        API.
     */

    /**
     * Sets the listener that is notified about important events of a PDF document.
     * @see {@link DocumentListener}
     */
    public void setDocumentListener(@Nullable DocumentListener listener) {
        // We allow a null listener since we don't want to force implementing this.
        this.documentListener = listener;
    }

    @Nullable
    public PSPDFDocument getDocument() {
        return document;
    }

    @Override
    public void onDocumentLoaded(@NonNull PSPDFDocument document) {
        // This re-applies the page from setPage or the restored state. setPage throws if that page
        // is outside the loaded document.
        setPage(page);
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
        // Don't do anything here - should be handled in the listener registered above.
    }

    /**
     * Dropping the listener here prevents load and page callbacks from reaching a host that is no
     * longer attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Remove the listener.
        documentListener = null;
    }

    /**
     * Gets currently displayed page.
     * WARNING: Avoid use in performance critical methods. This is not cached.
     *
     * @return  currently displayed page index.
     */
    public int getPage() {
        // Returns -1 while no view exists, for example before onCreateView or after onDestroyView.
        return (documentView == null) ? -1 : documentView.getCurrentPage();
    }

    /**
     * Changes the displayed page.
     *
     * @param page  Page to set.
     * @throws IllegalArgumentException if the page index is out of bound.
     */
    public void setPage(final int page) {
        // The page is stored even when no document is loaded yet. It is validated only once a
        // document exists; for 10 pages the valid indexes are 0 to 9.
        this.page = page;
        // We need to handle setPage calls in two cases: after the view was created and before that (when document is loading).
        if (document != null) {
            if (page < 0 || page > this.document.getPageCount() - 1) {
                throw new IllegalArgumentException("Invalid page - valid page indexes are [0, " + (this.document.getPageCount() - 1) + "]");
            }

            documentView.scrollToPage(page, false);
        }

        // If we get a call to setPage() when the document is loading, we need to save the target page for when the document opens.
    }

    /**
     * Deprecated in favor of {@link #setPage}.
     */
    @Deprecated
    public void setDisplayedPage(int page) {
        setPage(page);
    }

    /**
     * Sets a custom pdf source. If the fragment has been created, changing the source will initiate a reload
     * for the new source.
     *
     * Pass a {@link DataProvider} instance here.
     *
     * Reloading the document might take some time.
     *
     * @param dataProvider The custom pdf source.
     */
    public void setCustomPdfSource(DataProvider dataProvider) {
        // When called from newInstance, the container is still null, so no load starts here;
        // onCreateView loads later.
        this.dataProvider = dataProvider;

        // If the container is visible => reload the document.
        if(container != null) {
            // Reset the internal document first.
            if (document != null) {
                // A reload uses this source only if no URIs were given, because loadDocument
                // prefers documentUris.
                document.close();
                document = null;
            }

            // Reload the document with the new source.
            loadDocument();
        }
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;

        if (container != null) {
            container.setBackgroundColor(color);
        }
    }

    /**
     * Allows to receive an event when the user selects some text.
     */
    public void setTextSelectionListener(@Nullable TextSelectionListener listener) {
        this.textSelectionListener = listener;

        if (documentView != null) {
            documentView.setTextSelectionListener(this.textSelectionListener);
        }
    }

    /**
     * Returns the selected text or an empty string if nothing is selected.
     */
    @NonNull
    public String getSelectedText() {
        if (documentView != null) {
            return documentView.getSelectedText();
        }
        return "";
    }

    /**
     * Removes any text selection (cursors and overlays).
     */
    public void clearTextSelection() {
        DocumentView view = documentView;
        if (view != null) {
            // Every child of the document view is cast to PDFInternalPageView, so the view must
            // hold only page views. A page with no number is reported as page 0.
            for (int i = 0; i < view.getChildCount(); i++) {
                PDFInternalPageView pageView = (PDFInternalPageView) view.getChildAt(i);
                if (pageView.overlay instanceof TextSelectionHandler) {
                    ((TextSelectionHandler) pageView.overlay).exitSelectionMode();
                    if (pageView.textSelectionListener != null) {
                        pageView.textSelectionListener.onTextSelectionEnded(pageView.getPageNumber() == null ? 0
                                : pageView.getPageNumber().intValue());
                    }
                }
            }
        }
    }

    /**
     * Can be used to get the transformation matrix for a page.
     * This is useful to map page coordinates to screen coordinates and vice versa.
     *
     * @param pageIndex   The index of the page for which the matrix should be calculated.
     * @param outMatrix   A reusable matrix object. If {@code null} a new matrix will be created.
     * @return            Returns the matrix containing the transformations.
     *                    Will be {@code null} if the page is not displayed on screen.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Nullable
    public Matrix getPageToScreenTransformation(@IntRange(from = 0) int pageIndex, @Nullable Matrix outMatrix) {
        // The view field is used without a null check, so this must be called while the view
        // exists.
        DocumentView documentView = this.documentView;
        PDFInternalPageView pageView = null;

        // Find the correct page.
        final int childCount = documentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PDFInternalPageView curPageView = (PDFInternalPageView)documentView.getChildAt(i);
            // The int is boxed to Integer, so equals compares by value.
            if (curPageView.getPageNumber() != null && curPageView.getPageNumber().equals(pageIndex)) {
                pageView = curPageView;
                break;
            }
        }

        if (pageView == null) {
            return null;
        }

        if (outMatrix == null) {
            outMatrix = new Matrix();
        } else {
            outMatrix.reset();
        }

        // Zoom and scale to screen coordinates.
        if (pageView.pageState != null) {
            // postConcat applies each step after the previous one: page matrix, then zoom, then
            // scroll offset, then the document view's own matrix. Reordering them changes the
            // result.
            outMatrix.set(pageView.pageState.renderMatrix);
            outMatrix.postConcat(pageView.pageState.pageMatrix);
        }

        // Take scrolling of the view into account.
        outMatrix.postTranslate(pageView.getLeft() - documentView.getScrollX(), pageView.getTop() - documentView.getScrollY());

        // Finally inherit the transformation from the superview.
        outMatrix.postConcat(documentView.getMatrix());

        return outMatrix;
    }

    /**
     * Returns the event bus of the underlying {@link DocumentView}.
     *
     * This helps to get PSPDFKit events and act on these.
     */
    public EventBus getEventBus() {
        if (documentView == null) {
            throw new IllegalStateException("getEventBus() must be called after views are created.");
        }

        return documentView.getEventBus();
    }

    /*
        DocumentListener interface implementation.
     */

    @Override
    public boolean onPageClick(@NonNull PSPDFDocument document, int pageIndex, @Nullable MotionEvent event, @Nullable PointF viewCoordinates, @Nullable Annotation clickedAnnotation) {
        if (documentListener != null) {
            return documentListener.onPageClick(document, pageIndex, event, viewCoordinates, clickedAnnotation);
        }

        // Without a listener the click is reported as true.
        return true;
    }

    @Override
    public void onPageChanged(@NonNull PSPDFDocument document, int pageIndex) {
        if (documentListener != null) {
            documentListener.onPageChanged(document, pageIndex);
        }
    }
}
