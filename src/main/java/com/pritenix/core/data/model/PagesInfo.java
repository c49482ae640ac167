/*
 * Carries per-page metadata for one document: a page count plus per-page lists of checksums, sizes
 * and dimensions, filled by Gson from the JSON keys "checksum", "count", "sizes" and "dimensions".
 * For the database each list is flattened into one string column. Checksums and sizes are joined
 * with StringArrayUtils.sepUnderscore. Dimensions join each page's numbers with sepUnderscore and
 * then join the pages with sepDash, and fromCursor splits all of them back with the same
 * separators. The id is not in the JSON; PublishedDocument.getPagesInfo sets it to the document
 * id.
 */
package com.pritenix.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pritenix.core.helper.StringArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagesInfo implements Parcelable {
    private static String TAG = PagesInfo.class.getSimpleName();
    public static final Parcelable.Creator<PagesInfo> CREATOR = new PagesInfoCreator();
    @SerializedName("checksum")
    private List<String> checksums = new ArrayList<>();
    @SerializedName("count")
    private int pageCount;
    @SerializedName("dimensions")
    private List<List<Integer>> dimensions = new ArrayList<>();
    private int id;
    @SerializedName("sizes")
    private List<Integer> sizes = new ArrayList<>();

    /**
     * Must read in exactly the order writeToParcel writes. readList appends into the lists created
     * by the field initializers, which run before this body, so the targets are non-null and start
     * empty.
     */
    PagesInfo(Parcel in) {
        this.id = in.readInt();
        this.pageCount = in.readInt();
        in.readList(this.dimensions, null);
        in.readList(this.checksums, null);
        in.readList(this.sizes, null);
    }

    public PagesInfo() {

    }

    /**
     * Rebuilds the object from the cursor's current row of the pages table, reversing
     * toContentValues, so the caller must have moved the cursor onto a row first.
     */
    public static PagesInfo fromCursor(Cursor cursor) {
        PagesInfo pagesInfo = new PagesInfo();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int pageCount = cursor.getInt(cursor.getColumnIndex("page_count"));
        String[] checksums = StringArrayUtils.split(cursor.getString(cursor.getColumnIndex("checksums")), StringArrayUtils.sepUnderscore);
        Integer[] sizes = StringArrayUtils.splitToIntegers(cursor.getString(cursor.getColumnIndex("sizes")), StringArrayUtils.sepUnderscore);
        ArrayList<List<Integer>> dimensions = parseDimensions(cursor.getString(cursor.getColumnIndex("dimensions")));
        pagesInfo.id = id;
        pagesInfo.pageCount = pageCount;
        pagesInfo.checksums = new ArrayList<>(Arrays.asList(checksums));
        pagesInfo.sizes = new ArrayList<>(Arrays.asList(sizes));
        pagesInfo.dimensions = dimensions;
        return pagesInfo;
    }

    /**
     * Flattens per-page dimension lists in two steps. For example, with pages [600, 800] and [600,
     * 900], each page's numbers are joined with sepUnderscore, and the two page strings are then
     * joined with sepDash. parseDimensions splits in the reverse order.
     */
    private static String dimensionsToString(List<List<Integer>> dimensions) {
        String[] pages = new String[dimensions.size()];
        for (int i = 0; i < dimensions.size(); i++) {
            pages[i] = StringArrayUtils.join(dimensions.get(i).toArray(new Integer[dimensions.get(i).size()]), StringArrayUtils.sepUnderscore);
        }
        return StringArrayUtils.join(pages, StringArrayUtils.sepDash);
    }

    // Entries that cannot be parsed as integers are skipped.
    private static ArrayList<List<Integer>> parseDimensions(String dimensionsString) {
        String[] rawDimensions = StringArrayUtils.split(dimensionsString, StringArrayUtils.sepDash);
        ArrayList<List<Integer>> dimensions = new ArrayList<>();
        for (String rawDimension : rawDimensions) {
            try {
                dimensions.add(new ArrayList<>(Arrays.asList(StringArrayUtils.splitToIntegers(rawDimension, StringArrayUtils.sepUnderscore))));
            } catch (NumberFormatException e) {
            }
        }
        return dimensions;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Column names and separators must match fromCursor, which splits checksums and sizes on
     * sepUnderscore and dimensions on sepDash and then sepUnderscore. The _id value is whatever
     * setId last stored, which PublishedDocument.getPagesInfo sets to the document id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("page_count", getPageCount());
        cv.put("checksums", StringArrayUtils.join(this.checksums.toArray(new String[this.checksums.size()]), StringArrayUtils.sepUnderscore));
        cv.put("sizes", StringArrayUtils.join(this.sizes.toArray(new Integer[this.sizes.size()]), StringArrayUtils.sepUnderscore));
        cv.put("dimensions", dimensionsToString(this.dimensions));
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these back in this order: id, page count, dimensions,
        // checksums, sizes.
        out.writeInt(this.id);
        out.writeInt(this.pageCount);
        out.writeList(this.dimensions);
        out.writeList(this.checksums);
        out.writeList(this.sizes);
    }
}
