/*
 * Keeps cache files in one directory within a file-count and byte limit, evicting the least
 * recently accessed entries first. The static openCache factory builds an instance only if the
 * directory exists, is writable and has more usable space than the byte limit; otherwise it
 * returns null. An access-ordered synchronized map from key to file path serves as the index. The
 * add method registers a path and then trims the cache. The get and containsKey methods fall back
 * to a file named from the key, so files left from earlier runs are picked up again. The cacheSize
 * and cacheByteSize counters change together with the map and decide when to evict.
 */
package android.support.mdroid.cache;

import android.content.Context;
import android.os.Environment;
import android.support.mdroid.util.Utils;
import android.util.Log;
import android.widget.Toast;

import com.talvetro.hiledou.internal.DGCInternal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 磁盘Lru算法实现的缓存
 * 
 * 
 */
public class DiskLruCache
{

	// 每次清理最多移除的缓存文件数
	private final static int MAX_REMOVALS = 4;
	private final static int INITIAL_CAPACITY = 32;
	private final static float LOAD_FACTOR = 0.75f;
	private final static String TAG = "DiskLruCache";
	private final static String CACHE_FILENAME_SUFFIX = ".cache";
	/**
	 * 设定 最多缓存文件个数
	 */
	private final int	 maxCacheItemSize	 = 64;
	/**
	 * 设定 最多缓存文件空间占用
	 */
	private long		maxCacheByteSize	= 1024 * 1024 * 5;	// 5 MB
	/**
	 * 缓存数量
	 */
	private int	 cacheSize  = 0;
	/**
	 * 缓存占用空间大小
	 */
	private int	 cacheByteSize  = 0;
	// 存放文件缓存
	private final Map<String, String> mLinkedHashMap;
	// 缓存文件目录
	private final File	mCacheDir;

	/**
	 * Matches only names ending in the cache suffix, so clearing a directory deletes the files
	 * that createFilePath names and leaves any others.
	 */
	private final static FilenameFilter cacheFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.endsWith(CACHE_FILENAME_SUFFIX);
		}
	};

	private DiskLruCache(File cacheDir, long maxByteSize)
	{
		mCacheDir = cacheDir;
		maxCacheByteSize =  maxByteSize;		
		// The final true makes iteration follow access order, so each get moves its key to the end
		// and the first entry is always the least recently used, which flushCache depends on.
		mLinkedHashMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));
	}

	/**
	 * 创建缓存，设定缓存存放路径、缓存占用最大空间
	 * @param cacheDir 存放路径
	 * @param maxByteSize 占用空间
	 * @return
	 */
	public static DiskLruCache openCache(File cacheDir, long maxByteSize)
	{
		return openCache(null, cacheDir, maxByteSize);
	}

	/**
	 * 创建缓存，设定缓存存放路径、缓存占用最大空间，当路径无法创建 文件夹时 toast提示
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize)
	{
		// mkdirs can fail silently; the isDirectory and canWrite checks below catch that.
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		DiskLruCache cache = null;
		//判断满足存放条件
		if (cacheDir.isDirectory() && cacheDir.canWrite() && Utils.getUsableSpace(cacheDir) > maxByteSize)
		{
			cache = new DiskLruCache(cacheDir, maxByteSize);
		} else
		{
			if (context != null)
			{
				// 无路径提示
				if (Utils.getUsableSpace(cacheDir) <= maxByteSize)
				{
					Toast.makeText(context, "磁盘空间不足,请清理磁盘.", Toast.LENGTH_SHORT).show();
				} else
				{
					Toast.makeText(context, "缓存文件夹异常,请清理缓存文件.", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Null comes back whenever the checks fail, whether or not a context was given, so callers
		// must handle it.
		return cache;
	}
	/**
	 * 加入缓存
	 */
	public void add(String key, String file)
	{
		synchronized (mLinkedHashMap)
		{
			// An existing key keeps its old path and is not added again, so its bytes are never
			// counted twice; the lookup also marks the key as recently used.
			if (mLinkedHashMap.get(key) == null)
			{
				put(key, file);
				//缓存
				flushCache();
			}
		}
	}

	private void put(String key, String file)
	{
		mLinkedHashMap.put(key, file);
		cacheSize = mLinkedHashMap.size();
		// The byte total adds each file's length at the moment it is registered; a file that does
		// not exist adds 0.
		cacheByteSize = (int) (cacheByteSize + new File(file).length());
	}
	
	private void flushCache()
	{
		Map.Entry<String, String> eldestEntry;
		File eldestFile;
		long eldestFileSize;
		int count = 0;
		// 超过最大缓存个数或者文件占用空间总和超过最大缓存总和
		while (count < MAX_REMOVALS && (cacheSize > maxCacheItemSize || cacheByteSize > maxCacheByteSize))
		{
			//获取最不常用的缓存
			eldestEntry = mLinkedHashMap.entrySet().iterator().next();
			eldestFile = new File(eldestEntry.getValue());
			// The length is read before the delete, because afterwards it would be 0 and the total
			// would not shrink.
			eldestFileSize = eldestFile.length();
			mLinkedHashMap.remove(eldestEntry.getKey());
			//删除文件
			eldestFile.delete();
			cacheSize = mLinkedHashMap.size();
			cacheByteSize = (int) (cacheByteSize - eldestFileSize);
			count++;
			if (DGCInternal.getInstance().isPrintLog)
			{
				Log.d(TAG, "flushCache - Removed cache file, " + eldestFile + ", " + eldestFileSize);
			}
		}
	}
	/**
	 * 读取缓存
	 */
	public File get(String key)
	{
		synchronized (mLinkedHashMap)
		{
			//从已缓存文件中匹配
			final String realFile = mLinkedHashMap.get(key);
			File tempFile = null;
			// 文件在map中存在
			if (realFile != null)
			{
				if (DGCInternal.getInstance().isPrintLog)
				{
					Log.d(TAG, "Disk cache hit");
				}
				//真实缓存文件
				tempFile = new File(realFile);
				// 文件已经删除，移除缓存记录
				if (tempFile.exists())
				{
					return tempFile;
				} else
				{
					// The stale mapping is dropped and null is returned, without trying the path
					// derived from the key.
					mLinkedHashMap.remove(key);
				}
			} else
			{
				//没在缓存map中表中，看是不是之前就运行留下的缓存文件
				String existingFile = createFilePath(mCacheDir, key);
				tempFile = new File(existingFile);
				if (tempFile.exists())
				{
					put(key, existingFile);
					if (DGCInternal.getInstance().isPrintLog)
					{
						Log.d(TAG, "Disk cache hit (existing file)");
					}
					return tempFile;
				}
			}
			return null;
		}
	}
	/**
	 * 判断存不存在
	 * @param key 判定key
	 * @return
	 */
	public boolean containsKey(String key)
	{
		// See if the key is in our HashMap
		boolean found = mLinkedHashMap.containsKey(key);
		// Uses the same disk fallback as get, so calling containsKey can also register a file.
		if (!found)
		{
			// See if the file exists on disk
			// if it does, add it to the HashMap
			String existingFile = createFilePath(mCacheDir, key);
			File tempFile = new File(existingFile);
			if (tempFile.exists())
			{
				found = true;
				put(key, existingFile);
			}
		}
		return found;
	}

	//清空缓存
	public void clearCache()
	{
		if (DGCInternal.getInstance().isPrintLog)
		{
			Log.d(TAG, "Clear disk cache.");
		}
		synchronized (mLinkedHashMap)
		{
			mLinkedHashMap.clear();
			cacheSize = 0;
			cacheByteSize = 0;
			// Only suffix-matching files are deleted. The map and counters are reset under the
			// same lock that get uses, so get never sees a half-cleared state.
			clearCache(mCacheDir);
		}
	}
	//清空缓存
	public static void clearCache(Context context, String uniqueName)
	{
		File cacheDir = getDiskCacheDir(context, uniqueName);
		clearCache(cacheDir);
	}
	//清空缓存
	private static void clearCache(File cacheDir)
	{
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = cacheDir.listFiles(cacheFileFilter);
		// 目录不存在或无法读取时没有可删除的文件
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			files[i].delete();
		}
	}
	/**创建缓存地址
	 * 
	 * @param context
	 * @param uniqueName 缓存名
	 * @return
	 */
	public static File getDiskCacheDir(Context context, String uniqueName)
	{

		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath =
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !Utils.isExternalStorageRemovable() ? Utils
						.getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

				// The external cache is used when media is mounted or storage is not removable;
				// otherwise the app's internal cache is used. uniqueName becomes a subdirectory.
				return new File(cachePath + File.separator + uniqueName);
	}
	/**
	 * 创建缓存的文件地址
	 * @param cacheDir
	 * @param key
	 * @return
	 */
	public static String createFilePath(File cacheDir, String key)
	{
		String filePath = null;
		try
		{
			// Asterisks are stripped and the suffix is appended before URL-encoding, so separators
			// in the key become percent escapes; the key "a/b*" gives "a%2Fb.cache".
			filePath = cacheDir.getAbsolutePath() + File.separator + URLEncoder.encode(key.replace("*", "") + CACHE_FILENAME_SUFFIX, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a required charset in Java, so this branch is not expected; if it ran, the
			// method would return null.
			Log.e(TAG, "createFilePath - " + e);
		}

		return filePath;
	}
	/**创建缓存路径
	 * 
	 * @param key
	 * @return
	 */
	public String createFilePath(String key)
	{
		return createFilePath(mCacheDir, key);
	}


}
