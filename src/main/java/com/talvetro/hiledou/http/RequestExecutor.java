package com.talvetro.hiledou.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Static helpers for blocking HTTP calls, plus background variants that run on a shared pool and
 * deliver results on the main thread.
 */
public class RequestExecutor {
    /**
     * Flags are bit masks tested with &. FLAG_DEFAULT (0x100) sets none of the OAuth, unOAuth or
     * cookie bits, so it adds only the user agent, which every request gets anyway.
     */
    public static final int FLAG_NEED_OAUTH = 1;
    public static final int FLAG_NEED_UNOAUTH = 16;
    public static final int FLAG_DEFAULT = 256;
    public static final int FLAG_NEED_USER_AGENT = 0x100;
    public static final int FLAG_NEED_COOKIE = 0x1000;

    static HttpClient sClient;
    static ThreadPoolExecutor sThreadPoolExecutor;
    static {
        HttpParams httpParams = new BasicHttpParams();
        // Both connect and read time out after 10 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        // The one shared client is used from many pool threads, hence the thread-safe manager. It
        // allows 20 connections per host and 100 in total.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(httpParams, 100);
        SchemeRegistry sr = new SchemeRegistry();

        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, sr), httpParams);

        // Ten fixed threads with an unbounded queue, so tasks are rejected only after shutdown. A
        // rejected task is logged and dropped, and its callback never runs.
        sThreadPoolExecutor = new ThreadPoolExecutor(10, 10, 30,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                        Log.w("RequestExecutor", "reject runnable " + runnable);
                    }
                });

    }

    public static HttpClient getHttpClient() {
        return sClient;
    }
    
    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return sThreadPoolExecutor;
    }

    /**
     * Callbacks are posted here so they always run on the UI thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns "" for any non-200 status or IOException. Every map value must be non-null.
     */
    public static String makeSyncRequestGet(String url, HashMap<String, ?> params, int flags) {

        String result = "";
        try {
            HttpClient client = getHttpClient();
            StringBuffer builder = new StringBuffer();
            builder.append(url);

            // Keys go in unencoded and values URL-encoded. Order follows HashMap iteration, and a
            // trailing "&" stays, as in url?a=1&b=2&.
            if (params != null) {
            	builder.append("?");
            	for (String key : params.keySet()) {
                    builder.append(key).append("=").append(URLEncoder.encode(params.get(key).toString(), "utf-8"));
                    builder.append("&");
            	}
            }


            Console.poke(builder.toString());

            HttpGet get = new HttpGet(builder.toString());

            ServerConfig.addUserAgent(get);

            if ((flags & FLAG_NEED_OAUTH) != 0) {
                ServerConfig.addOAuthHeader(get);
            }
            if ((flags & FLAG_NEED_UNOAUTH) != 0) {
                ServerConfig.addUnOAuthHeader(get);
            }
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                result = EntityUtils.toString(response.getEntity());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String makeSyncRequestPost(String url, HashMap<String, ?> params,int flags) {
        String result = "";
        // A new client per call, so the shared timeouts and connection limits above do not apply
        // here.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        String s = null;
        ArrayList<NameValuePair> vpPairs = new ArrayList<NameValuePair>();
        if(params != null){
	        for (String key : params.keySet()) {
	        	Object valueobject =params.get(key);
	        	// A null value is sent as an empty field, not skipped.
	        	if(valueobject == null) s = "";
	            else s = valueobject.toString();
		        vpPairs.add(new BasicNameValuePair(key, s));
	        }
        }

        ServerConfig.addUserAgent(post);

        if ((flags & FLAG_NEED_OAUTH) != 0) {
            ServerConfig.addOAuthHeader(post);
        }
        if ((flags & FLAG_NEED_UNOAUTH) != 0) {
            ServerConfig.addUnOAuthHeader(post);
        }

        // Only this form POST honours FLAG_NEED_COOKIE.
        if ((flags & FLAG_NEED_COOKIE) != 0) {
            ServerConfig.addCookieHeader(post);
        }

		try {
			post.setEntity(new UrlEncodedFormEntity(vpPairs, "UTF-8"));
            Console.poke(post.getURI());
            HttpResponse response = client.execute(post);
			int stateCode = response.getStatusLine().getStatusCode();
			if(stateCode == 200){
				result = EntityUtils.toString(response.getEntity());
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return result;
    }

    public static String makeSyncMultipartRequestPost(String url, HashMap<String, ?> params, HashMap<String, ?> fileParams,int flags) {
        String result = "";
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);

        // File values are file paths turned into FileBody parts. File parts are added before the
        // text fields.
        if (fileParams != null) {
            for (String key : fileParams.keySet()) {
                entity.addPart(key, new FileBody(new File(fileParams.get(key).toString())));
            }
        }

        if (params != null) {
            for (String key : params.keySet()) {
				try {
					// Text values must be non-null and are sent as UTF-8.
					entity.addPart(key, new StringBody(params.get(key).toString(),Charset.forName("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
        }
        ServerConfig.addUserAgent(post);
        if ((flags & FLAG_NEED_OAUTH) != 0) {
            ServerConfig.addOAuthHeader(post);
        }
        if ((flags & FLAG_NEED_UNOAUTH) != 0) {
            ServerConfig.addUnOAuthHeader(post);
        }
		try {
			post.setEntity(entity);
			HttpResponse response = client.execute(post);

			int stateCode = response.getStatusLine().getStatusCode();
			if(stateCode == 200){
				result = EntityUtils.toString(response.getEntity());
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return result;
    }

    public static void makeRequestInBackgroundGet(final String path,final HashMap<String, ?> params,final int flags,
                           final Callback requestCallback) {
        // A null or empty path returns silently; the callback is never called.
        if (path == null || path.equals(""))
            return;
        sThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String responseObject = makeSyncRequestGet(path, params,flags);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestCallback != null)
                            Response.parse(requestCallback,responseObject);
                    }
                });
            }
        });
    }
    
    public static void makeRequestInBackgroundGet(final boolean isParse,final String path,final HashMap<String, ?> params,final int flags,
            final Callback requestCallback) {
if (path == null || path.equals(""))
	return;
sThreadPoolExecutor.execute(new Runnable() {
@Override
public void run() {
final String responseObject = makeSyncRequestGet(path, params,flags);
mainHandler.post(new Runnable() {
@Override
public void run() {
// With isParse false, the raw body goes to onSuccess, including "" after a failed request.
if (requestCallback != null) {
	if(isParse) Response.parse(requestCallback,responseObject);
	else requestCallback.onSuccess(responseObject.toString());
}
}
});
}
});
}


    public static void makeRequestInBackgroundPost(final String path,final HashMap<String, ?> params,final int flags,
            final Callback cb) {
		if (path == null || path.equals(""))
			return;

		sThreadPoolExecutor.execute(new Runnable() {
		@Override
		public void run() {
			final String responseObject = makeSyncRequestPost(path, params,flags);
			mainHandler.post(new Runnable() {
			@Override
			public void run() {
			if (cb != null)
				Response.parse(cb,responseObject);
			}
			});
		}
		});
		}
    
    public static void makeRequestInBackgroundPost(final boolean isParse,final String path,final HashMap<String, ?> params,final int flags,
            final Callback cb) {
if (path == null || path.equals(""))
	return;

sThreadPoolExecutor.execute(new Runnable() {
@Override
public void run() {
final String responseObject = makeSyncRequestPost(path, params,flags);
mainHandler.post(new Runnable() {
@Override
public void run() {
if (cb != null) {
	if(isParse) Response.parse(cb,responseObject);
	else cb.onSuccess(responseObject.toString());
	}
}
});
}
});
}


    public static void makeMultipartRequestInBackgroundPost(final String path,final HashMap<String, ?> params,final HashMap<String, ?> fileParams,final int flags,
                final Callback cb) {
            if (path == null || path.equals(""))
                return;

            sThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final String responseObject = makeSyncMultipartRequestPost(path, params,fileParams,flags);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null)
                                Response.parse(cb,responseObject);
                        }
                    });
                }
            });
        }


    
    
    /**
     * Blocks on a network call, so it must run off the main thread.
     */
    public static void postPackageNameCountData(final Context context){
    	
    	String url = DGCInternal.getInstance().getHiledouServer()+"DataCollect/app_open";
    	List<HashMap<String,String>> datas = DataBase.getInstance().getPackageNameCountTable().getAllData();
    	
    	if(datas == null || datas.size() == 0){
    		return;
    	}
    	HashMap<String,String> params = new HashMap<String,String>();
    	JSONArray jsonArray = new JSONArray(); 
         try {
         	// Each stored row becomes {"bundle_id": name, "total": count}. The count is parsed as
         	// an integer.
         	for(HashMap<String,String> map : datas){
         		JSONObject jobj = new JSONObject();
 				jobj.put("bundle_id", map.get("name"));
 				jobj.put("total", Integer.valueOf(map.get("count")));
 				jsonArray.add(jobj);
         	}
         	params.put("data", jsonArray.toJSONString());
         } catch (JSONException e) {
			e.printStackTrace();
		}
         
         try {
        	 String rawJson = makeSyncRequestPost(url, params, FLAG_DEFAULT);
        	 String result;
        	 // Stored rows are deleted only when the server answers result "ok", so unsent counts
        	 // stay for the next call. An empty body fails to parse, is caught, and leaves the
        	 // rows in place.
        	 result = new JSONObject(rawJson.toString()).getString("result");
             if("ok".equals(result)){
	     		DataBase.getInstance().getPackageNameCountTable().deleteAll(datas);
            }else{
	            Log.i("RequestExecutor", "error code: "+new JSONObject(rawJson.toString()).getString("error_code"));
	        }
    
         } catch (Exception e) {
			e.printStackTrace();
         }
    }
    public static class Response {

        /**
         * The body must be JSON holding both error_code and msg. Otherwise, or when obj is null,
         * the catch reports error_code -1 with a fixed message. error_code 0 passes the unparsed
         * text to onSuccess.
         */
        public static void parse(Callback cb,Object obj){
			try {
				Callback.ErrorMsg errorMsg;
				int error_code = new JSONObject(obj.toString()).getInt("error_code");
				String msg = new JSONObject(obj.toString()).getString("msg");
				if (error_code == 0) {
					cb.onSuccess(obj.toString());
				} else {
					errorMsg = new Callback.ErrorMsg();
					errorMsg.error_code = error_code;
					// For 502 and 401 a fixed local message replaces the server's msg. The code
					// itself is kept.
					if(error_code==502)
						errorMsg.msg="请求超时，请稍后重试...";
					else if(error_code==401)
						errorMsg.msg="请求失败，请稍后重试...";
					else
						errorMsg.msg = msg;
					cb.onFail(errorMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
				errorMsg.error_code = -1;
				errorMsg.msg="请求失败，请稍后重试...";
				cb.onFail(errorMsg);
			}
		}
    }
}
