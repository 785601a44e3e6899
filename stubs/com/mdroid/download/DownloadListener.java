// Stand-in for the in-house com.mdroid.download engine's listener. Called on the download threads.
package com.mdroid.download;

public interface DownloadListener {

	/** 任务开始执行 (状态 192) */
	void onExcute(DownloadInfo info);

	/** 服务器已应答, 文件名/大小/类型已确定 (状态 192) */
	void onStart(DownloadInfo info);

	/** 进度, 约每 500 毫秒一次 */
	void onUpdate(DownloadInfo info);

	/** 任务结束: 成功, 暂停, 删除或失败, 见 mStatus */
	void onStop(DownloadInfo info);
}
