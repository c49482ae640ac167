/*
 * Shows a language picker for a document's linked translations, sized to a share of the screen.
 * newInstance packs the linked documents and the current document's language tag and name into the
 * arguments, and onCreate reads them back. onCreateView then splits the language names into a
 * downloaded group and an available group for an expandable list. The adapter and the language tag
 * are package-visible so LanguageChildClickListener can resolve a tapped name and compare tags.
 * The documents list is only set from the arguments, so the fragment has to be created through
 * newInstance.
 */
package com.pritenix.core.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pritenix.core.PritenixConfig;
import com.pritenix.core.R;
import com.pritenix.core.adapter.LanguageExpandableAdapter;
import com.pritenix.core.data.model.PublishedDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment represents the language selection pop-up.
 */
public class LanguageDialogFragment extends DialogFragment {
    public static final String TAG = LanguageDialogFragment.class.getSimpleName();
    private static final String ARG_LANGUAGE_OF_CURRENT_DOCUMENT = "ARG_LANGUAGE_OF_CURRENT_DOCUMENT";
    private static final String ARG_LANGUAGE_TAG_OF_CURRENT_DOCUMENT = "ARG_LANGUAGE_TAG_OF_CURRENT_DOCUMENT";
    private static final String ARG_LINKED_DOCUMENTS = "ARG_LINKED_DOCUMENTS";
    /**
     * These are fractions of the display size used by onStart. A 1080 by 1920 pixel screen gives a
     * 972 by 1536 pixel dialog.
     */
    private static final float WIDTH_RATIO = 0.9f;
    private static final float HEIGHT_RATIO = 0.8f;

    BaseExpandableListAdapter adapter;
    String languageTag;

    private OnLanguageDialogListener listener;
    private ArrayList<PublishedDocument> documents;
    private String currentLanguage;

    /**
     * Finds the linked document by its specific language name
     */
	final PublishedDocument findDocumentByLanguageName(String languageName) {
        // Returns the first document whose language name matches exactly, or null when none does.
        // If two documents share a name, the earlier one wins.
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getLanguageInfo().getLanguageName().equals(languageName)) {
                return documents.get(i);
            }
        }
        return null;
    }

	public static LanguageDialogFragment newInstance(ArrayList<PublishedDocument> documents, PublishedDocument currentDocument) {
		LanguageDialogFragment dialogFragment = new LanguageDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_LINKED_DOCUMENTS, documents);
		args.putString(ARG_LANGUAGE_TAG_OF_CURRENT_DOCUMENT, currentDocument.getLanguageInfo().getLanguageTag());
		args.putString(ARG_LANGUAGE_OF_CURRENT_DOCUMENT, currentDocument.getLanguageInfo().getLanguageName());
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

    /**
     * Maps a language tag to its display name among the linked documents. It returns null when no
     * linked document has that tag, for example when the preferred language has no translation.
     */
    private String findLanguageNameByTag(String tag) {
        for (PublishedDocument document : documents) {
            if (document.getLanguageInfo().getLanguageTag().equals(tag)) {
                return document.getLanguageInfo().getLanguageName();
            }
        }
        return null;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity has to implement OnLanguageDialogListener, otherwise attaching fails
		// with a ClassCastException that names the activity.
		try {
			this.listener = (OnLanguageDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments these fields stay null, and onCreateView then fails on the documents
		// list.
		if (getArguments() != null) {
			documents = getArguments().getParcelableArrayList(ARG_LINKED_DOCUMENTS);
			languageTag = getArguments().getString(ARG_LANGUAGE_TAG_OF_CURRENT_DOCUMENT);
			currentLanguage = getArguments().getString(ARG_LANGUAGE_OF_CURRENT_DOCUMENT);
		}
	}

    /**
     * Builds the language list, grouped into downloaded and available documents
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getActivity().getString(R.string.language_dialog_title));
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        // Both groups are stored in the map under their titles even when empty, but only non-empty
        // groups reach the group list.
        HashMap<String, List<String>> content = new HashMap<>();
        List<String> downloadedList = new ArrayList<>();
        List<String> availableList = new ArrayList<>();

        for (int i = 0; i < documents.size(); i++) {
            PublishedDocument document = documents.get(i);
            if (document.isDownloaded()) {
                downloadedList.add(document.getLanguageInfo().getLanguageName());
            } else {
                availableList.add(document.getLanguageInfo().getLanguageName());
            }
        }

        // The count picks the plural form and also fills the format argument, so three available
        // languages select the plural title that shows 3.
        final String availableString = getResources().getQuantityString(R.plurals.language_title_available, availableList.size(), availableList.size());

        content.put(getActivity().getString(R.string.language_dialog_downloaded), downloadedList);
        content.put(availableString, availableList);

        // populate the group list
        List<String> grouplist = new ArrayList<>(2);
        if (!downloadedList.isEmpty()) {
            grouplist.add(getActivity().getString(R.string.language_dialog_downloaded));
        }
        if (!availableList.isEmpty()) {
            grouplist.add(availableString);
        }

        // The adapter gets the current language name and the display name of the configured
        // preferred language. That name is null when no linked document carries the preferred tag.
        adapter = new LanguageExpandableAdapter(
                inflater, grouplist, content, currentLanguage, findLanguageNameByTag(PritenixConfig.getInstance().getPreferredLanguage()));
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        expandableListView.setAdapter(adapter);
        // Requests expansion of group positions 0 and 1, which are the downloaded and available
        // groups when both exist.
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);
        expandableListView.setOnChildClickListener(new LanguageChildClickListener(this));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is detached from its activity.
        this.listener = null;
    }

	@Override
	public void onStart() {
		super.onStart();
		// A DialogFragment has no dialog when it is embedded rather than shown as a dialog, and
		// sizing is skipped in that case.
		if (getDialog() != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = (int) (metrics.widthPixels * WIDTH_RATIO);
			int height = (int) (metrics.heightPixels * HEIGHT_RATIO);
			getDialog().getWindow().setLayout(width, height);
		}
	}

	/**
	 * Marker interface with no methods. A host activity only has to declare it to pass the check
	 * in onAttach.
	 */
	public interface OnLanguageDialogListener {
	}
}
