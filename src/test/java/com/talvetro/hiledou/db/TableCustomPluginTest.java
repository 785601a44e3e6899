package com.talvetro.hiledou.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvetro.hiledou.beans.CustomPlugin;
import com.talvetro.hiledou.beans.Plugin;
import com.talvetro.hiledou.beans.PluginPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableCustomPluginTest {

	@Test
	public void aPacketIsStoredOnceWithItsFiles() {
		TableCustomPlugin table = DataBase.getInstance().getTablePlugin();
		PluginPacket packet = new PluginPacket(json("{\"id\":9301,\"packet_name\":\"T2表情\",\"packet_icon\":\"http://h/i.png\","
				+ "\"sort\":1,\"packet_type\":\"face\",\"packet_mark\":\"\",\"packet_size\":300,\"file_num\":2}"));
		List<Plugin> files = new ArrayList<Plugin>();
		for (int i = 1; i <= 2; i++) {
			files.add(new Plugin(json("{\"id\":" + i + ",\"packet_id\":9301,\"file_name\":\"f" + i + "\",\"file_size\":150,"
					+ "\"file_url\":\"http://h/f" + i + ".png\",\"file_ext\":\"png\"}")));
		}
		table.insertOrUpdate(new CustomPlugin(packet, files));
		// the same name again is not stored a second time, nor does it replace the first
		table.insertOrUpdate(new CustomPlugin(9302, "T2表情", "x", "face", Arrays.asList("http://h/other.png")));
		CustomPlugin stored = null;
		int rows = 0;
		for (CustomPlugin p : table.getAll()) {
			if (p.name.equals("T2表情")) {
				stored = p;
				rows++;
			}
		}
		assertEquals(1, rows);
		assertEquals(9301, stored.id);
		assertEquals("face", stored.type);
		assertEquals(Arrays.asList("http://h/f1.png", "http://h/f2.png"), stored.urls);
		assertTrue(table.getNames().contains("T2表情"));
		assertTrue(table.deletePlugin(9301));
		assertFalse(table.getNames().contains("T2表情"));
	}

	private static JSONObject json(String text) {
		return (JSONObject) JSONValue.parse(text);
	}
}
