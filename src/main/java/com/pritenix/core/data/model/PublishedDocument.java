/*
 * Models one published document: identifiers, name and description, paid flag and Google Play
 * product id, file size, local paths for the PDF, cover and feature images, display flags, two
 * timestamps, a LanguageInfo, a PagesInfo and a permission list. The data moves through three
 * forms: a database row read by fromCursor and written by toContentValues, a Parcel written by
 * writeToParcel and read by the Parcel constructor, and Gson JSON in which only languageInfo has
 * an explicit key. Dates are stored and parcelled as strings in the pattern yyyy-MM-dd'T'HH:mm:ssz
 * in GMT, and parseDate turns them back into Date. The delete methods remove local files and clear
 * their stored paths.
 */
package com.pritenix.core.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pritenix.core.helper.StringArrayUtils;
import com.pritenix.core.provider.ProviderUris;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PublishedDocument implements Parcelable, Serializable {
    public static final Parcelable.Creator<PublishedDocument> CREATOR = new PublishedDocumentCreator();
    private static String TAG = PublishedDocument.class.getSimpleName();
    private String coverImagePath;
    /**
     * Separate from id, which is the row's _id; the pages table is looked up and the PDF file is
     * named by this value.
     */
    private int documentId;
    private String featureImagePath;
    private long fileSize;
    private String googlePlayProductId;
    private int id;
    @SerializedName("language")
    private LanguageInfo languageInfo;
    private String name;
    private int priority;
    private boolean paid;
    private String description;
    private String pdfDocumentPath;
    /**
     * Starts as an empty list in both constructors; fromCursor and the Parcel constructor replace
     * it only when at least one permission is present.
     */
    private List<String> permissions = new ArrayList<>();
    private PagesInfo pagesInfo;
    private boolean featured;
    private boolean showInKiosk;
    private Date featuredUpdatedAt;
    private Date updatedAt;

    /**
     * Reads in exactly the order writeToParcel writes. Each boolean travels as an int where 1
     * means true, and each date travels as a formatted string that parseDate turns back into a
     * Date, or into null if the string was null or could not be parsed.
     */
    PublishedDocument(Parcel in) {
        this.permissions = new ArrayList<>();
        this.id = in.readInt();
        this.documentId = in.readInt();
        this.name = in.readString();
        this.paid = in.readInt() == 1;
        this.googlePlayProductId = in.readString();
        this.fileSize = in.readLong();
        this.updatedAt = parseDate(in.readString());
        this.coverImagePath = in.readString();
        this.priority = in.readInt();
        this.pdfDocumentPath = in.readString();
        this.description = in.readString();
        this.featured = in.readInt() == 1;
        this.featureImagePath = in.readString();
        this.showInKiosk = in.readInt() == 1;
        this.featuredUpdatedAt = parseDate(in.readString());
        this.pagesInfo = in.readParcelable(PagesInfo.class.getClassLoader());
        // Empty strings mark a missing language info / permission list (see writeToParcel).
        String linkedTag = in.readString();
        String languageTag = in.readString();
        String title = in.readString();
        // All three strings must be non-empty, so a LanguageInfo with any empty field is not
        // restored and languageInfo stays null.
        if (!"".equals(linkedTag) && !"".equals(languageTag) && !"".equals(title)) {
            setLanguageInfo(new LanguageInfo(linkedTag, languageTag, title));
        }
        String permissionsString = in.readString();
        // Otherwise permissions keeps the empty list from the field initializer.
        if (!"".equals(permissionsString)) {
            setPermissions(new ArrayList<>(Arrays.asList(StringArrayUtils.split(permissionsString, StringArrayUtils.sepComma))));
        }
    }

    public PublishedDocument() {
        this.permissions = new ArrayList<>();
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. When resolver
     * is non-null, a second query loads the document's pages through the content provider; passing
     * null skips that query and leaves pagesInfo null.
     */
    public static PublishedDocument fromCursor(Cursor cursor, ContentResolver resolver) {
        PublishedDocument document = new PublishedDocument();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int documentId = cursor.getInt(cursor.getColumnIndex("document_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String coverImagePath = cursor.getString(cursor.getColumnIndex("cover_image_path"));
        // Integer flag columns count as true for any value above zero, while toContentValues
        // writes exactly 1 or 0.
        boolean paid = cursor.getInt(cursor.getColumnIndex("paid")) > 0;
        String googlePlayProductId = cursor.getString(cursor.getColumnIndex("play_product_id"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String updatedAtString = cursor.getString(cursor.getColumnIndex("updated_at"));
        String pdfDocumentPath = cursor.getString(cursor.getColumnIndex("pdf_document_path"));
        boolean featured = cursor.getInt(cursor.getColumnIndex("featured")) > 0;
        String featureImagePath = cursor.getString(cursor.getColumnIndex("feature_image_path"));
        boolean showInKiosk = cursor.getInt(cursor.getColumnIndex("show_in_kiosk")) > 0;
        String featuredUpdatedAtString = cursor.getString(cursor.getColumnIndex("featured_updated_at"));
        // Null when any of the three language columns is null.
        LanguageInfo languageInfo = LanguageInfo.fromCursor(cursor);
        String permissionsString = cursor.getString(cursor.getColumnIndex("permissions"));
        String[] permissions = null;
        // A null or empty column leaves the default empty list in place.
        if (permissionsString != null && permissionsString.length() > 0) {
            permissions = StringArrayUtils.split(permissionsString, StringArrayUtils.sepComma);
        }
        document.setId(id);
        document.setDocumentId(documentId);
        document.setName(name);
        document.setDescription(description);
        document.setCoverImagePath(coverImagePath);
        document.setPaid(paid);
        document.setGooglePlayProductId(googlePlayProductId);
        document.setPriority(priority);
        document.setFileSize(fileSize);
        document.setPdfDocumentPath(pdfDocumentPath);
        document.setUpdatedAt(parseDate(updatedAtString));
        document.setFeatured(featured);
        document.setFeatureImagePath(featureImagePath);
        document.setShowInKiosk(showInKiosk);
        document.setFeaturedUpdatedAt(parseDate(featuredUpdatedAtString));
        document.setLanguageInfo(languageInfo);
        if (permissions != null && permissions.length > 0) {
            document.setPermissions(new ArrayList<>(Arrays.asList(permissions)));
        }
        if (resolver != null) {
            // Appends the document id, not the row id, to the pages table URI and orders by _id
            // descending, so when several rows match, only the one with the highest _id is used.
            Cursor pagesInfosCursor = resolver.query(Uri.withAppendedPath(ProviderUris.PagesInfosTable.getContentUri(), "" + document.getDocumentId()), ProviderUris.PagesInfosTable.PROJECTION, null, null, "_id DESC");
            if (pagesInfosCursor != null && pagesInfosCursor.moveToFirst()) {
                document.setPagesInfo(PagesInfo.fromCursor(pagesInfosCursor));
            }
            // Closed whether or not a row was found.
            if (pagesInfosCursor != null) {
                pagesInfosCursor.close();
            }
        }
        return document;
    }

    /**
     * exp is the integer part of the logarithm of bytes in base unit, and it picks the prefix
     * letter at index exp - 1. For example, 1,500,000 bytes with si gives exp 2, prefix M and "1.5
     * MB". 2048 bytes without si gives exp 1, prefix Ki and "2.0 KiB". Values below unit,
     * including negatives, are returned as plain bytes.
     */
    private static String formatFileSize(long bytes, boolean si) {
        int unit;
        if (si) {
            unit = 1000;
        } else {
            unit = 1024;
        }
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Formats in GMT with Locale.US, so the output does not depend on the device's zone or
     * language. A null date returns null, which the callers then store or parcel as null.
     */
    private static String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date);
    }

    private int boolToInt(boolean value) {
        if (value) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns true only if the path is non-null, names an existing file and File.delete succeeds;
     * a null path or missing file yields false.
     */
    private static boolean deleteFile(String filePath) {
        boolean deleted = false;
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                deleted = file.delete();
            }
        }
        return deleted;
    }

    /**
     * Reads the strings that formatDate writes with the same pattern. Every Z in the input is
     * rewritten as GMT+00:00 so that the z pattern letter can read it as a GMT offset. A parse
     * failure is logged and returns null instead of throwing.
     */
    private static Date parseDate(String rawDate) {
        if (rawDate == null) {
            return null;
        }
        Date parsedDate = null;
        String date = rawDate.replace("Z", "GMT+00:00");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException ex) {
            Log.e(TAG, "Error parsing date: " + date + ". (" + ex.toString() + ")");
        }
        return parsedDate;
    }

    public boolean isPdfFileExisting() {
        return fileExists(this.pdfDocumentPath);
    }

    /**
     * Built only from documentId and independent of pdfDocumentPath; for example, documentId 42
     * gives document_42.pdf.
     */
    public String getPdfFileName() {
        return "document_" + this.documentId + ".pdf";
    }

    public String getDescription() {
        return this.description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLanguageInfo(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
    }

    public void setPagesInfo(PagesInfo pagesInfo) {
        this.pagesInfo = pagesInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getId() {
        return this.id;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFeaturedUpdatedAt(Date featuredUpdatedAt) {
        this.featuredUpdatedAt = featuredUpdatedAt;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public int getDocumentId() {
        return this.documentId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCoverImagePath(String coverImagePath) {
        this.coverImagePath = coverImagePath;
    }

    public void setShowInKiosk(boolean showInKiosk) {
        this.showInKiosk = showInKiosk;
    }

    public String getName() {
        return this.name;
    }

    public void setGooglePlayProductId(String googlePlayProductId) {
        this.googlePlayProductId = googlePlayProductId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPdfDocumentPath(String pdfDocumentPath) {
        this.pdfDocumentPath = pdfDocumentPath;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFeatureImagePath(String featureImagePath) {
        this.featureImagePath = featureImagePath;
    }

    public String getFormattedFileSize() {
        return formatFileSize(this.fileSize, true);
    }

    /**
     * True only when filePath is non-null and a file or directory exists at that path.
     */
    public boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * When updatedAt is set, this returns the first array entry, the default-locale date-only
     * format, so the text follows the device's locale and zone. When updatedAt is null it falls
     * through to formatDate, which returns null.
     */
    public String getFormattedUpdatedAt() {
        DateFormat[] dateFormats = new DateFormat[]{DateFormat.getDateInstance(), DateFormat.getDateTimeInstance(), DateFormat.getTimeInstance()};
        if (dateFormats.length > 0 && this.updatedAt != null) {
            return dateFormats[0].format(this.updatedAt);
        }
        return formatDate(this.updatedAt, "yyyy-MM-dd");
    }

    public String getCoverImagePath() {
        return this.coverImagePath;
    }

    public String getGooglePlayProductId() {
        return this.googlePlayProductId;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getPdfDocumentPath() {
        return this.pdfDocumentPath;
    }

    /**
     * Stamps the held PagesInfo with this document's documentId on every call, so the _id that
     * PagesInfo.toContentValues writes matches the id that fromCursor appends to the pages URI.
     */
    public PagesInfo getPagesInfo() {
        if (this.pagesInfo != null) {
            this.pagesInfo.setId(getDocumentId());
        }
        return this.pagesInfo;
    }

    public boolean isFeatured() {
        return this.featured;
    }

    public String getFeatureImagePath() {
        return this.featureImagePath;
    }

    public boolean isShowInKiosk() {
        return this.showInKiosk;
    }

    public Date getFeaturedUpdatedAt() {
        return this.featuredUpdatedAt;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it change this document.
     */
    public List<String> getPermissions() {
        return this.permissions;
    }

    public LanguageInfo getLanguageInfo() {
        return this.languageInfo;
    }

    @Override
    public String toString() {
        return super.toString() + "\ndocumentId:" + this.documentId + "\nname:" + this.name + "\nfileSize:" + this.fileSize + "\nupdatedAt:" + this.updatedAt + "\npaid:" + this.paid + "\ngooglePlayProductId:" + this.googlePlayProductId;
    }

    /**
     * Writes the row that fromCursor reads. Booleans become 1 or 0, dates use the pattern
     * parseDate reads, and a missing LanguageInfo writes all three language columns as null.
     * pagesInfo is not written here; fromCursor loads it from a separate table.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", this.id);
        cv.put("document_id", this.documentId);
        cv.put("name", this.name);
        cv.put("description", this.description);
        cv.put("cover_image_path", this.coverImagePath);
        cv.put("paid", boolToInt(this.paid));
        cv.put("play_product_id", this.googlePlayProductId);
        cv.put("file_size", this.fileSize);
        cv.put("priority", this.priority);
        cv.put("updated_at", formatDate(this.updatedAt, "yyyy-MM-dd'T'HH:mm:ssz"));
        cv.put("pdf_document_path", this.pdfDocumentPath);

        cv.put("featured", boolToInt(this.featured));
        cv.put("feature_image_path", this.featureImagePath);
        cv.put("show_in_kiosk", boolToInt(this.showInKiosk));
        cv.put("featured_updated_at", formatDate(this.featuredUpdatedAt, "yyyy-MM-dd'T'HH:mm:ssz"));
        if (getLanguageInfo() != null) {
            cv.put("linked_tag", getLanguageInfo().getLinkedTag());
            cv.put("language_tag", getLanguageInfo().getLanguageTag());
            cv.put("language_title", getLanguageInfo().getTitle());
        } else {
            cv.putNull("linked_tag");
            cv.putNull("language_tag");
            cv.putNull("language_title");
        }
        // A null or empty list is stored as SQL null, which fromCursor treats like no permissions.
        if (getPermissions() == null || getPermissions().size() <= 0) {
            cv.putNull("permissions");
        } else {
            // Joined with sepComma, the separator on which fromCursor and the Parcel constructor
            // split the string back.
            cv.put("permissions", StringArrayUtils.joinWrapped(getPermissions().toArray(new String[getPermissions().size()]), StringArrayUtils.sepComma, true));
        }
        return cv;
    }

    /**
     * Clears the path even when deletion failed or no file existed, so later isDownloaded calls
     * return false. The result tells whether a file was actually removed.
     */
    public Boolean deletePdfDocument() {
        boolean deleted = deleteFile(getPdfDocumentPath());
        setPdfDocumentPath(null);
        return deleted;
    }

    /**
     * Same steps as deletePdfDocument, applied to the cover image path.
     */
    public boolean deleteCoverImage() {
        boolean deleted = deleteFile(getCoverImagePath());
        setCoverImagePath(null);
        return deleted;
    }

    /**
     * Field order must match the Parcel constructor exactly. Null dates are written as null
     * strings, while a missing LanguageInfo or an empty permission list is written as empty
     * strings, which the reader treats as absent.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getId());
        out.writeInt(getDocumentId());
        out.writeString(getName());
        out.writeInt(isPaid() ? 1 : 0);
        out.writeString(getGooglePlayProductId());
        out.writeLong(getFileSize());
        out.writeString(formatDate(getUpdatedAt(), "yyyy-MM-dd'T'HH:mm:ssz"));
        out.writeString(getCoverImagePath());
        out.writeInt(getPriority());
        out.writeString(getPdfDocumentPath());
        out.writeString(getDescription());
        out.writeInt(isFeatured() ? 1 : 0);
        out.writeString(getFeatureImagePath());
        out.writeInt(isShowInKiosk() ? 1 : 0);
        out.writeString(formatDate(getFeaturedUpdatedAt(), "yyyy-MM-dd'T'HH:mm:ssz"));
        // A null pagesInfo is allowed here, and readParcelable returns null for it on the reading
        // side.
        out.writeParcelable(this.pagesInfo, 0);
        if (getLanguageInfo() != null) {
            out.writeString(getLanguageInfo().getLinkedTag());
            out.writeString(getLanguageInfo().getLanguageTag());
            out.writeString(getLanguageInfo().getTitle());
        } else {
            out.writeString("");
            out.writeString("");
            out.writeString("");
        }
        if (getPermissions() == null || getPermissions().size() <= 0) {
            out.writeString("");
            // Returns early so that only one permissions string is written, which is what the
            // reader expects.
            return;
        }
        out.writeString(StringArrayUtils.joinWrapped(getPermissions().toArray(new String[getPermissions().size()]), StringArrayUtils.sepComma, true));
    }

    /**
     * Same steps as deletePdfDocument, applied to the feature image path.
     */
    public boolean deleteFeatureImage() {
        boolean deleted = deleteFile(getFeatureImagePath());
        setFeatureImagePath(null);
        return deleted;
    }

    public boolean hasCoverImageFile() {
        return fileExists(this.coverImagePath);
    }

    public boolean hasPdfDocumentFile() {
        return fileExists(this.pdfDocumentPath);
    }

    /**
     * A document counts as downloaded whenever a file exists at its PDF path; the file's contents
     * and size are not checked.
     */
    public boolean isDownloaded() {
        return hasPdfDocumentFile();
    }
}
