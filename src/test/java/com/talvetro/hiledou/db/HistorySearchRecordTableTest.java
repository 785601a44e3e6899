package com.talvetro.hiledou.db;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySearchRecordTableTest {

	@Test
	public void newestFirstEachWordOnceAtMostFifty() throws Exception {
		HistorySearchRecordTable history = DataBase.getInstance().getHistorySearchRecordTable();
		history.deleteAllRecords();
		for (int i = 0; i < 52; i++) {
			history.insertOrUpdate("w" + i);
			Thread.sleep(2);
		}
		history.insertOrUpdate("w0"); // searched again: back on top, not stored twice
		List<String> words = history.getMaxCountHistoryRecords();
		assertEquals(50, words.size());
		assertEquals(Arrays.asList("w0", "w51", "w50"), words.subList(0, 3));
		assertEquals("w3", words.get(49));
		history.deleteAllRecords();
	}
}
