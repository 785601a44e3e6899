/*
 * Fetches the recommendation list from the server's "index" path and maps each element of the
 * "result" array to a Recommend.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Recommend;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 推荐界面的数据获取类
 */

public class RecommendModel {

    /**
     * 获取推荐数据列表
     */
    public static List<Recommend> getAllRecommendData(Context context) {
        String url = DGCInternal.getInstance().getHiledouServer() + "index";
        // Nothing here catches exceptions, so any thrown while requesting or parsing reach the
        // caller.
        String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);
        JSONObject jobj = (JSONObject) JSONValue.parse(rawJson);
        JSONArray arrayJson = (JSONArray) jobj.get("result");
        List<Recommend> recommends = new ArrayList<Recommend>();
        // A missing "result" yields an empty list, not null.
        if (arrayJson != null) {
            for (Object obj : arrayJson) {
                Recommend recommend = new Recommend((JSONObject) obj);
                recommends.add(recommend);
            }
        }
        return recommends;
    }
}
