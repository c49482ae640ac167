/*
 * Shows the kiosk grid of published documents inside a pull-to-refresh container, with a header,
 * per-item popup menus and in-app billing. Setup follows the lifecycle: onAttach registers a sync
 * status observer, onCreate creates the billing helper, and onCreateView builds the views and
 * registers for sticky bus events. onDestroyView, onDestroy and onDetach undo these steps.
 * KioskSyncObserver drives the refresh spinner, and bus events trigger adapter refreshes.
 * loadDocuments queries inventory for paid documents only when readyToLoad is true, and otherwise
 * records pendingReload.
 */
package com.pritenix.core.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.adapter.KioskHeaderController;
import com.pritenix.core.adapter.KioskItemAdapter;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.LanguageFilteredCursor;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.PublishedDocumentState;
import com.pritenix.core.events.OpenMenuOfFeaturedIssueEvent;
import com.pritenix.core.events.OpenMenuOfIssueEvent;
import com.pritenix.core.events.PDFDownloadStartedEvent;
import com.pritenix.core.events.ReadIssueEvent;
import com.pritenix.core.events.SyncFinishedEvent;
import com.pritenix.core.ui.widget.HeaderGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class KioskFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Log tag, also used by InventoryLoadRunnable.
     */
    static final String TAG = KioskFragment.class.getSimpleName();

    /**
     * Created once in setupBilling and released and nulled in onDestroy; InventoryLoadRunnable
     * calls it directly.
     */
    com.android.vending.billing.c billing;
    private KioskHeaderController headerController;
    /**
     * Package-visible for KioskScrollListener; null until onCreateView runs, which getGridView
     * guards against.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Both notify runnables call notifyDataSetChanged on this wrapper from the UI thread.
     */
    SwingBottomInAnimationAdapter animationAdapter;
    /**
     * Grid cursor opened in setupAdapter; onDestroyView closes it.
     */
    private LanguageFilteredCursor documents;
    /**
     * Returned by addStatusChangeListener; onDetach needs it to unregister.
     */
    private Object syncObserverHandle;
    /**
     * The host activity, checked by the cast in onAttach; KioskItemClickListener reports chosen
     * documents to it.
     */
    OnArticleSelectedListener listener;

    /**
     * While false, loadDocuments only sets pendingReload instead of querying inventory.
     */
    boolean readyToLoad = false;
    boolean pendingReload = false;

    public interface OnArticleSelectedListener
    {
        public void onArticleSelected(PublishedDocument document, ContentResolver contentResolver);
    }

    /**
     * Builds a modal popup anchored at sourceView but does not show it. Its options depend on the
     * document's state: loading, downloaded, or neither, and the last case splits on whether the
     * document is paid. Clicks go to DocumentMenuItemClickListener, which receives the state
     * captured here, so the menu acts on the state at the moment it opened.
     */
    private ListPopupWindow createMenu(View sourceView, final PublishedDocument document)
    {
        ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
        String[] options;

        PublishedDocumentState.State state = PublishedDocumentState.getState(document);

        if (state == PublishedDocumentState.State.LoadingDocument)
        {
            options = getActivity().getResources().getStringArray(R.array.kiosk_item_menu_loading_document);
        }
        else if (state == PublishedDocumentState.State.DownloadedDocument)
        {
            options = getActivity().getResources().getStringArray(R.array.kiosk_item_menu_downloaded_document);
        }
        else
        {
            if (document.isPaid())
            {
                options = getActivity().getResources().getStringArray(R.array.kiosk_item_menu_no_document_paid);
            }
            else
            {
                options = getActivity().getResources().getStringArray(R.array.kiosk_item_menu_no_document);
            }
        }

        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>( getActivity(),
                                                                     R.layout.kiosk_item_option_menu_item,
                                                                     options );

        popupWindow.setAdapter( menuAdapter );
        popupWindow.setAnchorView(sourceView);
        popupWindow.setModal( true );
        popupWindow.setWidth(getActivity().getResources().getDimensionPixelSize(R.dimen.dropdown_item_width));
        popupWindow.setOnItemClickListener(new DocumentMenuItemClickListener(this, document, popupWindow, state));
        return popupWindow;
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static KioskFragment newInstance()
    {
        KioskFragment fragment = new KioskFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    private void setupSwipeRefresh(View view)
    {
        TypedValue typedValue = new TypedValue();
        // The accent attribute is resolved to its resource id, because setColorSchemeResources
        // takes resource ids rather than color values.
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        int color = typedValue.resourceId;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.kiosk_grid_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(color);

        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        // The scroll listener turns pull-to-refresh on only while the grid is scrolled to its top.
        gridView.setOnScrollListener(new KioskScrollListener(this));
    }

    /**
     * Queries kiosk documents filtered by the include and exclude permission preferences. It wraps
     * the cursor in a language filter driven by the config's preferred and fallback languages and
     * display switches, then shows it through a swing-in animated adapter.
     */
    private void setupAdapter(GridView gridView)
    {
        Cursor docs = DocumentQueries.queryKioskDocuments( getActivity().getContentResolver(),
                PritenixPreferences.getIncludeDocumentsWithPermission( getActivity() ),
                PritenixPreferences.getExcludeDocumentsWithPermission( getActivity() ) );

        documents = new LanguageFilteredCursor(docs,
                PritenixConfig.getInstance().getPreferredLanguage(),
                PritenixConfig.getInstance().getFallbackLanguage(),
                PritenixConfig.getInstance().getShowAnyLocalizedDocumentIfThereIsNoFallback(),
                PritenixConfig.getInstance().getShowUnlocalizedDocuments());

        KioskItemAdapter adapter = new KioskItemAdapter(getActivity(), documents, true);
        animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(gridView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        // Assign the adapter to this GridView.
        gridView.setAdapter(animationAdapter);
    }

    private void setupGrid(View view)
    {
        HeaderGridView gridView = (HeaderGridView) view.findViewById(R.id.gridview);
        setupAdapter(gridView);
        gridView.setOnItemClickListener(new KioskItemClickListener(this, gridView) );
        // The no-documents text replaces the grid while the adapter is empty.
        gridView.setEmptyView(view.findViewById(R.id.noDocumentsTextView));
    }

    /**
     * Returns the first permitted document, or null when the query finds none; the cursor is
     * closed on both branches.
     */
    final PublishedDocument getFirstDocument()
    {
        ContentResolver contentResolver = PritenixCoreApplication.getInstance().getContentResolver();
        Cursor docs = DocumentQueries.queryPermittedDocuments(getActivity());

        PublishedDocument document = null;

        if (docs.moveToFirst())
        {
            document = PublishedDocument.fromCursor(docs, contentResolver);
            docs.close();
        }
        else
        {
            docs.close();
        }

        return document;
    }

    /**
     * Builds the header controller, which onResume starts and onPause stops.
     */
    private void setupHeaderGrid(View view)
    {
        HeaderGridView gridView = (HeaderGridView) view.findViewById(R.id.gridview);
        gridView.initHeader();
        headerController = new KioskHeaderController(getActivity(), gridView);
        headerController.loadHeaderIfNeeded();
    }

    private void notifyDataChanged() {
        // notifyDataChanged may have been called from a background thread, so we need
        // to update the adapter in the UI thread.
        getActivity().runOnUiThread(new NotifyAdapterRunnable(
                this
        ));
    }

    /**
     * Posting to the refresh layout runs the spinner change on the UI thread, since
     * KioskSyncObserver may call these two methods from another thread.
     */
    final void setRefreshingOn()
    {
        refreshLayout.post(new StartRefreshRunnable(this));
    }

    final void setRefreshingOff()
    {
        refreshLayout.post( new StopRefreshRunnable( this ) );
    }

    /**
     * Returns null before the view exists.
     */
    final GridView getGridView()
    {
        return refreshLayout != null ? (GridView) refreshLayout.findViewById(R.id.gridview) : null;
    }

    /**
     * Creates the billing helper only once; KioskBillingSetupListener receives the setup
     * completion.
     */
    private void setupBilling()
    {
        String base64EncodedPublicKey = getString(R.string.iab_public_key);
        if (billing == null) {
            billing = new com.android.vending.billing.c(PritenixCoreApplication.getInstance(), base64EncodedPublicKey);
            billing.a(false);

            billing.a(new KioskBillingSetupListener(this));
        }
    }

    /**
     * Collects the Google Play product id of each paid document not excluded by the permission
     * preference, then queues the inventory query on the UI thread. When it is called before
     * readyToLoad is set, it only records a pending reload.
     */
    final void loadDocuments() {
        if (!readyToLoad) {
            pendingReload = true;
        }
        else
        {
            List<String> additionalSkuList = new ArrayList<String>();
            ContentResolver contentResolver = getActivity().getContentResolver();

            Cursor docs = DocumentQueries.queryPaidDocuments(contentResolver,
                    PritenixPreferences.getExcludeDocumentsWithPermission(getActivity()));

            while (docs.moveToNext() )
            {
                PublishedDocument document = PublishedDocument.fromCursor(docs, contentResolver);
                additionalSkuList.add(document.getGooglePlayProductId());
            }

            docs.close();

            // No inventory request is made if the fragment is no longer attached.
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new InventoryLoadRunnable(this, additionalSkuList));
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (OnArticleSelectedListener) activity;

            SyncStatusObserver observer = new KioskSyncObserver(this);

            // Listens to both pending and active sync state changes.
            syncObserverHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the activity, so a host missing the interface is
            // obvious.
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        Log.i(TAG, String.format("Smallest width is [%s]", config.smallestScreenWidthDp));
        Log.i(TAG, String.format("Largest width is [%s]", config.screenWidthDp));

        setupBilling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_kiosk, container, false);
        setupSwipeRefresh(v);
        setupGrid(v);
        setupHeaderGrid(v);

        // registerSticky delivers the last sticky event of each subscribed type at once, so a sync
        // or read that finished while the view was absent still triggers a refresh.
        EventBus.getDefault().registerSticky(this);
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (billing != null)
        {
            billing.a();
            // Nulling lets a later setupBilling create a fresh helper.
            billing = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Mirrors registerSticky in onCreateView, so events do not reach a fragment without views.
        EventBus.getDefault().unregister(this);
        // The grid's cursor goes with the view; onCreateView opens a new one.
        documents.close();
    }

    @Override
    public void onDetach()
    {
        // The handle stays null if onAttach failed before registering.
        if (syncObserverHandle != null)
        {
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
        }

        super.onDetach();
    }

    /**
     * The featured header item carries no document of its own, so the first permitted document is
     * used instead.
     */
    public void onEvent(OpenMenuOfFeaturedIssueEvent event)
    {
        PublishedDocument firstDocument = getFirstDocument();
        createMenu( event.getView(), firstDocument ).show();
    }

    public void onEvent(OpenMenuOfIssueEvent event)
    {
        createMenu( event.getView(), event.getDocument() ).show();
    }

    public void onEvent(PDFDownloadStartedEvent event)
    {
        notifyDataChanged();
    }

    public void onEvent(ReadIssueEvent event)
    {
        // The sticky event is removed after handling, so the next registration does not replay it.
        EventBus.getDefault().removeStickyEvent(event);
        notifyDataChanged();
    }

    public void onEvent(SyncFinishedEvent event)
    {
        Log.d( TAG, "SyncFinishedEvent" );

        // Removed for the same reason.
        EventBus.getDefault().removeStickyEvent(event);
        notifyDataChanged();
    }

    /**
     * Pairs with headerController.start() in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        headerController.stop();
    }

    /**
     * Without a network it warns, stops the spinner and cancels any sync; otherwise it requests a
     * sync unless one is already running. KioskSyncObserver later switches the spinner as the sync
     * state changes.
     */
    @Override
    public void onRefresh()
    {
        if (!PritenixCoreApplication.getInstance().isNetworkAvailable())
        {
            SuperToastFactory.createWarningToast(getActivity(), getString(R.string.no_internet_toast_message)).show();

            setRefreshingOff();
            SyncHelper.cancelSync(getActivity());
        }
        else
        {
            if (!SyncHelper.isSyncActive(this.getActivity()))
            {
                SyncHelper.requestSync(this.getActivity(), false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        headerController.start();

        // Restores the spinner for a sync that is already running when the fragment resumes.
        if (SyncHelper.isSyncActive(this.getActivity()))
        {
            setRefreshingOn();
        }

        // Offline, sync is cancelled, matching onRefresh.
        if ( !PritenixCoreApplication.getInstance().isNetworkAvailable() )
        {
            SyncHelper.cancelSync(this.getActivity());
        }
    }
}
