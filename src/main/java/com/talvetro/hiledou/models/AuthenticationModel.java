/*
 * Runs the three OAuth 1.0 requests against the secure server, each a synchronous POST through the
 * shared HttpClient with a user-agent header. requestTokenRequest obtains a request token.
 * requestOauthAuthenticate submits the login name, password and device details together with that
 * token as a form body. requestAccessToken sends a signed Authorization header built from the
 * token and the request token secret. Each method returns the response body as a String only for
 * status 200 and an empty string for any other status, while transport errors propagate as
 * IOException or ClientProtocolException.
 */
package com.talvetro.hiledou.models;

import android.os.Build;

import com.talvetro.hiledou.http.Parameters;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.http.Utility;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.ContextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
* <pre>
 * <p/>
 * Class hierachy
 * 	Object
 * 		--AuthenticationModel
 * <p/>
 * Description:
 * 认证model
* </pre>
*/
public class AuthenticationModel {

	/**
	 * <pre>
	 * 请求request_token,Function request only
	 * </pre>
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public static Object requestTokenRequest() throws ClientProtocolException, IOException {
		String result = "";
		//拼接url
		String path = DGCInternal.getInstance().getSecureServerUrl() + "oauth/request_token";
		//网络请求
		HttpClient httpClient = RequestExecutor.getHttpClient();
		HttpPost httpPost = new HttpPost(path);
		//添加userAgent头
		ServerConfig.addUserAgent(httpPost);
		//OAUTH头
		ServerConfig.addUnOAuthHeader(httpPost);
		// execute blocks until the server answers, so callers should invoke these methods off the
		// UI thread.
		HttpResponse httpResponse = httpClient.execute(httpPost);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		//状态为200,解析返回信息
		if (statusCode == 200) {
			result = EntityUtils.toString(httpResponse.getEntity());
		}
		return result;
	}

	/**
	 * <pre>
	 * 请求oauth授权,Function request only
	 * </pre>
	 * @param login_name
	 * @param login_password
	 * @param request_token
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Object requestOauthAuthenticate(String login_name, String login_password, String request_token) throws ClientProtocolException, IOException {
		String result = "";
		//请求path
		String path = DGCInternal.getInstance().getSecureServerUrl() + "oauth/authenticate";
		// Device identity, hardware and OS fields come from the application context and
		// android.os.Build and are sent on every login alongside the credentials.
		String device_identifier = ContextUtil.getDeviceId(DGCInternal.getInstance().getApplicationConext());
		String udid = ContextUtil.getUUID(DGCInternal.getInstance().getApplicationConext());
		String device_brand = android.os.Build.BRAND;
		String device_model = android.os.Build.MODEL;
		String device_system_version = android.os.Build.VERSION.RELEASE;
		String device_resolution = ContextUtil.getResolutionAsString(DGCInternal.getInstance().getApplicationConext());
		String channel_id = DGCInternal.getInstance().getChannelId();
		String login_type = "0";
		//设置post参数
		Parameters params = new Parameters();
		params.add("device_identifier", device_identifier);
		params.add("udid", udid);
		params.add("device_brand", device_brand);
		params.add("device_model", device_model);
		params.add("device_system_version", device_system_version);
		params.add("device_resolution", device_resolution);
		params.add("channel_id", channel_id);
		params.add("oauth_token", request_token);
		params.add("login_type", login_type);
		params.add("login_name", login_name);
		params.add("login_password", login_password);
		StringEntity entity = null;
		try {
			// The parameters are URL-encoded into one form body; if encoding fails, the trace is
			// printed and entity stays null, so the POST goes out with no body.
			entity = new StringEntity(Utility.encodeUrl(params));
			entity.setContentType("application/x-www-form-urlencoded");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//网络请求
		HttpClient httpClient = RequestExecutor.getHttpClient();
		HttpPost httpPost = new HttpPost(path);
		httpPost.setEntity(entity);
		ServerConfig.addUserAgent(httpPost);
		HttpResponse httpResponse = httpClient.execute(httpPost);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		//状态为200,解析返回信息
		if (statusCode == 200) {
			result = EntityUtils.toString(httpResponse.getEntity());
		}
		return result;
	}

	/**
	 * <pre>
	 * 请求access_token,Function request only
	 * </pre>
	 * @param oauth_token
	 * @param request_token_secret
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Object requestAccessToken(String oauth_token, String request_token_secret) throws ClientProtocolException, IOException {
		String result = "";
		String path = DGCInternal.getInstance().getSecureServerUrl() + "oauth/access_token";

		//设置post参数
		String oauth_consumer_key = DGCInternal.getCustomerKey();
		// HMAC-SHA1 and version 1.0 are the OAuth 1.0 values; the timestamp and nonce are
		// generated anew on each call.
		String oauth_signature_method = "HMAC-SHA1";
		String oauth_timestamp = ServerConfig.getTimestamp();
		String oauth_nonce = ServerConfig.getNonce();
		String oauth_version = "1.0";

		Parameters params = new Parameters();
		params.add("oauth_consumer_key", oauth_consumer_key);
		params.add("oauth_token", oauth_token);
		params.add("oauth_signature_method", oauth_signature_method);
		params.add("oauth_timestamp", oauth_timestamp);
		params.add("oauth_nonce", oauth_nonce);
		params.add("oauth_version", oauth_version);
		//获取加密签名
		String oauth_signature = ServerConfig.sign("POST", path, params, DGCInternal.getCustomerSecret(), request_token_secret);
		params.add("oauth_signature", oauth_signature);
		//网络请求
		HttpClient httpClient = RequestExecutor.getHttpClient();
		HttpPost httpPost = new HttpPost(path);
		ServerConfig.addUserAgent(httpPost);
		// The signed parameters travel in the Authorization header, and the POST body stays empty.
		httpPost.addHeader("Authorization", ServerConfig.prepareOAuthHeader(params));
		HttpResponse httpResponse = httpClient.execute(httpPost);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		//状态为200,解析返回信息
		if (statusCode == 200) {
			result = EntityUtils.toString(httpResponse.getEntity());
		}
		return result;
	}
}
