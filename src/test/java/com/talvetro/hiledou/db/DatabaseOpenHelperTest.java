package com.talvetro.hiledou.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

	@Test
	public void upgradeAddsTheMissingTablesAndKeepsRows() {
		Context context = RuntimeEnvironment.getApplication();
		// a database of an older version, with only the search history
		SQLiteDatabase v102 = context.openOrCreateDatabase(DatabaseOpenHelper.DATABASE_NAME, 0, null);
		v102.execSQL(HistorySearchRecordTable.getTable());
		v102.execSQL("insert into historySearchRecords (keyWord, searchTime) values ('kept', 1)");
		v102.setVersion(102);
		v102.close();

		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(103, db.getVersion());
		for (String table : new String[] {TableCustomPlugin.TABLE_NAME, PackageNameCountTable.TABLE_NAME,
				RecentlyLaunchedGameTable.TABLE_NAME}) {
			assertTrue(table, helper.isExistsTable(db, table));
		}
		assertEquals("[kept]", new HistorySearchRecordTable(db).getMaxCountHistoryRecords().toString());
		helper.close();
	}
}
