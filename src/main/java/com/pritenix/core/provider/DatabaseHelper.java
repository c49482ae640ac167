package com.pritenix.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritenix.core.PritenixPreferences;

/**
 * SQLite Database Helper for Saving Documents Locally
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;

	/**
	 * Increment Version Number to change database scheme
	 */
	public DatabaseHelper(Context context) {

		// Raising 8 makes SQLiteOpenHelper call onUpgrade for databases created with a lower
		// version.
		super(context, "documents.db", null, 8);
		this.context = context;
	}

	/**
	 * Create Database tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Dropping first lets onCreate rebuild the tables even when they already exist.
		db.execSQL("DROP TABLE IF EXISTS documents");
		db.execSQL("DROP TABLE IF EXISTS pages_infos");

		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append("documents").append(" (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("\n");
		builder.append("document_id INTEGER").append(", ").append("\n");
		builder.append("name TEXT").append(", ").append("\n");
		builder.append("description TEXT").append(", ").append("\n");
		builder.append("cover_image_path TEXT").append(", ").append("\n");
		builder.append("paid INTEGER").append(", ").append("\n");
		builder.append("play_product_id TEXT").append(", ").append("\n");
		builder.append("file_size INTEGER").append(", ").append("\n");
		builder.append("priority INTEGER").append(", ").append("\n");
		builder.append("updated_at DATE").append(", ").append("\n");
		builder.append("pdf_document_path TEXT").append(", ").append("\n");
		builder.append("featured INTEGER").append(", ").append("\n");
		builder.append("feature_image_path TEXT").append(", ").append("\n");
		builder.append("show_in_kiosk INTEGER").append(", ").append("\n");
		builder.append("featured_updated_at DATE").append(", ").append("\n");
		builder.append("linked_tag TEXT").append(", ").append("\n");
		builder.append("language_tag TEXT").append(", ").append("\n");
		builder.append("language_title TEXT").append(", ").append("\n");
		// Column order here differs from the order in which upgrades add columns, so rows must be
		// read by name.
		builder.append("permissions TEXT ").append("\n");
		builder.append(")");

		db.execSQL(builder.toString());

		builder = new StringBuilder();
		builder.append("CREATE TABLE ").append("pages_infos").append(" (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("\n");
		builder.append("page_count INTEGER").append(", ").append("\n");
		builder.append("dimensions TEXT").append(", ").append("\n");
		builder.append("checksums TEXT").append(", ").append("\n");
		builder.append("sizes TEXT ").append("\n");
		builder.append(")");

		db.execSQL(builder.toString());

	}

	/**
	 * Check For Database Updates for Old versions
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// version 3: recreate the tables
		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS documents");
			db.execSQL("DROP TABLE IF EXISTS pages_infos");
			this.onCreate(db);
			// onCreate made the current tables, so the steps below must not run; the next start
			// syncs the documents in again
			PritenixPreferences.setNeedsUpdateAfterMigration(this.context, true);
			return;
		}

		// version 4: added additional columns to provide featured documents
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE documents ADD featured INTEGER");
			db.execSQL("ALTER TABLE documents ADD feature_image_path TEXT");
			db.execSQL("ALTER TABLE documents ADD featured_updated_at DATE");
		}

		// version 5: add show in kiosk
		if (oldVersion < 5) {
			// Existing rows take the default 1, and the following UPDATE hides featured documents
			// from the kiosk.
			db.execSQL("ALTER TABLE documents ADD show_in_kiosk"
					+ " INTEGER AFTER featured NOT NULL DEFAULT(1)");
			db.execSQL("UPDATE documents" +
					" SET show_in_kiosk=0" +
					" WHERE featured>0");
		}

		// version 6: added tags and language
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE documents ADD language_title TEXT AFTER featured_updated_at");
			db.execSQL("ALTER TABLE documents ADD language_tag TEXT AFTER featured_updated_at");
			db.execSQL("ALTER TABLE documents ADD linked_tag TEXT AFTER featured_updated_at");

			// force next update after an app update
			PritenixPreferences.setNeedsUpdateAfterMigration(this.context, true);
		}

		// version 7: permissions system
		if (oldVersion < 7) {
			// Older rows get NULL, which the permission URIs in DocumentsContentProvider treat as
			// visible to everyone.
			db.execSQL("ALTER TABLE documents ADD permissions"
					+ " TEXT AFTER language_title");
		}

		// version 8: Google play product id
		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE documents ADD play_product_id"
					+ " TEXT AFTER paid");

			// force next update after an app update
			PritenixPreferences.setNeedsUpdateAfterMigration(this.context, true);
		}
	}
}
