package android.support.mdroid.cache;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 数据模型缓存：CachedModel 序列化后存为 DiskLruCache 中的文件
 */
public class ModelCache
{
	private static final long MAX_BYTE_SIZE = 1024 * 1024 * 5; // 5 MB

	/** 磁盘空间不足或目录不可写时为 null，此时不缓存 */
	private final DiskLruCache mDiskCache;

	public ModelCache(Context context, String name)
	{
		mDiskCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, name), MAX_BYTE_SIZE);
	}

	/**
	 * 读取缓存，没有或读取失败时返回 null
	 */
	synchronized CachedModel get(String key)
	{
		File file = mDiskCache == null ? null : mDiskCache.get(key);
		if (file == null)
		{
			return null;
		}
		ObjectInputStream in = null;
		try
		{
			in = new ObjectInputStream(new FileInputStream(file));
			return (CachedModel) in.readObject();
		} catch (Exception e)
		{
			return null;
		} finally
		{
			close(in);
		}
	}

	/**
	 * 写入缓存，成功返回 true
	 */
	synchronized boolean put(String key, CachedModel model)
	{
		if (mDiskCache == null)
		{
			return false;
		}
		String path = mDiskCache.createFilePath(key);
		boolean saved = false;
		ObjectOutputStream out = null;
		try
		{
			out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(model);
			saved = true;
		} catch (Exception e)
		{
		} finally
		{
			close(out);
		}
		if (saved)
		{
			mDiskCache.add(key, path);
		} else
		{
			// 不完整的文件不留作缓存
			new File(path).delete();
		}
		return saved;
	}

	private static void close(Closeable c)
	{
		try
		{
			if (c != null)
			{
				c.close();
			}
		} catch (Exception ignore)
		{
		}
	}

}
