/*
 * Builds the login machine for a numeric login type and keeps the most recent one in a static
 * field, shutting down the previous one each time a new one is requested. Every machine extends
 * BaseOAuthMachine, which supplies the request-token and access-token steps, while each subclass
 * supplies only the authorize step, posting credentials or ids plus device details to
 * oauth/authenticate. All three steps fill a RequestBuilder with the same flag value and use
 * LibraryImpl.sInstance as provider, send the request through RequestExecutor.sClient, and pass
 * the reply through ResponseWrapper. A ServerError result is returned unchanged; anything else is
 * cast to String and handed to a resolve method of OAuthMachine. The authorize step reads
 * mRequestToken, and the access-token step reads mAuthorizedToken and mRequestToken, so values
 * held in those inherited fields shape what each later request carries.
 */
package com.talvetro.lib.internal;

import android.os.Build;

import com.talvetro.lib.internal.RequestExecutor.RequestBuilder;
import com.talvetro.lib.oauth.OAuthMachine;
import com.talvetro.lib.oauth.OAuthUtils;
import com.talvetro.lib.request.BaseRequest;
import com.talvetro.lib.request.BaseResponse;
import com.talvetro.lib.request.RetryInterface;
import com.talvetro.lib.utils.ContextUtil;

import org.apache.http.HttpStatus;

import java.util.HashMap;

/**
 * Static factory: callers get a machine only through createInstance, because every concrete
 * machine below is a private nested class.
 */
public class OAuthMachineFactory {

    /**
     * Login type codes accepted by createInstance. Each fixed-type machine also sends its own code
     * as the login_type form parameter; for example, TYPE_SNS_SINA goes out as "3". The codes are
     * not contiguous, so an unlisted value such as 5 reaches the default branch and is rejected.
     */
    public static final int TYPE_LEDOU_ACCOUNT                  = 0;
    public static final int TYPE_SNS_SINA                       = 3;
    public static final int TYPE_BACKGROUND                     = 4;
    public static final int TYPE_SNS_RENREN                     = 6;
    public static final int TYPE_SNS_TENCENT                    = 7;
    public static final int TYPE_LENOVO                         = 8;
    /**
     * TYPE_SINA_NEW and TYPE_RENREN_NEW both produce SnsNewOAuthMachine. That machine reads
     * login_type from its extra parameters rather than from these constants.
     */
    public static final int TYPE_SINA_NEW			= 10;
public static final int TYPE_RENREN_NEW			= 11;

/**
 * Produces TencentNewOAuthMachine, which takes the login_type it sends from the "loginType" extra
 * parameter rather than from this constant.
 */
public static final int TTYPE_NEW_QQ		        = 12;	
    /**
     * The last machine handed out, shared by all callers. It is replaced on every successful
     * createInstance call, so a caller still holding an older reference keeps a machine that has
     * already been shut down.
     */
    private static OAuthMachine sMachine;
    
    
    /**
     * 返回对应类型的authentication机器，并尝试关闭上一台机器。
     */
    public static OAuthMachine createInstance(int type) {
        // Shutdown happens before the type is checked. A call with an unknown type therefore still
        // shuts down the current machine, then throws, and sMachine keeps pointing at that
        // shut-down instance.
        if (sMachine != null) {
            sMachine.shutDown();
        }

        switch (type) {
        case TYPE_LEDOU_ACCOUNT:
            sMachine = new LedouOAuthMachine();
            break;
        case TYPE_SNS_RENREN:
            sMachine = new RenrenOAuthMachine();
            break;
        case TYPE_SNS_SINA:
            sMachine = new SinaOAuthMachine();
            break;
        case TYPE_SNS_TENCENT:
            sMachine = new TencentOAuthMachine();
            break;
        case TYPE_LENOVO:
            sMachine = new LenovoOAuthMachine();
            break;
        case TYPE_BACKGROUND:
            sMachine = new BackgroundOAuthMachine();
            break;
        // Fall-through: both codes build the same class. Which key pair it reads and sends is
        // decided later from the "login_type" extra parameter, not from the type passed here.
        case TYPE_SINA_NEW:
        case TYPE_RENREN_NEW:
              sMachine = new SnsNewOAuthMachine();
              break;
        case TTYPE_NEW_QQ:
              sMachine = new TencentNewOAuthMachine();
              break;
        // Example: createInstance(5) throws IllegalArgumentException with the message "unknown
        // type 5" after the old machine was shut down.
        default:
            throw new IllegalArgumentException("unknown type " + type);
        }

        return sMachine;
    }
    
    /**
     * Authorize step that identifies the user by the id extra parameter checked below, sending
     * login_type 6.
     */
    private static class RenrenOAuthMachine extends BaseOAuthMachine {
        
        private RenrenOAuthMachine() {
            super();
        }
        

        /**
         * Collects the id, the current request token and device details into form parameters, then
         * POSTs them to oauth/authenticate. A successful reply is turned into the authorized token
         * through resolveAuthorizedToken.
         */
        @Override
        protected Object authorizeRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();
                
                String renren_id = getExtraParameter("renren_id");
                // A missing id fails with a RuntimeException before any device data is read or any
                // request is sent. An empty string is not rejected and is sent as is.
                if (renren_id == null) {
                    throw new RuntimeException("Renren oauth, a value mapped to key 'renren_id' is required. See OAuthMachine#addExtraParameter for details.");
                }

                requestArgs.put("renren_id", renren_id);
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_SNS_RENREN));

                // When mRequestToken is null, the key is still put into the HashMap with a null
                // value. HashMap allows null values; how the builder encodes them is up to
                // RequestBuilder.
                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);
                requestArgs.put("device_resolution", internal.getResolutionAsString());
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                // A null channel id is replaced by an empty string, so channel_id is always
                // present with a non-null value.
                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	// Concatenating with "" turns whatever getCpuFre returns into its string form.
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
                requestArgs.put("device_number",internal.getPhoneNum());
            	requestArgs.put("udid",internal.getUUID());

                
                // Every request in this class passes the same value, 272, to both wrapUrl and
                // setFlags. Keep the two in step if either changes.
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                // LibraryImpl.sInstance serves as user-agent, OAuth and token-status provider, so
                // the request carries whatever state that singleton holds at call time.
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                // Authorize calls allow 20 seconds, longer than the 15 seconds used for the
                // request-token call.
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                // Blocking network call on the calling thread through the shared client.
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                // Anything that is not a ServerError is cast to String, so asObject(-1) must
                // return a String in that case or a ClassCastException follows. A ServerError
                // skips resolution and is returned to the caller as the step's result.
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
    }

    /**
     * Same authorize flow as RenrenOAuthMachine, keyed on the "sina_id" extra parameter and
     * sending login_type 3.
     */
    private static class SinaOAuthMachine extends BaseOAuthMachine {

        private SinaOAuthMachine() {
            super();
        }

        
        @Override
        protected Object authorizeRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();
                
                // Only null is rejected here; the check runs before LibraryImpl data or the
                // network is touched.
                String sina_id = getExtraParameter("sina_id");
                if (sina_id == null) {
                    throw new RuntimeException("Sina oauth, a value mapped to key 'sina_id' is required. See OAuthMachine#addExtraParameter for details.");
                }

                requestArgs.put("sina_id", sina_id);
                // String.valueOf(TYPE_SNS_SINA) gives "3", which is what the server receives as
                // login_type.
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_SNS_SINA));

                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);
                requestArgs.put("device_resolution", internal.getResolutionAsString());
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
            	requestArgs.put("device_number",internal.getPhoneNum());
            	requestArgs.put("udid",internal.getUUID());

                
                // All authorize machines share this endpoint; they differ only in the identity
                // parameters and login_type they put into the map.
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                // The result is either the resolved authorized token or the untouched ServerError.
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
    }

    /**
     * Same authorize flow, keyed on the "open_id" extra parameter and sending login_type 7.
     */
    private static class TencentOAuthMachine extends BaseOAuthMachine {

        private TencentOAuthMachine() {
            super();
        }


        @Override
        protected Object authorizeRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();

                // The extra parameter name and the request key are both "open_id", so the caller's
                // value is forwarded under the same name.
                String open_id = getExtraParameter("open_id");
                if (open_id == null) {
                    throw new RuntimeException("Tencent oauth, a value mapped to key 'open_id' is required. See OAuthMachine#addExtraParameter for details.");
                }

                requestArgs.put("open_id", open_id);
                // String.valueOf(TYPE_SNS_TENCENT) gives "7".
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_SNS_TENCENT));

                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);
                requestArgs.put("device_resolution", internal.getResolutionAsString());
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
                requestArgs.put("device_number",internal.getPhoneNum());            	
            	requestArgs.put("udid",internal.getUUID());

                
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                // The reply body, not the status code, decides success here, through
                // ResponseWrapper.
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
    }
    
    /**
     * Authorize step that reads a login name from one extra-parameter key and sends it under a
     * different request key, with login_type 8.
     */
    private static class LenovoOAuthMachine extends BaseOAuthMachine {        

        private LenovoOAuthMachine() {
            super();
        }

        @Override
        protected Object authorizeRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();

                // The key read from the extra parameters differs from the key it is posted under
                // on the next put, so both must be kept when renaming either.
                String lenovoUserName = getExtraParameter("lenovo_login_name");
                if (lenovoUserName == null) {
                    throw new RuntimeException("Lenovo oauth, a value mapped to key 'lenovo_login_name' is required. See OAuthMachine#addExtraParameter for details.");
                }
                requestArgs.put("lenovo_username", lenovoUserName);

                // String.valueOf(TYPE_LENOVO) gives "8".
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_LENOVO));
                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);

                requestArgs.put("device_resolution", internal.getResolutionAsString());
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
            	requestArgs.put("device_number",internal.getPhoneNum());
            	requestArgs.put("udid",internal.getUUID());

                
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                // Same result handling as the other authorize steps: ServerError passes through
                // unchanged.
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
        
    }

    /**
     * 使用“ledou”作为用户名或手机号码进行登录认证。
     */
    private static class LedouOAuthMachine extends BaseOAuthMachine {

        /**
         * The constructor only chains to BaseOAuthMachine, whose private constructor is reachable
         * because both are nested in this factory.
         */
        private LedouOAuthMachine() {
            super();
        }

        /**
         * Login with a name and password, sending login_type 0. Both credentials are validated
         * before LibraryImpl.sInstance is read, so a missing credential never triggers device
         * queries.
         */
        @Override
        protected Object authorizeRequestToken() {
            String username = getExtraParameter("login_name");
            String password = getExtraParameter("login_password");

            // Either value being null throws; empty strings pass through and are sent.
            if (username == null || password == null) {
                throw new RuntimeException("Ledou or phone number oauth, values mapped to key 'login_name' and 'login_password' are required. See OAuthMachine#addExtraParameter for details.");
            }

    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();

                // The credentials are sent as form parameters under the same keys they were read
                // from.
                requestArgs.put("login_name", username);
                requestArgs.put("login_password", password);
                requestArgs.put("device_resolution", internal.getResolutionAsString());
                // String.valueOf(TYPE_LEDOU_ACCOUNT) gives "0".
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_LEDOU_ACCOUNT));

                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
            	requestArgs.put("device_number",internal.getPhoneNum());
            	requestArgs.put("udid",internal.getUUID());

                
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                // Same 20-second authorize timeout as the other machines.
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                // Same ServerError pass-through as the other authorize steps.
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
    }
    
    /**
     * 进行后台登录认证。
     */
    private static class BackgroundOAuthMachine extends BaseOAuthMachine {

        /**
         * The constructor only chains to BaseOAuthMachine.
         */
        private BackgroundOAuthMachine() {
            super();
        }

        /**
         * Sends no user credentials at all: only device fields, login_type 4 and the current
         * request token. It has no precondition on extra parameters and never throws for missing
         * input.
         */
        @Override
        protected Object authorizeRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

                HashMap<String, String> requestArgs = new HashMap<String, String>();

                requestArgs.put("device_resolution", internal.getResolutionAsString());
                // String.valueOf(TYPE_BACKGROUND) gives "4".
                requestArgs.put("login_type", String.valueOf(OAuthMachineFactory.TYPE_BACKGROUND));

                requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);
                requestArgs.put("device_identifier", internal.getDeviceId());
                requestArgs.put("device_model", Build.MODEL);
                requestArgs.put("device_brand", Build.BRAND);
                requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                String channelId = internal.getChannelId();

                channelId = (channelId != null) ? channelId : "";
                requestArgs.put("channel_id", channelId);
            	requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");
            	
            	requestArgs.put("device_google_account",internal.getGInfo());
            	requestArgs.put("device_number",internal.getPhoneNum());
            	requestArgs.put("udid",internal.getUUID());

                
                url = RequestBuilder.wrapUrl(
                    "oauth/authenticate",
                    272
                );
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl(url);
                builder.setFlags(272);
                builder.setParams(requestArgs);
                builder.setUserAgentProvider(internal);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setTimeout(20000L);

                BaseRequest authenticateRequest = builder.build();
                BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);
                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    result = resolveAuthorizedToken((String) result);
                }

                return result;
        }
    }
    
    /**
     * One class serving two login types. It switches which username and password keys it reads
     * from the extra parameters and sends in the request.
     */
    private static class SnsNewOAuthMachine extends BaseOAuthMachine {
              
        private SnsNewOAuthMachine() {
              super();
        }              
        
        @Override
        protected Object authorizeRequestToken() {

            LibraryImpl internal = LibraryImpl.sInstance;
            String url;
            RequestBuilder builder;

            HashMap<String, String> requestArgs = new HashMap<String, String>();
            // login_type is kept as the caller's string. It is sent back unchanged and is also
            // parsed below to pick the key pair.
            String login_type = getExtraParameter("login_type");
		    String sina_username = "sina_username";
		    String sina_password = "sina_password";
            String renren_username = "renren_username";
		    String renren_password = "renren_password";
            // The keys start as the first pair; the branch below overwrites them in both cases.
            String sinaUserNameKey = sina_username;
            String sinaPassWordkey = sina_password;

		    // Integer.parseInt throws NumberFormatException if login_type is null or not numeric.
		    // A value of "10" selects the first pair; any other number, for example "11", selects
		    // the second pair.
		    if(Integer.parseInt(login_type) == OAuthMachineFactory.TYPE_SINA_NEW){
		    	sinaUserNameKey = sina_username;
		    	sinaPassWordkey = sina_password;
		    }
		    else{
			sinaUserNameKey = renren_username;
		    	sinaPassWordkey = renren_password;	
			}
				
            // The selected keys are used both to read the extra parameters and to name the form
            // parameters, so the server sees the same keys the caller supplied.
            String lenovoUserName = getExtraParameter(sinaUserNameKey);
            String lenovoPassword = getExtraParameter(sinaPassWordkey);

                    // Only the username is checked. A null password is still put into the map as a
                    // null value.
                    if (lenovoUserName == null)
                       {
                    	throw new RuntimeException("sinaNew oauth, a value mapped to key '"+sina_username+"' is required. See OAuthMachine#addExtraParameter for details.");
                       }

                    requestArgs.put(sinaUserNameKey, lenovoUserName);
                    requestArgs.put(sinaPassWordkey, lenovoPassword);
                    // login_type is sent exactly as read, for example "11", rather than
                    // re-formatted from the parsed number.
                    requestArgs.put("login_type", login_type);
                    requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);

                    requestArgs.put("device_resolution", internal.getResolutionAsString());
                    requestArgs.put("device_identifier", internal.getDeviceId());
                    requestArgs.put("device_model", Build.MODEL);
                    requestArgs.put("device_brand", Build.BRAND);
                    requestArgs.put("device_system_version", Build.VERSION.RELEASE);

                    String channelId = internal.getChannelId();

                    channelId = (channelId != null) ? channelId : "";
                    requestArgs.put("channel_id", channelId);
                    requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");

                    requestArgs.put("device_google_account",internal.getGInfo());
                    requestArgs.put("device_number",internal.getPhoneNum());
                    requestArgs.put("udid",internal.getUUID());


                    url = RequestBuilder.wrapUrl(
                        "oauth/authenticate",
                        272
                    );
                    builder = new RequestBuilder();
                    builder.setMethod("POST");
                    builder.setUrl(url);
                    builder.setFlags(272);
                    builder.setParams(requestArgs);
                    builder.setUserAgentProvider(internal);
                    builder.setOAuthInterface(internal);
                    builder.setTokenStatusProvider(internal);
                    builder.setTimeout(20000L);

                    BaseRequest authenticateRequest = builder.build();
                    BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

                    ResponseWrapper resWrapper = new ResponseWrapper(response);
                    // Same ServerError pass-through as the other authorize steps.
                    Object result = resWrapper.asObject(-1);
                    if (!(result instanceof ServerError)) {
                       result = resolveAuthorizedToken((String) result);
                    }

                    return result;
            }
    }               
    /**
     * Authorize step that forwards a caller-supplied access token and expiry instead of a name and
     * password.
     */
    private static class TencentNewOAuthMachine extends BaseOAuthMachine {

          private TencentNewOAuthMachine() {
              super();
          }

          @Override
          protected Object authorizeRequestToken() {

              LibraryImpl internal = LibraryImpl.sInstance;
              String url;
              RequestBuilder builder;

              HashMap<String, String> requestArgs = new HashMap<String, String>();

              // Three extra parameters are required: "access_token", "expires_in" and "loginType".
              String lenovoUserName = getExtraParameter("access_token");
              String lenovoPassword = getExtraParameter("expires_in");
              String loginType = getExtraParameter("loginType");
              // If any of the three is null, a RuntimeException with the message "no params!!!" is
              // thrown before any request is made.
              if(lenovoUserName==null||lenovoPassword==null||loginType==null )
              {
              	throw new RuntimeException("no params!!!");
              }			

              // The token and expiry are posted under request keys that differ from the
              // extra-parameter names they were read from.
              requestArgs.put("tencent_access_token", lenovoUserName);	
              requestArgs.put("tencent_expires_in", lenovoPassword);
              // The login_type sent is whatever the caller stored under "loginType", not the
              // TTYPE_NEW_QQ constant.
              requestArgs.put("login_type", loginType);

              requestArgs.put("oauth_token", mRequestToken != null ? mRequestToken.requestToken : null);

              requestArgs.put("device_resolution", internal.getResolutionAsString());
              requestArgs.put("device_identifier", internal.getDeviceId());
              requestArgs.put("device_model", Build.MODEL);
              requestArgs.put("device_brand", Build.BRAND);
              requestArgs.put("device_system_version", Build.VERSION.RELEASE);

              String channelId = internal.getChannelId();

              channelId = (channelId != null) ? channelId : "";
              requestArgs.put("channel_id", channelId);
              requestArgs.put("device_cpu_freq",ContextUtil.getCpuFre() +"");

              requestArgs.put("device_google_account",internal.getGInfo());
              requestArgs.put("device_number",internal.getPhoneNum());
              requestArgs.put("udid",internal.getUUID());


              url = RequestBuilder.wrapUrl(
                  "oauth/authenticate",
                  272
              );
              builder = new RequestBuilder();
              builder.setMethod("POST");
              builder.setUrl(url);
              builder.setFlags(272);
              builder.setParams(requestArgs);
              builder.setUserAgentProvider(internal);
              builder.setOAuthInterface(internal);
              builder.setTokenStatusProvider(internal);
              builder.setTimeout(20000L);

              BaseRequest authenticateRequest = builder.build();
              BaseResponse response = authenticateRequest.makeRequest(RequestExecutor.sClient);

              ResponseWrapper resWrapper = new ResponseWrapper(response);
              // Same ServerError pass-through as the other authorize steps.
              Object result = resWrapper.asObject(-1);
              if (!(result instanceof ServerError)) {
                 result = resolveAuthorizedToken((String) result);
              }

              return result;
           }
   }             

    /**
     * base class for oauth
     */
    abstract static class BaseOAuthMachine extends OAuthMachine {

        /**
         * This constructor is private, so only classes nested in OAuthMachineFactory can extend
         * BaseOAuthMachine.
         */
        private BaseOAuthMachine() {
            super();
        }

        /**
         * First OAuth step. It POSTs to oauth/request_token with a signed header that carries no
         * token, then resolves the reply into the unauthorized request token that the later steps
         * read from mRequestToken.
         */
        @Override
        protected Object retrieveRequestToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

            	url = RequestBuilder.wrapUrl(
                        "oauth/request_token",
                        272
                    );
            	builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setFlags(272);
                builder.setUrl(url);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setUserAgentProvider(internal);
                // 15-second timeout, shorter than the 20 seconds used for authorize calls.
                builder.setTimeout(15 * 1000L);
                // The header is signed over "POST" and this exact wrapped url. Because the OAuth
                // signature covers method and URL, both must match what the builder actually
                // sends.
                builder.setHeader("Authorization",OAuthMachineFactory.generateGetRequestTokenOAuthHeader("POST",url));
            
               // Only HTTP 500 asks for a retry; the second argument is ignored. How many attempts
               // are made is decided by the request class.
               builder.setRetryInterface(new RetryInterface() {
                    
                    @Override
                    public boolean retry(int statusCode, long arg1) {
                        return statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    }
               });

                BaseRequest requestTokenRequest = builder.build();
                BaseResponse response = requestTokenRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);

                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    // resolveUnauthorizedRequestTokenResponse receives the raw reply string only
                    // when it is not a ServerError.
                    result = resolveUnauthorizedRequestTokenResponse((String) result);
                }

                return result;
        }

        /**
         * Last step: exchanges the authorized token for an access token. It sets no timeout and no
         * retry rule, unlike the request-token call.
         */
        @Override
        protected Object retrieveAccessToken() {
    		LibraryImpl internal = LibraryImpl.sInstance;
    		String url;
        	RequestBuilder builder;

        	
                url = RequestBuilder.wrapUrl(
                    "oauth/access_token",
                    272
                );
                
                builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setFlags(272);
                builder.setUrl(url);
                builder.setOAuthInterface(internal);
                builder.setTokenStatusProvider(internal);
                builder.setUserAgentProvider(internal);

                // Without mAuthorizedToken, no Authorization header is added, yet the request is
                // still built and sent.
                if (mAuthorizedToken != null) {
                    // The authorized token and verifier come from mAuthorizedToken, while the
                    // signing secret comes from mRequestToken, so both fields feed this header.
                    builder.setHeader("Authorization", generateGetAccessTokenOAuthHeader(
                        "POST", url,
                        mAuthorizedToken.authorizedToken, mAuthorizedToken.authorizedVerifier
                    ));
                }

                BaseRequest requestTokenRequest = builder.build();
                BaseResponse response = requestTokenRequest.makeRequest(RequestExecutor.sClient);

                ResponseWrapper resWrapper = new ResponseWrapper(response);

                Object result = resWrapper.asObject(-1);
                if (!(result instanceof ServerError)) {
                    // The result is resolved into the access token unless the reply was a
                    // ServerError.
                    result = resolveAccessToken((String) result);
                }

                return result;
        }

        /**
         * Builds the access-token header. It names the authorized token as oauth_token but signs
         * with the consumer secret and mRequestToken.requestTokenSecret. The authorizedVerifier
         * argument is accepted but appears in neither the signed params nor the header pairs.
         */
        private String generateGetAccessTokenOAuthHeader(String method, String url, String authorizedRequestToken, String authorizedVerifier) {
            HashMap<String, String> params = new HashMap<String, String>();
            String consumerKey = LibraryImpl.sInstance.getConsumerKey();
            // HMAC-SHA1 and version "1.0" go into both the signed params and the header, so both
            // places must use the same strings.
            String signatureMethod = "HMAC-SHA1";
            String timestamp = OAuthUtils.generateTimestamp();
            String nounce = OAuthUtils.generateNonce();
            String version = "1.0";

            // This map is the input to the signature. The pairs array below must repeat the same
            // values, or the header will not match what was signed.
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_token", authorizedRequestToken);
            params.put("oauth_signature_method", signatureMethod);
            params.put("oauth_timestamp", timestamp);
            params.put("oauth_nonce", nounce);
            params.put("oauth_version", version);

            // The result stays an empty string if signing or formatting throws. This includes the
            // NullPointerException raised when mRequestToken is null, since every Exception is
            // caught.
            String result = "";
            try {
                // Token secret comes from the request-token step; the authorized token only
                // appears as oauth_token.
                String signature = OAuthUtils.sign(method, url, params, LibraryImpl.sInstance.getConsumerSecret(), mRequestToken.requestTokenSecret);
                // The header pairs are a flat key, value, key, value array; the signature is
                // inserted here but is not part of the signed params.
                String[] pairs = new String[]{
                    "oauth_consumer_key", consumerKey,
                    "oauth_token", authorizedRequestToken,
                    "oauth_signature_method", signatureMethod,
                    "oauth_signature", signature,
                    "oauth_timestamp", timestamp,
                    "oauth_nonce", nounce,
                    "oauth_version", version
                };
                result = OAuthUtils.prepareOAuthHeader(pairs);
            }catch (Exception e) {
            }

            return result;
        }

    }

    /**
     * Builds the request-token header. It has no oauth_token and a null token secret, because no
     * token exists yet, and it includes a fixed callback value in both the signed params and the
     * header.
     */
    public static String generateGetRequestTokenOAuthHeader(String method, String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        String consumerKey = LibraryImpl.sInstance.getConsumerKey();
        String signatureMethod = "HMAC-SHA1";
        String timestamp = OAuthUtils.generateTimestamp();
        String nounce = OAuthUtils.generateNonce();
        String version = "1.0";
        // The callback is signed, so changing it here changes the signature; it must stay
        // identical in params and pairs.
        String callback = "dgc-request-token-callback";

        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_signature_method", signatureMethod);
        params.put("oauth_timestamp", timestamp);
        params.put("oauth_nonce", nounce);
        params.put("oauth_version", version);
        params.put("oauth_callback", callback);

        String result = "";
        try {
            // A null token secret is passed because this is the first step and no request token
            // secret exists yet.
            String signature = OAuthUtils.sign(method, url, params, LibraryImpl.sInstance.getConsumerSecret(), null);
            // Same flat key and value layout as the access-token header, with oauth_callback in
            // place of oauth_token.
            String[] pairs = new String[]{
                "oauth_consumer_key", consumerKey,
                "oauth_signature_method", signatureMethod,
                "oauth_signature", signature,
                "oauth_timestamp", timestamp,
                "oauth_nonce", nounce,
                "oauth_version", version,
                "oauth_callback", callback
            };
            result = OAuthUtils.prepareOAuthHeader(pairs);
        }catch (Exception e) {
        }

        // Returns an empty string when signing fails, and retrieveRequestToken still sets that as
        // the Authorization header.
        return result;
    }
}
