package android.support.mdroid.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t2-lru");

	@Test
	public void overTheByteLimitTheLeastRecentlyUsedFileGoes() throws IOException {
		DiskLruCache cache = DiskLruCache.openCache(dir, 250);
		File a = file(cache, "a", 100);
		File b = file(cache, "b", 100);
		File c = file(cache, "c", 100);
		cache.add("a", a.getPath());
		cache.add("b", b.getPath());
		assertEquals(a, cache.get("a")); // a is now used after b
		cache.add("c", c.getPath());
		assertFalse(b.exists());
		assertNull(cache.get("b"));
		assertTrue(a.exists() && c.exists());
		// a later run finds the files by their keys
		assertEquals(c, DiskLruCache.openCache(dir, 250).get("c"));
	}

	@Test
	public void atMostSixtyFourFiles() throws IOException {
		DiskLruCache cache = DiskLruCache.openCache(dir, 1024 * 1024);
		for (int i = 0; i <= 64; i++) {
			cache.add("k" + i, file(cache, "k" + i, 1).getPath());
		}
		assertFalse(new File(cache.createFilePath("k0")).exists());
		assertTrue(cache.containsKey("k1") && cache.containsKey("k64"));
	}

	private static File file(DiskLruCache cache, String key, int bytes) throws IOException {
		File f = new File(cache.createFilePath(key));
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}
}
