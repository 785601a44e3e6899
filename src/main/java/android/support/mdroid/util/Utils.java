package android.support.mdroid.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录相关的工具方法
 */
public class Utils
{

	/**
	 * 路径所在分区的可用空间（字节）
	 */
	public static long getUsableSpace(File path)
	{
		return path.getUsableSpace();
	}

	/**
	 * 外部存储是否可移除（SD卡）
	 */
	public static boolean isExternalStorageRemovable()
	{
		return Environment.isExternalStorageRemovable();
	}

	/**
	 * 应用的外部缓存目录，外部存储不可用时为内部缓存目录
	 */
	public static File getExternalCacheDir(Context context)
	{
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

}
