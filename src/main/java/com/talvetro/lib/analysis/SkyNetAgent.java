package com.talvetro.lib.analysis;

import android.content.Context;

import com.talvetro.lib.internal.RequestCallback;
import com.talvetro.lib.internal.RequestExecutor;
import com.talvetro.lib.internal.ServerError;
import com.talvetro.lib.utils.LogUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件：先入队列，满一批或会话结束时以表单 data=[{"event":…,"time":毫秒,"params":{…}},…]
 * POST到服务器的analysis/events。发送失败的一批不再重发；未配置时事件留在队列里。
 */
public class SkyNetAgent {

    private static final String TAG = "SkyNetAgent";

    private static final String PATH = "analysis/events";

    private static final int BATCH_SIZE = 20;

    private static final JSONArray sEvents = new JSONArray();

    private static long sSessionStart = System.currentTimeMillis();

    @SuppressWarnings("unchecked")
    public static void logEvent(String eventId, Map<String, String> params) {
        JSONObject event = new JSONObject();
        event.put("event", eventId);
        event.put("time", System.currentTimeMillis());
        event.put("params", new JSONObject(params));
        synchronized (sEvents) {
            sEvents.add(event);
            if (sEvents.size() >= BATCH_SIZE) {
                flush();
            }
        }
    }

    /**
     * 记一个SESSION_END事件（duration为会话秒数），发出队列中的全部事件，并开始新会话。
     */
    public static void onEndSession(Context context) {
        long now = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("duration", String.valueOf((now - sSessionStart) / 1000));
        sSessionStart = now;
        logEvent("SESSION_END", params);
        synchronized (sEvents) {
            flush();
        }
    }

    /**
     * 调用者须持有sEvents的锁
     */
    private static void flush() {
        if (AnalysisConfiguration.sInternal == null || sEvents.isEmpty()) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("data", sEvents.toJSONString());
        final int count = sEvents.size();
        sEvents.clear();
        RequestExecutor.makeServiceRequest("POST", AnalysisConfiguration.sInternal.getServerUrl() + PATH, params,
                256, -1, new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        if (AnalysisConfiguration.sDebug) {
                            LogUtil.d(TAG, "sent " + count + " events");
                        }
                    }

                    @Override
                    public void onFail(ServerError error) {
                        if (AnalysisConfiguration.sDebug) {
                            LogUtil.d(TAG, "lost " + count + " events: " + error.errorCode + "," + error.errorDetail);
                        }
                    }
                });
    }
}
