/*
 * Lets a user look at a document and then get it. onCreate reads the document from the intent,
 * builds the pager, bar and buttons, starts the billing classes and records the issue as read.
 * onResume subscribes to download events and relabels the button, and a download event for this
 * document relabels it again. The button goes through performPreviewAction: reading opens
 * ReaderActivity on the PDF provider's URI, a free document queues a DownloadPDFJob, and a paid
 * one starts the purchase, whose success path calls onPurchaseSucceeded. A language menu appears
 * when linked documents exist.
 */
package com.pritenix.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.LanguageInfo;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.PublishedDocumentState;
import com.pritenix.core.events.PDFDownloadEvent;
import com.pritenix.core.events.ReadIssueEvent;
import com.pritenix.core.jobs.DownloadPDFJob;
import com.pritenix.core.ui.widget.TouchImageView;

import de.greenrobot.event.EventBus;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashSet;

/**
 * Preview of the document in ARG_PUBLISHED_DOCUMENT: its first pages (at most five) from the
 * server in a zoomable pager and in the preview bar, and the action button, which buys, downloads
 * or reads the document by its state.
 */
public class PreviewActivity extends ThemedActivity implements LanguageDialogFragment.OnLanguageDialogListener {

    static final String TAG = PreviewActivity.class.getSimpleName();

    /**
     * Item id of the language entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected; it only has to differ from the other ids in this menu.
     */
    private static final int MENU_LANGUAGES = 1;

    /**
     * Built in onCreate from the public key resource; onDestroy calls a() on it.
     */
    com.android.vending.billing.c billingHelper;
    final com.android.vending.billing.c.a purchaseFinishedListener = new PurchaseFinishedListener(this);
    /**
     * Page count from the document's pages info, 0 when that info is missing; the pager and bar
     * show Math.min(pageCount, 5) of them, so 12 pages give 5 and 3 pages give 3.
     */
    int pageCount;
    /**
     * The level the zoom button applies next; it steps 2, 3, 4, 5 and back to 1.
     */
    int zoomLevel = 2;

    /**
     * Replaced by the stored row in updatePreview, so the state checks after a resume or download
     * event see the current download state.
     */
    private PublishedDocument document;
    private ViewPager pager;
    private HListView previewBar;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Precondition: the intent carries a PublishedDocument under this key, as the next line
        // uses it at once.
        document = getIntent().getParcelableExtra("ARG_PUBLISHED_DOCUMENT");
        pageCount = document.getPagesInfo() != null ? document.getPagesInfo().getPageCount() : 0;
        setTitle(document.getName());

        pager = (ViewPager) findViewById(R.id.preview_pager);
        // The pager and bar get the same count, so page i and bar item i match, which goToPage
        // relies on when it moves both.
        pager.setAdapter(new ReadIssuePagerAdapter(this, document.getId(), Math.min(pageCount, 5)));
        previewBar = (HListView) findViewById(R.id.preview_bar);
        previewBar.setAdapter(new PreviewGridAdapter(this, document.getId(), Math.min(pageCount, 5)));
        previewBar.setOnItemClickListener(new PreviewItemClickListener(this));
        actionButton = (Button) findViewById(R.id.preview_action_button);
        actionButton.setOnClickListener(new PreviewActionClickListener(this));
        findViewById(R.id.preview_zoom_button).setOnClickListener(new PreviewZoomClickListener(this));

        billingHelper = new com.android.vending.billing.c(this, getString(R.string.iab_public_key));
        billingHelper.a(new BillingSetupListener(this));

        // The issue counts as seen: the kiosk drops its new-issue mark.
        HashSet<String> readIssues = PritenixPreferences.getReadIssues(this);
        // Ids are stored as strings, and a set ignores an id it already holds, so repeated
        // previews keep one entry.
        readIssues.add(String.valueOf(document.getId()));
        PritenixPreferences.setReadIssues(this, readIssues);
        // Posted sticky, so a subscriber that registers later still receives the last such event.
        EventBus.getDefault().postSticky(new ReadIssueEvent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.a();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events arrive only while the screen is in front;
        // updatePreview then catches up with any download change missed while paused.
        EventBus.getDefault().register(this);
        updatePreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Download events arrive on the job's thread; the preview is updated on the UI thread.
     */
    public void onEvent(PDFDownloadEvent event) {
        // Events for other documents are ignored; a matching one only relabels the button, and
        // that relabel reads the row again.
        if (event.getDocumentId() == document.getId()) {
            runOnUiThread(new PreviewUpdateRunnable(this));
        }
    }

    /**
     * Reads the document's row again and labels the action button by its state.
     */
    final void updatePreview() {
        // When the query finds nothing, the document from before is kept.
        PublishedDocument stored = DocumentQueries.getDocumentById(document.getId());
        if (stored != null) {
            document = stored;
        }
        PublishedDocumentState.State state = PublishedDocumentState.getState(document);
        // Disabled only while loading, matching performPreviewAction, which does nothing in that
        // state.
        actionButton.setEnabled(state != PublishedDocumentState.State.LoadingDocument);
        if (state == PublishedDocumentState.State.DownloadedDocument) {
            actionButton.setText(R.string.preview_action_read);
        } else if (state == PublishedDocumentState.State.LoadingDocument) {
            actionButton.setText(R.string.download_in_progress);
        } else {
            // Every other state shows the price label, so a free document shows whatever
            // getPriceLabel gives for it.
            actionButton.setText(PublishedDocumentState.getPriceLabel(document));
        }
    }

    /**
     * Downloaded: read it. Not downloaded: a paid document goes through the purchase, a free one
     * is downloaded. While loading nothing happens.
     */
    final void performPreviewAction() {
        // Uses the document as updatePreview last loaded it, without querying again.
        PublishedDocumentState.State state = PublishedDocumentState.getState(document);
        if (state == PublishedDocumentState.State.DownloadedDocument) {
            openDocument();
        } else if (state == PublishedDocumentState.State.NoDocument) {
            if (document.isPaid()) {
                // Runs the purchase listener directly, passing the action button as the clicked
                // view.
                new PurchaseClickListener(this).onClick(actionButton);
            } else {
                downloadDocument();
            }
        }
    }

    final boolean isPurchased() {
        // Ownership comes from an app data flag named by the product id, not from the billing
        // classes.
        return PritenixCoreApplication.getInstance().isDataFlagSet(getProductId());
    }

    final String getProductId() {
        return document.getGooglePlayProductId();
    }

    /**
     * An owned document is read once downloaded; until then it is downloaded with its purchase.
     */
    final void openPurchasedDocument() {
        // Checks the file on the document as last loaded, so the row should be reloaded first when
        // it may have changed, as onPurchaseSucceeded does.
        if (document.hasPdfDocumentFile()) {
            openDocument();
        } else {
            downloadDocument();
        }
    }

    final void onPurchaseSucceeded() {
        // Reloading first lets openPurchasedDocument see a file stored meanwhile, and relabels the
        // button.
        updatePreview();
        openPurchasedDocument();
    }

    /**
     * Shows page position of the count pages in the pager and marks it in the preview bar.
     */
    final void goToPage(int count, int position) {
        // Positions at or past count are ignored: with count 5, position 4 shows the last page and
        // position 5 does nothing.
        if (position < count) {
            pager.setCurrentItem(position);
            previewBar.setSelection(position);
        }
    }

    /**
     * Zooms the page in view to level.
     */
    final void zoomTo(int level) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View image = page.findViewById(R.id.readIssueImageView);
            // Only the child whose left edge, minus the pager's left padding, equals the current
            // scroll is the page in view; neighbour pages the pager keeps are left alone.
            if (page.getLeft() - pager.getPaddingLeft() == pager.getScrollX() && image instanceof TouchImageView) {
                ((TouchImageView) image).setZoom(level);
            }
        }
        // Steps the level the button applies next: 2 gives 3, 4 gives 5, and 5 or more gives 1.
        // This happens even when no page was zoomed.
        zoomLevel = level < 5 ? level + 1 : 1;
    }

    private void downloadDocument() {
        // Queued on the app's job manager and returns at once; the button only changes when
        // updatePreview next runs.
        PritenixCoreApplication.getInstance().getJobManager()
                .addJobInBackground(new DownloadPDFJob(document.getId(), document.getName(), PritenixCoreApplication.getInstance()));
    }

    /**
     * Opens the downloaded PDF as the PDF provider serves it. Every read goes through here, so this
     * intent is the one place to point at a reader activity.
     */
    private void openDocument() {
        Uri uri = Uri.parse("content://" + getString(R.string.pdf_content_provider_authority) + "/" + document.getPdfFileName());
        // setClass makes the intent explicit to ReaderActivity, which reads its data and
        // EXTRA_TITLE; the read grant lets it open the provider's URI.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").setClass(this, ReaderActivity.class)
                .putExtra(Intent.EXTRA_TITLE, document.getName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Documents with a link id can switch to the same issue in another language.
        LanguageInfo language = document.getLanguageInfo();
        // Queried each time the menu is built, so the item shows only while linked documents
        // exist.
        if (language != null && DocumentQueries.hasLinkedDocuments(getContentResolver(), language.getLinkedTag())) {
            menu.add(Menu.NONE, MENU_LANGUAGES, Menu.NONE, R.string.language_dialog_title)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == MENU_LANGUAGES) {
            // getLanguageInfo is used without a null check here, since this item is only added
            // when onCreateOptionsMenu found language info.
            LanguageDialogFragment.newInstance(DocumentQueries.getLinkedDocuments(getContentResolver(), document.getLanguageInfo().getLinkedTag()), document)
                    .show(getFragmentManager(), LanguageDialogFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
