/*
 * Wraps two weibo endpoints of the server returned by DGCInternal: reading a player's wall one
 * page at a time, and posting a new entry with coordinates. Both methods fill a parameter map and
 * call RequestExecutor with FLAG_NEED_OAUTH. Each passes the raw response or error to the caller's
 * callback when one is given.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.HashMap;

/**
 *
 * 微博数据Model
 */
public class WeiboModel {
    //每页显示条数
    public static int PAGE_SIZE = 20;

    /**
     * 请求微博墙数据
     */
    public static void requestWeiboWall(String pid,int pageSize,int offset, final Callback cb) {
        // Reads friends/update, paged by limit and offset strings; for example, pageSize 20 and
        // offset 40 are sent as "20" and "40".
        String path = DGCInternal.getInstance().getHiledouServer()+"friends/update";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("player_id", pid);
        params.put("limit",pageSize + "");
        params.put("offset", offset + "");
        RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }

    /**
     * 发微博
     * @param content
     * @param lon
     * @param lat
     * @param cb
     */
    public static void requestSendWeibo(String content,String lon,String lat,final Callback cb){
        // Posts to the weibo path that UserModel.requestFootPrint reads with a GET. In this
        // method's parameter list, longitude comes before latitude.
        String path = DGCInternal.getInstance().getHiledouServer()+"weibo";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("longitude",lon);
        params.put("latitude", lat);
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }

}
