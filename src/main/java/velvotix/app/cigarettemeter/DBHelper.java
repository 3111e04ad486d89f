/*
 * Creates and migrates the app's SQLite database "CIGA_DB" at schema version 3. On a fresh install
 * onCreate builds every table inside one transaction and seeds user row 1, a proversion flag and
 * the brand catalog parsed from an XML resource by createCigaList. It also writes a five-row
 * interface layout through createDefInterface. onUpgrade, also in one transaction, first upserts
 * the helppages_display setting, then adds catalog files by old version and creates the task and
 * stress tables. Both helpers write through the database passed in, so their inserts join the
 * caller's transaction.
 */
package velvotix.app.cigarettemeter;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Kept to read XML resources during onCreate and onUpgrade.
	 */
	private Context mContext;

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion.
	 */
	private static final int DB_VERSION = 3;

	public DBHelper(Context context) {
		super(context, "CIGA_DB", null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		// Because the whole schema is built in one transaction, a failure before
		// setTransactionSuccessful rolls back every table and seed row together.
		db.beginTransaction();
		try {
			// tbl_user
			String createUserTable = "create table tbl_user ("
					+ "id integer primary key,"
					+ "name text DEFAULT NULL,"
					+ "ciga text DEFAULT '',"
					+ "temp_ciga text DEFAULT 'Undefined Cigarettes',"
					+ "currency text DEFAULT USD,"
					+ "price float DEFAULT 0,"
					+ "created DATE DEFAULT (datetime('now','localtime')),"
					+ "nosmoke integer DEFAULT 0,"
					+ "time integer DEFAULT 0,"
					+ "time_count integer DEFAULT 0" + ");";
			db.execSQL(createUserTable);
			// The single user row gets id 1 and table defaults for every other column;
			// tbl_smoke.user also defaults to 1.
			cv.put("id", "1");
			db.insert("tbl_user", null, cv);

			// tbl_ciga
			String createCigaListTable = "create table tbl_ciga ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "name text,"
					+ "nicotine integer DEFAULT 0,"
					+ "tar integer DEFAULT 0,"
					+ "cage integer DEFAULT 20,"
					+ "ciga_id float, "
					+ "brand_id integer" + ");";
			db.execSQL(createCigaListTable);

			// tbl_usercigalist
			String createUserCigaListTable = "create table tbl_usercigalist ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "ciga_id float,"
					+ "name text,"
					+ "nicotine integer DEFAULT 0,"
					+ "tar integer DEFAULT 0,"
					+ "cage integer DEFAULT 20,"
					+ "price float,"
					+ "rating integer DEFAULT 0" + ");";
			db.execSQL(createUserCigaListTable);
			// The catalog is loaded only after tbl_ciga exists; parse errors stop the import but
			// do not abort the transaction, because createCigaList catches them.
			createCigaList(db, mContext.getResources().getXml(R.xml.ciga_list));

			// tbl_smoke
			String createSmokesTable = "create table tbl_smoke ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "user integer DEFAULT 1,"
					+ "ciga text,"
					+ "nicotine integer,"
					+ "tar integer,"
					+ "cage float,"
					+ "price float,"
					+ "ciga_id float DEFAULT 0,"
					+ "date DATE DEFAULT (datetime('now','localtime')),"
					+ "manual integer DEFAULT 0" + ");";
			db.execSQL(createSmokesTable);
			db.execSQL("CREATE INDEX created_index ON tbl_smoke (date)");

			// tbl_interface
			String createInterfaceTable = "create table tbl_interface ("
					+ "id integer primary key,"
					+ "interface_id integer DEFAULT 0,"
					+ "position integer DEFAULT 0" + ");";
			db.execSQL(createInterfaceTable);
			// Default layout rows are written right after their table is created.
			createDefInterface(db);

			// tbl_values
			String createValuesTable = "create table tbl_values ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "name text,"
					+ "val text DEFAULT NULL" + ");";
			db.execSQL(createValuesTable);
			// No purchase is known yet: the widgets read unpaid until the billing answer is stored.
			cv.clear();
			cv.put("name", "proversion");
			cv.put("val", "0");
			db.insert("tbl_values", null, cv);

			// tbl_nosmoke
			String createNoSmokeTable = "create table tbl_nosmoke ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "start_date DATE DEFAULT (datetime('now','localtime')),"
					+ "ciga_in_hour float,"
					+ "money_in_hour float,"
					+ "nicotine_in_hour float,"
					+ "tar_in_hour float,"
					+ "onecigatime integer" + ");";
			db.execSQL(createNoSmokeTable);

			// tbl_task
			String createTaskTable = "create table tbl_task ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "task_id integer,"
					+ "start_date DATE DEFAULT (datetime('now','localtime')),"
					+ "task float,"
					+ "discr float DEFAULT 0,"
					+ "unit integer DEFAULT 0,"
					+ "dop1 text DEFAULT NULL,"
					+ "dop2 text DEFAULT NULL,"
					+ "dop3 text DEFAULT NULL" + ");";
			db.execSQL(createTaskTable);

			// tbl_stress
			String createTaskLogTable = "create table tbl_stress ("
					+ "id integer primary key AUTOINCREMENT NOT NULL,"
					+ "task_id integer,"
					+ "smoke_id integer DEFAULT 0,"
					+ "date DATE DEFAULT (datetime('now','localtime')),"
					+ "val text DEFAULT NULL,"
					+ "dop text DEFAULT NULL" + ");";
			db.execSQL(createTaskLogTable);
			db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
			db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ContentValues cv = new ContentValues();
		db.beginTransaction();
		try {
			// в любом случае первым делом обновляем таблицу настроект
			// добавляем настройки отображения страниц со справкой
			String pageDisplayMode = "1";
			cv.put("val", pageDisplayMode);
			// Update-then-insert acts as an upsert: existing helppages_display rows are set to
			// "1", and a row is added only when none matched. This runs for every upgrade, and
			// onCreate does not write this row.
			int changedCount = db.update("tbl_values", cv, "name=?", new String[] { "helppages_display" });
			if (changedCount < 1) {
				// cv still holds val, so adding name yields the full row.
				cv.put("name", "helppages_display");
				db.insert("tbl_values", null, cv);
			}
			// Cleared so the brand rename below sends only the name column.
			cv.clear();

			// смотрим, с какой версии обновляем старую БД
			if (oldVersion == 1) {
				// добавляем марки в tbl_ciga
				createCigaList(db, mContext.getResources().getXml(R.xml.ciga_list_dop1));
				// A version 1 database gets both supplementary catalogs and the rename of one
				// brand; any other old version gets only the second catalog. Both branches then
				// create tbl_task and tbl_stress with the same definitions and indexes as
				// onCreate.
				createCigaList(db, mContext.getResources().getXml(R.xml.ciga_list_dop2));

				// переименовываем марку сигарет
				cv.put("name", "KENT iSwitch Silver");
				db.update("tbl_ciga", cv, "name = ?",
						new String[] { "KENT Convertibles" });

				// tbl_task
				String createTaskTable = "create table tbl_task ("
						+ "id integer primary key AUTOINCREMENT NOT NULL,"
						+ "task_id integer,"
						+ "start_date DATE DEFAULT (datetime('now','localtime')),"
						+ "task float,"
						+ "discr float DEFAULT 0,"
						+ "unit integer DEFAULT 0,"
						+ "dop1 text DEFAULT NULL,"
						+ "dop2 text DEFAULT NULL,"
						+ "dop3 text DEFAULT NULL" + ");";
				db.execSQL(createTaskTable);
				// tbl_stress
				String createTaskLogTable = "create table tbl_stress ("
						+ "id integer primary key AUTOINCREMENT NOT NULL,"
						+ "task_id integer,"
						+ "smoke_id integer DEFAULT 0,"
						+ "date DATE DEFAULT (datetime('now','localtime')),"
						+ "val text DEFAULT NULL,"
						+ "dop text DEFAULT NULL"
						+ ");";
				db.execSQL(createTaskLogTable);
				db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
				db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");
			} else {
				// добавляем марки в tbl_ciga
				createCigaList(db, mContext.getResources().getXml(R.xml.ciga_list_dop2));

				// tbl_task
				String createTaskTable = "create table tbl_task ("
						+ "id integer primary key AUTOINCREMENT NOT NULL,"
						+ "task_id integer,"
						+ "start_date DATE DEFAULT (datetime('now','localtime')),"
						+ "task float,"
						+ "discr float DEFAULT 0,"
						+ "unit integer DEFAULT 0,"
						+ "dop1 text DEFAULT NULL,"
						+ "dop2 text DEFAULT NULL,"
						+ "dop3 text DEFAULT NULL" + ");";
				db.execSQL(createTaskTable);
				// tbl_stress
				String createTaskLogTable = "create table tbl_stress ("
						+ "id integer primary key AUTOINCREMENT NOT NULL,"
						+ "task_id integer,"
						+ "smoke_id integer DEFAULT 0,"
						+ "date DATE DEFAULT (datetime('now','localtime')),"
						+ "val text DEFAULT NULL,"
						+ "dop text DEFAULT NULL"
						+ ");";
				db.execSQL(createTaskLogTable);
				db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
				db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Imports each ciga start tag from the pull parser into tbl_ciga, one row per element, and
	 * skips other tags. Attributes are read by position, not by name, so each element must list
	 * id, brand id, name, nicotine, tar and cage in that order. The parser is closed in finally
	 * whatever happens.
	 */
	public void createCigaList(SQLiteDatabase db, XmlResourceParser xml) {
		ContentValues cv = new ContentValues();
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xml.getName().equals("ciga")) {
						String xml_id = xml.getAttributeValue(0);
						String xml_brandid = xml.getAttributeValue(1);
						String xml_name = xml.getAttributeValue(2);
						String xml_nicotine = xml.getAttributeValue(3);
						String xml_tar = xml.getAttributeValue(4);
						String xml_cage = xml.getAttributeValue(5);

						// The same ContentValues is reused; all six keys are overwritten for every
						// element, so no value carries over from the previous one.
						cv.put("ciga_id", xml_id);
						cv.put("brand_id", xml_brandid);
						cv.put("name", xml_name);
						cv.put("nicotine", xml_nicotine);
						cv.put("tar", xml_tar);
						cv.put("cage", xml_cage);
						db.insert("tbl_ciga", null, cv);
					}
				}

				// Advancing event by event until END_DOCUMENT walks the whole resource once.
				eventType = xml.next();
			}
		} catch (XmlPullParserException ex) {
			// разбор прерывается, уже добавленные марки остаются
		} catch (IOException ex) {
			// разбор прерывается, уже добавленные марки остаются
		} finally {
			xml.close();
		}
	}

	/**
	 * Seeds five tbl_interface rows with ids 1 to 5 and positions equal to their ids. cv is reused
	 * and all three keys are overwritten before each insert. Since the ids are explicit and insert
	 * reports conflicts by returning -1, a second call would leave the existing rows as they were.
	 */
	public void createDefInterface(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("id", 1);
		cv.put("interface_id", 2);
		cv.put("position", 1);
		db.insert("tbl_interface", null, cv);

		cv.put("id", 2);
		cv.put("interface_id", 5);
		cv.put("position", 2);
		db.insert("tbl_interface", null, cv);

		cv.put("id", 3);
		cv.put("interface_id", 10);
		cv.put("position", 3);
		db.insert("tbl_interface", null, cv);

		cv.put("id", 4);
		cv.put("interface_id", 9);
		cv.put("position", 4);
		db.insert("tbl_interface", null, cv);

		cv.put("id", 5);
		cv.put("interface_id", 11);
		cv.put("position", 5);
		db.insert("tbl_interface", null, cv);
	}
}
