// Stand-in for the in-house com.mdroid.download engine (after AOSP DownloadProvider): the state of one download,
// shared by DownloadManager and its DownloadListener. Status codes follow android.provider.Downloads.Impl.
package com.mdroid.download;

import java.util.List;

public class DownloadInfo {

	/** 任务 id (download_game 表的行 id) */
	public long mId;
	/** 保存目录 */
	public String mHint;
	/** 文件完整路径; 为空时由下载器在 mHint 下按服务器给的名字新建 */
	public String mFileName;
	public long mTotalBytes;
	public long mCurrentBytes;
	/** 目标类型, 只支持 4 (Downloads.Impl.DESTINATION_FILE_URI, 即 mHint 目录下的文件) */
	public int mDestination;
	/** 预设则保留, 否则按文件名/服务器的 Content-Type 填写; 下载成功时不为空 */
	public String mMimeType;
	/** 下载地址, 前一个失败时依次换下一个 */
	public List<String> mUris;
	/**
	 * 190 等待, 192 下载中, 193 已暂停, 198 已删除, 200 成功; 失败: 195 无网络, 400 无地址, 4xx/5xx 服务器返回码,
	 * 492 文件错误, 494 无法处理的返回码, 495 传输出错, 498 空间不足, 499 存储不可用
	 */
	public int mStatus;
	/** 失败原因, 只在失败时设置 */
	public String mReason;
	/** 最近一段时间的速度, 字节/秒 */
	public long mSpeed;
	/** 本次下载的平均速度, 字节/秒 */
	public long mAverageSpeed;
}
