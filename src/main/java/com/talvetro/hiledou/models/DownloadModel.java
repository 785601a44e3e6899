package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.Game;

import java.util.List;

/**
 * 下载管理类
 *
 */
public abstract class DownloadModel {

    /** 默认状态 */
    public static final int STATE_DEFAULT = -1;

    /**
     * 单例入口
     *
     * @return 下载管理器
     */
    public synchronized static DownloadModel getInstance() {
        // Returns null until some subclass has been constructed, because only the constructor sets
        // the instance.
        return mInstance;
    }

    /**
     * Shared across all subclasses. It holds whichever DownloadModel was constructed most
     * recently.
     */
    private static DownloadModel mInstance;

    public DownloadModel() {
        // Each construction replaces the previous instance, so creating a second subclass object
        // silently redirects getInstance() callers. The write is not synchronized with the
        // synchronized getter.
        mInstance = this;
    }


    /**
     * 判断是否初始化了
     *
     * @return 是否初始化了
     */
    public abstract boolean isInited();


    /**
     * 取得所有game组件
     *
     * @return game组件的列表
     */
    public abstract List<Game> getGames();


    /**
     * 取得game
     *
     * @param packageName 包名
     * @return game
     */
    public abstract Game getGame(String packageName);

    /**
     * 解压游戏文件
     */
    public abstract void unzip(Game game);

    /**
     * 增加下载监听器
     *
     * @param listener 下载监听器
     */
    public abstract void addDownloadListener(Listener listener);

    /**
     * 移除下载监听器
     *
     * @param listener 下载监听器
     */
    public abstract void removeDownloadListener(Listener listener);

    /**
     * 开始下载任务
     *
     * @param game 游戏
     * @return 结果码
     */
    public abstract int start(Game game);

    /**
     * 开始所有下载任务
     */
    public abstract void startAll();

    /**
     * 停止任务
     *
     * @param game 游戏
     */
    public abstract void stop(Game game);

    /**
     * 停止所有下载任务
     */
    public abstract void stop();

    /**
     * 获取运行中的任务数量
     *
     * @return 运行中的任务数量
     */
    public abstract int getRunSize();

    /**
     * 获取暂停的任务数量
     *
     * @return 暂停的任务数量
     */
    public abstract int getPauseSize();

    /**
     * 设置初始下载任务的数量
     *
     * @param count 初始下载任务的数量
     */
    public abstract void setDownloadCount(int count);

    /**
     * 清除所有已完成的任务
     */
    public abstract void clearComplete();

    /**
     * 删除任务
     *
     * @param game       游戏
     * @param deleteFile 是否删除文件
     */
    public abstract void delete(Game game, boolean deleteFile);

    /**
     * 正在静默安装
     *
     * @param packageName 包名
     * @param filePath    apk文件路径
     */
    public abstract void silentInstalling(String packageName, String filePath);

    /**
     * 安装完成
     *
     * @param packageName 包名
     */
    public abstract void installed(String packageName);

    /**
     * 卸载完成
     *
     * @param packageName 包名
     */
    public abstract void uninstalled(String packageName);

    /**
     * 安装失败
     *
     * @param packageName 包名
     * @param filePath    apk文件路径
     * @param title       游戏名称
     * @param iconUrl     游戏图标地址
     */
    public abstract void silentInstallFailed(String packageName, String filePath, String title, String iconUrl);

    /**
     * 查询游戏状态
     *
     * @param packageName 包名
     * @return 游戏状态
     */
    public abstract int getState(String packageName);

    /**
     * 获取已下载未安装的app的数量
     *
     * @return 已下载未安装的app的数量
     */
    public abstract int GetDownLoadApkNum();

    /**
     * 下载过程监听接口
     *
     */
    public interface Listener {

        /**
         * 添加了任务
         *
         * @param game 新添加的game
         */
        public void onAdd(Game game);

        /**
         * 下载进度更新了
         *
         * @param game 变更的game
         */
        public void onUpdate(Game game);

        /**
         * 开始下载了
         *
         * @param game 开始的game
         */
        public void onStart(Game game);

        /**
         * 停止下载了
         *
         * @param game 停止的game
         */
        public void onStop(Game game);

        /**
         * 等待下载
         *
         * @param game 等待的game
         */
        public void onPending(Game game);

        /**
         * 正在静默安装
         *
         * @param game 正在安装的game
         */
        public void onSilentInstalling(Game game);

        /**
         * 静默安装出错了
         *
         * @param game 静默安装出错的game
         */
        public void onSilentInstallFailed(Game game);

        /**
         * 安装完成时调用
         *
         * @param packageName 安装完成的app的包名
         */
        public void onInstalled(String packageName);

        /**
         * 卸载完成时调用
         *
         * @param packageName 卸载完成的app的包名
         */
        public void onUninstalled(String packageName);

        /**
         * 获取实现此接口的listener 关联的游戏
         *
         * @return 关联游戏的包名
         */
        String getGamePackageName();

    }

}
