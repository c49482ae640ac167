package com.pritenix.core.data.model;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Filters documents by language (preferred or fallback). The index is rebuilt whenever the count is requested.
 */
public class LanguageFilteredCursor extends CursorWrapper {
    private String preferredLanguage;
    private String fallbackLanguage;
    Boolean showFallbackDocuments;
    Boolean showUnlocalizedDocuments;
    /**
     * Positions in the wrapped cursor, in filtered order. Both maps are keyed by linked tag.
     */
    private ArrayList<Integer> positions;
    private HashMap<String,Integer> keyToPosition;
    private HashMap<String,Integer> keyToPriority;
    /**
     * -1 means before the first filtered row.
     */
    private int currentPosition = -1;

    public LanguageFilteredCursor(Cursor cursor,String preferredLanguage, String fallbackLanguage, Boolean showFallbackDocuments, Boolean showUnlocalizedDocuments) {
        super(cursor);
        this.preferredLanguage = preferredLanguage;
        this.fallbackLanguage = fallbackLanguage;
        this.showFallbackDocuments = showFallbackDocuments;
        this.showUnlocalizedDocuments = showUnlocalizedDocuments;
    }

    /**
     * Resets the index list for document positions
     */
    private void resetIndex() {
        if(this.positions != null) {
            this.positions.clear();
        } else {
            this.positions = new ArrayList<>();
        }
        if(this.keyToPosition != null) {
            this.keyToPosition.clear();
        } else {
            this.keyToPosition = new HashMap<>();
        }
        if(this.keyToPriority != null) {
            this.keyToPriority.clear();
        } else {
            this.keyToPriority = new HashMap<>();
        }
    }

    /**
     * All {@link PublishedDocument} of the cursor will be checked for localization to create
     * index. The index contains only positions of documents that match preferred and fallback
     * languages. Matching is based on the language tag provided by {@link PublishedDocument#getLanguageInfo}.
     * @return Size of index.
     */
    public Integer buildIndex() {
        // The index is rebuilt from scratch on every call. The scan moves the wrapped cursor, so
        // callers must reposition it afterwards.
        this.resetIndex();
        // only look through cursor, if there are documents
        if(this.getWrappedCursor() != null && this.getWrappedCursor().moveToFirst()) {
            for(int i = 0;i<this.getWrappedCursor().getCount();i++) {
                // No ContentResolver is passed; only the fields read from the cursor row are used.
                PublishedDocument document = PublishedDocument.fromCursor(this.getWrappedCursor(),null);
                // if no preferred language is set
                if(this.preferredLanguage.isEmpty()) {
                    // no languages were set, so add all positions
                    positions.add(getWrappedCursor().getPosition());
                } else {
                    // The language compare ignores case. preferredLanguage must be non-null, and
                    // fallbackLanguage must be non-null whenever a tag differs from the preferred
                    // one.
                    LanguageInfo languageInfo = document.getLanguageInfo();
                    if(languageInfo != null) {
                        // document does contain language metrics
                        if(languageInfo.getLanguageTag().toLowerCase().equals(this.preferredLanguage.toLowerCase())) {
                            // document matches preferred language
                            addByPriority(getWrappedCursor().getPosition(),document, 1);
                        } else if (languageInfo.getLanguageTag().toLowerCase().equals(this.fallbackLanguage.toLowerCase())){
                            // document matches fallback language
                            addByPriority(getWrappedCursor().getPosition(),document, 2);
                        } else {
                            // document does not match preferred or fallback language, check if fallback is enabled
                            if(this.showFallbackDocuments) {
                                // showFallbackDocuments is unboxed here, so it must not be null.
                                addByPriority(getWrappedCursor().getPosition(),document, 3);
                            }
                        }
                    } else {
                        // language info is not available
                        // only add if unlocalized documents are enabled
                        if(this.showUnlocalizedDocuments) {
                            // Unlocalized documents are appended directly, without the
                            // per-linked-tag deduplication.
                            positions.add(getWrappedCursor().getPosition());
                        }
                    }
                }
                // check next
                this.getWrappedCursor().moveToNext();
            }
        }
        return positions.size();
    }

    /**
     * Keeps one position per linked tag, and the lower priority number wins (1 preferred, 2
     * fallback, 3 other). For example, tag "x" first seen as fallback at 0 and later as preferred
     * at 4 ends with 4 in positions. On equal priority the first one is kept.
     */
    void addByPriority(Integer position, PublishedDocument document, Integer priority) {
        String key = document.getLanguageInfo().getLinkedTag();
        if(!keyToPriority.containsKey(key)) {
            keyToPriority.put(key,priority);
            positions.add(position);
            keyToPosition.put(key,position);
        } else {
            Integer savedPriority = keyToPriority.get(key);
            if(priority < savedPriority) {
                keyToPriority.remove(key);
                keyToPriority.put(key,priority);
                // The argument is an Integer, so this removes that value from the list, not the
                // element at that index. The replacement is then appended at the end, which
                // changes the order.
                positions.remove(keyToPosition.get(key));
                keyToPosition.remove(key);
                positions.add(position);
                keyToPosition.put(key,position);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getCount() {
        // Every call does a full scan of the wrapped cursor, which is then put back on its row.
        int wrappedPosition = getWrappedCursor().getPosition();
        int count = buildIndex();
        getWrappedCursor().moveToPosition(wrappedPosition);
        return count;
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    /*
        The following methods navigate over the filtered positions.
     */
    @Override
    public final boolean isAfterLast() {
        // An empty result counts as both before-first and after-last.
        return this.getCount() == 0 || currentPosition == this.getCount();
    }

    @Override
    public final boolean isBeforeFirst() {
        return this.getCount() == 0 || currentPosition == -1;
    }

    @Override
    public final boolean isFirst() {
        return currentPosition == 0 && this.getCount() != 0;
    }

    @Override
    public final boolean isLast() {
        int cnt = this.getCount();
        return currentPosition == (cnt - 1) && cnt != 0;
    }

    @Override
    public final boolean move(int offset) {
        // The offset is applied to the filtered position, not to the wrapped one.
        return this.moveToPosition(currentPosition + offset);
    }

    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public final boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public final boolean moveToNext() {
        return this.moveToPosition(currentPosition + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean focused;

        // Make sure position isn't past the end of the cursor
        final int count = this.getCount();
        // Count is computed first, since it rebuilds the index. A valid filtered position is then
        // mapped through positions.
        if (position < count && position >= 0) {
          // move original cursor to corresponding index
            focused = super.moveToPosition(positions.get(position));
        } else {
            // off the filtered rows: before the first or after the last one, as in AbstractCursor
            focused = super.moveToPosition(position < 0 ? -1 : super.getCount());
            currentPosition = position < 0 ? -1 : count;
        }

        // Register the new cursor position
        if (focused) {
            currentPosition = position;
        }

        return focused;
    }

    @Override
    public final boolean moveToPrevious() {
        return this.moveToPosition(currentPosition - 1);
    }
}
