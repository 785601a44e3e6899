/*
 * Abstract application base that registers itself as a process-wide singleton and, in onCreate,
 * builds a model cache, initializes two DGCInternal singletons and configures the Picasso image
 * loader. Concrete subclasses supply game actions and local game listings through the abstract
 * methods. The int constants give download results (0–2), unzip and install statuses (947–954) and
 * unzip control commands (1 and -1); CONTROL_UNZIP and ERROR_DOWNLOAD_DIR_NOT_EXISTS are both 1,
 * so a value means something only within its own group.
 */
package com.talvetro.hiledou;

import android.app.Application;
import android.content.Context;
import android.support.mdroid.cache.ModelCache;
import android.support.v4.app.Fragment;

import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.push.DGCSettings;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 应用入口类
 */
public abstract class LibApplication extends Application {
    /**
     * 下载完成
     */
    public static final int DOWNLOAD_SUCCESS = 0;

    /**
     * 下载目录不存在错误
     */
    public static final int ERROR_DOWNLOAD_DIR_NOT_EXISTS = 1;

    /**
     * 下载已存在
     */
    public static final int ERROR_DOWNLOAD_EXISTS = 2;
    
    /**
     * 已解压
     * */
    public static final int STATUS_UNZIP_SUCCESS = 949;
    
    /**
     * 解压失败
     * */
    public static final int STATUS_UNZIP_FAILED = 950;
    /**
     * 解压失败，空间不足
     * */
    public static final int STATUS_UNZIP_FAILED_NOT_ENOUGH_SPACE = 951;
    /**
     * 已取消解压
     * */
    public static final int STATUS_UNZIP_CANCELED = 952;
    /**
     * 已安装
     * */
    public static final int STATUS_INSTALLED = 947;
    /**
     * 正在解压
     * */
    public static final int STATUS_UNZIPING = 948;
    /**
     * 静默安装
     * */
    public static final int STATUS_SILENT_INSTALLING = 953;
    /**
     * 静默安装失败
     * */
    public static final int STATUS_SILENT_INSTALL_FAILED = 954;
    
    /**
     * 继续解压
     * */
    public static final int CONTROL_UNZIP = 1;
    /**
     * 取消解压 
     * */
    public static final int CONTROL_UNZIP_CANCEL = -1;
    
	/**
     * 应用实例，以供全局访问 
     */
    private static LibApplication mInstance;

    /**
     * 获取{@link LibApplication}实例
     * @return {@link LibApplication}
     */
    public static LibApplication getInstance() {
        // Returns null until onCreate has assigned the instance.
        return mInstance;
    }
    
    private ModelCache mModelCache;
    
    

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Cache named "model", created with this application as its context; getModelCache returns
        // it.
        mModelCache = new ModelCache(this, "model");
        // The push-package DGCInternal is set up first. Its key and secret come from static
        // getters on the internal DGCInternal, which are read before that class's instance is
        // initialized on the next line.
        com.talvetro.hiledou.push.DGCInternal.getInstance().initialize(this, new DGCSettings(DGCInternal.getCustomerKey(), DGCInternal.getCustomerSecret()), null, false);
        DGCInternal.getInstance().initialize(this);
        
        Picasso.Instance().init(getApplicationContext());
        // Reads a flag from the internal DGCInternal, so this must follow its initialize call and
        // Picasso's init. When isShowIconAndCapture is false, network downloads are denied.
        Picasso.Instance().denyNetworkDownloads(!DGCInternal.getInstance().isShowIconAndCapture());
    }
    
    public abstract boolean checkAction(String actionId);
    
    /**
     * Overloads that differ only in the caller type (Fragment or Context); noTips is passed
     * through to the implementation.
     */
    public abstract void doAction(Fragment fragment, String actionId, boolean noTips);
    
    public abstract void doAction(Context context, String actionId, boolean noTips);
    
    public abstract List<GameLocal> getAllExistsGames();
    
    public abstract void deleteUnplayGame(String actionId);
    
    public abstract List<GameLocal> getAllUnVerifyPkg();
    
    /**
     * Null if called before onCreate.
     */
    public ModelCache getModelCache(){
    	return mModelCache;
    }
}
