package com.talvetro.hiledou.beans;

import android.app.Activity;
import android.content.Context;
import android.support.mdroid.cache.CachedModel;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

/**
 * 游戏抽象类
 *
 */
public abstract class AbstractGame extends CachedModel implements Serializable {
	public static final int GAME_BOX = 1;
	public static final int GAME_WIDGET = 0;

	/**
	 * Two games are equal when their package names match, whatever the subclass. getPackageName()
	 * must not return null on this side, or equals throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AbstractGame) {
			return this.getPackageName().equals(
					((AbstractGame) o).getPackageName());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		String packageName = getPackageName();
		return packageName == null ? 0 : packageName.hashCode();
	}

	/**
	 * 获取游戏名称
	 * @return 名称
	 */
	public abstract String getName();

	/**
	 * 获取游戏包名
	 * @return 游戏包名
	 */
	public abstract String getPackageName();

	/**
	 * 判断是否已安装
	 * @return 是否已安装
	 */
	public abstract boolean isInstall();

	/**
	 * 判断是否正在解压
	 * @return 是否正在解压
	 */
	public abstract boolean isUnzipping();

	/**
	 * 方法描述:判断是否需要更新
	 */
	public boolean isUpdatable() {
		// Default: no update is reported. Games that can update override this together with
		// getDownloadUrl() and update().
		return false;
	}

	/**
	 * 设置图片
	 * @param mImageLeft 左侧图片的Imagview控件
	 */
	public abstract void setImage(ImageView mImageLeft);

	/**
	 * 方法描述:获取下载地址
	 */
	public String getDownloadUrl() {
		// Default is null, meaning no download address is known.
		return null;
	}

	/**
	 * 设置名称
	 * @param mName
	 */
	public abstract void setName(TextView mName);

	/**
	 * 设置进度
	 * @param pgBar
	 * @param mDbPgBar
	 */
	public abstract void setProgress(ProgressBar pgBar, ProgressBar mDbPgBar);

	/**
	 * 方法描述:更新
	 */
	public void update() {

	}

	/**
	 * 删除游戏
	 * @param context Context对象
	 */
	public abstract void delete(Context context);


	/**
	 * 切换状态
	 * @param activity 上下文
	 * @param customPluginAdapter 适配器
	 */
	public abstract void switchState(Activity activity,
			BaseAdapter customPluginAdapter);

	/**
	 * 获取VersionCode的值
	 * @return VersionCode
	 */
	public abstract long getVersionCode();

	/**
	 * 获取版本号
	 * @return 版本号
	 */
	public abstract String getVersionName();

	/**
	 * 设置遮罩
	 * @param mMasking 遮罩层的ImageView
	 **/
	public abstract void setMask(View mMasking);

	/**
	 * 设置角标
	 * @param mFlag 角标的ImageView控件
	 * @param type 角标的类别
	 */
	public abstract void setFlag(ImageView mFlag, int type);
    /**
     * 方法描述:设置角标
     *
     * @param mFlag
     * @param edit_box_type
     */
    public abstract void setSubmit(ImageView mFlag, int edit_box_type);

}
