package com.talvetro.hiledou.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageNameCountTableTest {

	@Test
	public void countsPerPackageInFirstSeenOrder() {
		PackageNameCountTable t = DataBase.getInstance().getPackageNameCountTable();
		t.deleteAll(null);
		assertFalse(t.isExistName("com.example.b"));
		assertEquals(0, t.getCount("com.example.b"));
		t.insert("com.example.b");
		t.insert("com.example.a");
		t.update("com.example.b", t.getCount("com.example.b") + 1);
		assertTrue(t.isExistName("com.example.b"));
		assertEquals(2, t.getCount("com.example.b"));
		List<HashMap<String, String>> rows = t.getAllData();
		assertEquals(2, rows.size());
		assertEquals("com.example.b", rows.get(0).get("name"));
		assertEquals("2", rows.get(0).get("count"));
		assertEquals("com.example.a", rows.get(1).get("name"));
		assertEquals("1", rows.get(1).get("count"));
		t.deleteAll(rows);
		assertTrue(t.getAllData().isEmpty());
	}
}
