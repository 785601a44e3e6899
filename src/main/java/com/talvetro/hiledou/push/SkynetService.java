/*
 * Runs a background service that polls a push server for a policy config and for notification
 * events, and turns each event into a system notification. onCreate sets up the library
 * configurations, registers the click receiver, loads the cached ServiceConfig and schedules the
 * first config request five seconds later. From then on, mHandler reschedules itself. A config
 * response with allowService "enable" starts normal push polling and the seven-day login and
 * download reminder checks; any other value stops the service. mConfig is the shared state that
 * the handler, request callbacks and start intents read and write, and PushPref stores it after
 * each successful response.
 */
package com.talvetro.hiledou.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.gc.property.Property;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.lib.R;
import com.talvetro.lib.analysis.AnalysisConfiguration;
import com.talvetro.lib.config.LibraryConfiguration;
import com.talvetro.lib.internal.RequestCallback;
import com.talvetro.lib.internal.RequestExecutor;
import com.talvetro.lib.internal.ServerError;
import com.talvetro.lib.jsonparser.ParserFactory;
import com.talvetro.lib.jsonparser.ServerErrorParser;
import com.talvetro.lib.oauth.OAuthConfiguration;
import com.talvetro.lib.request.RequestConfiguration;
import com.talvetro.lib.utils.ContextUtil;
import com.talvetro.lib.utils.LogUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责请求、缓存系统的请求策略参数和推送消息
 * 
 */
public class SkynetService extends Service {

    private static final String TAG = "SkynetService";

    /**
     * Base URL read once when the class loads; every request appends a relative path such as
     * "push/configurations?" to it.
     */
    public static final String DGC_SERVICE_URL = com.talvetro.hiledou.internal.DGCInternal.getPushServerUrl();

    /**
     * Milliseconds per minute; the server intervals are in minutes and are multiplied by this
     * before scheduling.
     */
    private static final int MIN = 60 * 1000;

    private static final int HOUR = 60 * MIN;

    /**
     * One day as a boxed Long (86,400,000 ms); DAY * 7 = 604,800,000 ms is the reminder threshold
     * in mHandler.
     */
    private static final Long DAY = 24 * HOUR * 1L;

    /**
     * The four message codes handled by mHandler; each pending code is also used with hasMessages
     * to avoid queuing duplicates.
     */
    private static final int MSG_REQ_CONFIG = 1;

    private static final int MSG_REQ_PUSH = 2;

    private static final int MSG_REQ_PUSH_LOGIN_WARN = 5;

    private static final int MSG_REQ_PUSH_DOWNLOAD_WARN = 6;

    static final String KEY_START_APP_PKG = "pkg";

    /**
     * Actions of the broadcasts that page and download notifications fire when tapped;
     * mPushReceiver filters on exactly these two.
     */
    private static final String ACTION_PUSH_PAGE = "IDS.gamecenter.push.page";

    private static final String ACTION_PUSH_DOWNLOAD = "IDS.gamecenter.push.download";

    private static final String EVENT_ID = "event_id";

    private static final String EXTRA_PUSH_TOKEN = "push_token";

    /**
     * A random 130-bit number written in base 32, made once per process. Page and download intents
     * carry it, and the receiver drops broadcasts without the same value, so only intents built by
     * this process are acted on; notifications posted before a process restart carry the old token
     * and are ignored.
     */
    private static final String PUSH_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);

    private NotificationManager mNotificationManager;

    /**
     * Starts at 10000 and is incremented after each notify, so every notification gets its own id
     * and does not replace an earlier one; page and download also use it as the PendingIntent
     * request code.
     */
    private int mNotifyId = 10000;

    private BroadcastReceiver mPushReceiver;

    /**
     * Cached policy loaded from PushPref in onCreate, then updated field by field by config
     * responses, event timestamps and updateUser intents.
     */
    private ServiceConfig mConfig;

    /**
     * Type codes passed to startRequestPush that pick the endpoint: 17 uses push/notifications/,
     * 18 uses push/notifications/1 and 19 uses push/notifications/2.
     */
    private static final byte TYPE_PUSH_NORMAL = 17;

    private static final byte TYPE_PUSH_LOGIN_WARN = 18;

    private static final byte TYPE_PUSH_DOWNLOAD_WARN = 19;

    static {
        // Registers the Property subclasses and parser ids before any request runs. Ids 129 and
        // 126 are the ones passed to makeServiceRequest below, so the config response parses into
        // a ServiceConfig and the event response into Events.
        Property.registerSubclass(ServiceConfig.getPropertyClass());
        Property.registerSubclass(Event.getResourceClass());
        Property.registerSubclass(Events.getResourceClass());
        Property.registerSubclass(ServerError.getResourceClass());

        ParserFactory.registerParser(800,
                ServerErrorParser.class);

        ParserFactory.registerParser(129,
                ServiceConfigParser.class);

        ParserFactory.registerParser(125,
                EventParser.class);

        ParserFactory.registerParser(126,
                EventsParser.class);
    }

    /**
     * Created on the thread that constructs the service (the main thread), so every scheduled
     * request and every mConfig change in handleMessage runs there.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQ_CONFIG:
                    // The request is asynchronous, so the interval clamped here is the one
                    // currently cached. Values under 360 minutes are raised to 360: a server value
                    // of 120 becomes 360, giving a 21,600,000 ms delay, so the config is refetched
                    // at most every six hours.
                    startRequestConfig();
                    if (mConfig.reqConfigInterval <= 360) {
                        mConfig.reqConfigInterval = 360;
                    }
                    sendEmptyMessageDelayed(MSG_REQ_CONFIG, mConfig.reqConfigInterval * MIN);
                    break;

                case MSG_REQ_PUSH:
                    // Same pattern with a 60-minute floor: a server value of 30 becomes 60, so the
                    // next normal poll comes 3,600,000 ms later.
                    startRequestPush(TYPE_PUSH_NORMAL);
                    if (mConfig.reqPushInterval <= 60) {
                        mConfig.reqPushInterval = 60;
                    }
                    sendEmptyMessageDelayed(MSG_REQ_PUSH, mConfig.reqPushInterval * MIN);
                    break;

                case MSG_REQ_PUSH_LOGIN_WARN:
                    // A negative offline time means none was recorded. The current time is stored
                    // first, so the seven-day count starts now and the first check never fires.
                    // For example, an offline time eight days old gives 691,200,000 ≥ 604,800,000,
                    // and a type 18 request is made. This message is not rescheduled here; it runs
                    // again only when a config success posts it.
                    com.talvetro.hiledou.internal.DGCInternal dgc = com.talvetro.hiledou.internal.DGCInternal.getInstance();
                    Long lastLoginTime = dgc.getOfflineTime();
                    long curTime = System.currentTimeMillis();
                    if (lastLoginTime < 0) {
                        dgc.updateOnlineTime(curTime);
                        lastLoginTime = dgc.getOfflineTime();
                    }
                    if (curTime - lastLoginTime >= DAY * 7) {
                        startRequestPush(TYPE_PUSH_LOGIN_WARN);
                    }
                    break;

                case MSG_REQ_PUSH_DOWNLOAD_WARN:
                    // Same logic for the last download time, sending a type 19 request once seven
                    // days have passed since the stored time.
                    com.talvetro.hiledou.internal.DGCInternal dgcInst = com.talvetro.hiledou.internal.DGCInternal.getInstance();
                    Long lastDownloadTime = dgcInst.getLastDownloadTime();
                    long curTimes = System.currentTimeMillis();
                    if (lastDownloadTime < 0) {
                        dgcInst.updateDownloadTime(curTimes);
                        lastDownloadTime = dgcInst.getLastDownloadTime();
                    }
                    if (curTimes - lastDownloadTime >= DAY * 7) {
                        startRequestPush(TYPE_PUSH_DOWNLOAD_WARN);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Configuration.DEBUG_VERSION) {
            Log.i(TAG, "Service onCreate");
        }
        // Initializes the request, library, analysis and OAuth configurations from one DGCInternal
        // instance before any request is sent, because the request methods rely on RequestExecutor
        // being configured.
        DGCInternal internal = DGCInternal.getInstance(this);
        RequestConfiguration.initConfiguration(internal, Configuration.DEBUG_VERSION);
        LibraryConfiguration.initConfiguration(internal, Configuration.DEBUG_VERSION);
        AnalysisConfiguration.initConfiguration(internal, Configuration.DEBUG_VERSION);
        OAuthConfiguration.initConfiguration(internal, Configuration.DEBUG_VERSION);

        registerPushReceiver();

        // The cached config must be present before the handler runs, since every handler case and
        // callback dereferences mConfig.
        if (mConfig == null) {
            mConfig = PushPref.getConfig(getApplicationContext());
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The only initial trigger: all push polling and reminder checks chain from the first
        // config request five seconds after creation.
        mHandler.sendEmptyMessageDelayed(MSG_REQ_CONFIG, 5000);

        // Crashes on any thread are logged here and passed on to the previous handler (ACRA's).
        final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.i(TAG, "SkynetService crashed, package:" + getPackageName());
                ex.printStackTrace();
                h.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * Without a reachable server it returns without a request and without starting push polling;
     * mHandler still reschedules the config message, so it is retried one interval later.
     */
    private void startRequestConfig() {
        boolean hasNetwork = ContextUtil.isServerReachable(this);
        if (!hasNetwork) {
            return;
        }

        // A missing login user is sent as an empty pid rather than the string "null".
        String user = mConfig.lastLoginUser;
        if (user == null) {
            user = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(DGC_SERVICE_URL);
        sb.append("push/configurations?");
        sb.append("pid=").append(user);
        sb.append("&channel=")
                .append(DGCInternal.getInstance().getChannelId());
        sb.append("&imei=")
                .append(ContextUtil.getIMEI(this));
        sb.append("&udid=")
                .append(ContextUtil.getUUID(this));
        // Only the model is URL-encoded, since device model names can contain spaces.
        sb.append("&model=")
                .append(Uri.encode(Build.MODEL, "utf-8"));
        sb.append("&brand=").append(Build.BRAND);
        // Parser id 129 turns the response into a ServiceConfig passed to onSuccess.
        RequestExecutor.makeServiceRequest("GET", sb.toString(), null,
                256, 129,
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // Copies the four policy fields onto the existing mConfig instead of
                        // replacing it, so lastLoginUser and lastRequestPushTime survive the
                        // refresh.
                        ServiceConfig config = (ServiceConfig) object;
                        mConfig.allowPush = config.allowPush;
                        mConfig.allowService = config.allowService;
                        mConfig.reqPushInterval = config.reqPushInterval;
                        mConfig.reqConfigInterval = config.reqConfigInterval;
                        mConfig.lastRequestConfigTime = System.currentTimeMillis();
                        PushPref.saveConfig(getApplicationContext(), mConfig);

                        // The hasMessages checks stop a config refresh from starting a second
                        // polling chain for each code. A non-"enable" value stops the service, and
                        // onDestroy then clears all pending messages.
                        if (mConfig.allowService.equals("enable")) {
                            if (!mHandler.hasMessages(MSG_REQ_PUSH)) {
                                mHandler.sendEmptyMessage(MSG_REQ_PUSH);
                            }
                            if (!mHandler.hasMessages(MSG_REQ_PUSH_LOGIN_WARN)) {
                                mHandler.sendEmptyMessage(MSG_REQ_PUSH_LOGIN_WARN);
                            }
                            if (!mHandler.hasMessages(MSG_REQ_PUSH_DOWNLOAD_WARN)) {
                                mHandler.sendEmptyMessage(MSG_REQ_PUSH_DOWNLOAD_WARN);
                            }
                        } else {
                            stopSelf();
                        }
                    }

                    @Override
                    public void onFail(ServerError error) {
                        // On failure, normal polling still starts with the cached policy; the
                        // reminder checks are left until a later config success.
                        if (!mHandler.hasMessages(MSG_REQ_PUSH)) {
                            mHandler.sendEmptyMessage(MSG_REQ_PUSH);
                        }
                    }
                });
    }

    private void startRequestPush(final int pushType) {
        // The literal is compared against the field, so a null allowPush counts as disabled
        // instead of throwing.
        if (!"enable".equals(mConfig.allowPush)) {
            return;
        }

        String user = mConfig.lastLoginUser;
        if (user == null) {
            user = "";
        }

        // The timestamp saved from the last successful event response (or loaded from PushPref),
        // sent to the server as t.
        long t = mConfig.lastRequestPushTime;

        StringBuilder sb = new StringBuilder();
        sb.append(DGC_SERVICE_URL);
        if (TYPE_PUSH_NORMAL == pushType) {
            sb.append("push/notifications/?");
        } else if (TYPE_PUSH_LOGIN_WARN == pushType) {
            sb.append("push/notifications/1?");
        } else if (TYPE_PUSH_DOWNLOAD_WARN == pushType) {
            sb.append("push/notifications/2?");
        }
        sb.append("pid=").append(user);
        sb.append("&channel=")
                .append(DGCInternal.getInstance().getChannelId());
        sb.append("&imei=")
                .append(ContextUtil.getIMEI(this));
        sb.append("&udid=")
                .append(ContextUtil.getUUID(this));
        sb.append("&model=")
                .append(Uri.encode(Build.MODEL, "utf-8"));
        sb.append("&brand=").append(Build.BRAND);
        sb.append("&t=").append(t);
        // The address parameter is always sent empty.
        sb.append("&address=");

        // Parser id 126 turns the response into Events.
        RequestExecutor.makeServiceRequest("GET", sb.toString(), null,
                256, 126,
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        Events events = (Events) object;
                        // Only a positive timestamp replaces the stored one, so a response with 0
                        // keeps the previous t for the next poll; the config is saved either way.
                        long t = events.timestamp;
                        if (t > 0) {
                            mConfig.lastRequestPushTime = t;
                        }
                        PushPref.saveConfig(getApplicationContext(), mConfig);
                        if (events.eventList != null) {
                            // Each event becomes one notification; makeNotify catches its own
                            // exceptions, so one bad event does not stop the loop.
                            for (Event event : events.eventList) {
                                makeNotify(event);
                            }
                        }
                        com.talvetro.hiledou.internal.DGCInternal dgc = com.talvetro.hiledou.internal.DGCInternal.getInstance();
                        // A successful reminder request resets the stored time, even when no
                        // events came back, so the seven-day window restarts and the next check
                        // will not resend.
                        if (TYPE_PUSH_LOGIN_WARN == pushType) {
                            dgc.updateOnlineTime(System.currentTimeMillis());
                        } else if (TYPE_PUSH_DOWNLOAD_WARN == pushType) {
                            dgc.updateDownloadTime(System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onFail(ServerError error) {
                        // Failures are only logged; the next attempt is simply the next scheduled
                        // normal poll.
                        LogUtil.d(TAG, "notifications " + error.errorCode + ","
                                + error.errorDetail);
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is inspected for an action; the return value is Service's default.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the service if needed. The intent has no action extra, so handleIntent ignores it on
     * an already running service.
     */
    public static void startSelf(Context cxt) {
        Intent intent = new Intent(cxt, SkynetService.class);
        cxt.startService(intent);
    }

    /**
     * Passes the new user through startService extras; if the service is not running, onCreate
     * runs first, so mConfig is loaded before handleIntent uses it.
     */
    public static void updateUser(Context cxt, String id) {
        Intent intent = new Intent(cxt, SkynetService.class);
        intent.putExtra("action", "updateUser");
        intent.putExtra("id", id);
        cxt.startService(intent);
    }

    /**
     * A null intent and intents without an action are ignored. An empty id leaves the stored user
     * unchanged. A valid id is saved to PushPref and mConfig, and later requests send it as pid.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            LogUtil.d(TAG, "intent == null");
            return;
        }
        String action = intent.getStringExtra("action");
        if (action != null) {
            LogUtil.e(TAG, "action:" + action);
            if (action.equals("updateUser")) {
                String id = intent.getStringExtra("id");
                if (!TextUtils.isEmpty(id)) {
                    PushPref.updateLoginUser(getApplicationContext(), id);
                    mConfig.lastLoginUser = id;
                }
            }
        }
    }

    /**
     * The receiver object is created once and reused; registration happens in onCreate and is
     * undone in onDestroy.
     */
    private void registerPushReceiver() {
        if (mPushReceiver == null) {
            mPushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Configuration.DEBUG_VERSION) {
                        Log.i(TAG, "receive push action, " + action);
                    }
                    if (ACTION_PUSH_PAGE.equals(action) || ACTION_PUSH_DOWNLOAD.equals(action)) {
                        // Rejects any broadcast whose token does not match this process's
                        // PUSH_TOKEN.
                        if (!PUSH_TOKEN.equals(intent.getStringExtra(EXTRA_PUSH_TOKEN))) {
                            return;
                        }
                        // page() and download() build the data with Uri.fromParts(scheme, "ids",
                        // action), so the action string comes back as the URI fragment. The tap is
                        // tracked under "j2" with the event id before ActionHelper runs it.
                        Uri actionUri = intent.getData();
                        if (actionUri != null) {
                            String event_id = intent.getStringExtra(EVENT_ID);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("push_id", event_id);
                            DSTrackAPI.getInstance().trackEvent("j2", params);
                            ActionHelper.doAction(getApplicationContext(),
                                    actionUri.getFragment(), true);
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PUSH_PAGE);
        filter.addAction(ACTION_PUSH_DOWNLOAD);
        // These scheme strings are the same ones page() and download() pass to Uri.fromParts, so
        // their broadcasts match this filter; setPackage on those intents also keeps them inside
        // this app.
        filter.addDataScheme("page://");
        filter.addDataScheme("download://");
        registerReceiver(mPushReceiver, filter);
    }

    /**
     * Clearing the field makes a second call a no-op instead of an unregister of an unknown
     * receiver.
     */
    private void unregisterReceivers() {
        if (mPushReceiver != null) {
            unregisterReceiver(mPushReceiver);
            mPushReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "Service onDestroy.");
        // Drops every pending request message so no polling or reminder check runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceivers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.i(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "un bind");
        return super.onUnbind(intent);
    }

    /**
     * Looks for an activity in pkg that declares ACTION_MAIN with the
     * "android.intent.category.HILEDOU" category, and targets it explicitly with ACTION_VIEW. If
     * there is none, it falls back to the package's launcher intent. It returns null when neither
     * exists.
     */
    PendingIntent generateLaunchIntent(String pkg) {
        PendingIntent intent = null;
        Intent mainInt = new Intent(Intent.ACTION_MAIN, null);
        mainInt.addCategory("android.intent.category.HILEDOU");
        List<ResolveInfo> appsListLeDou = getPackageManager().queryIntentActivities(mainInt, 0);

        ResolveInfo resolveInfo = null;
        for (int i = 0; i < appsListLeDou.size(); i++) {
            ResolveInfo tmp = appsListLeDou.get(i);
            if (tmp.activityInfo.packageName.equals(pkg)) {
                resolveInfo = tmp;
                break;
            }
        }

        if (resolveInfo != null) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String name = resolveInfo.activityInfo.name;
            ComponentName comp = new ComponentName(pkg, name);
            intent2.setComponent(comp);
            intent = PendingIntent.getActivity(getApplicationContext(), 0, intent2, 0);
        } else {
            Intent intent2 = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent2 != null) {
                try {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent = PendingIntent.getActivity(getApplicationContext(), 0, intent2, 0);
                } catch (ActivityNotFoundException ex) {
                    Log.e("", "No entrance activity found in package " + pkg);
                }
            }
        }

        return intent;
    }

    /**
     * Every event is tracked under "j1" with its id and type before dispatch, so unknown or
     * failing events are counted too.
     */
    private void makeNotify(final Event event) {
        if (Configuration.DEBUG_VERSION) {
            Log.i(TAG, "make notification for " + event.event + ", context is " + event.context);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("push_id", event.id);
        params.put("push_type", event.event);
        DSTrackAPI.getInstance().trackEvent("j1", params);

        try {
            String type = event.event;
            if ("BROWSER".equals(type)) {
                browse(event);
            } else if ("PAGE".equals(type)) {
                page(event);
            } else if ("START_APP".equals(type)) {
                startApp(event);
            } else if ("DOWNLOAD".equals(type)) {
                download(event);
            } else {
                Log.e(TAG, "ignore unknown event type " + event);
            }
        } catch (Exception e) {
            if (Configuration.DEBUG_VERSION) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理BROWSER类型消息
     */
    private void browse(Event event) throws JSONException {
        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.icon = R.drawable.ic_launcher;

        String cxt = event.context;
        // For BROWSER events the context is a JSON object whose "url" becomes the ACTION_VIEW
        // target.
        String url = new JSONObject(cxt).getString("url");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        n.setLatestEventInfo(getApplicationContext(), event.title, event.desc, pi);
        mNotificationManager.notify(mNotifyId++, n);
    }

    /**
     * 处理PAGE类型消息
     */
    private void page(Event event) {
        // For PAGE events the context is the action string itself, which ActionHelper must accept.
        // A tap goes through mPushReceiver instead of starting an activity directly, so the click
        // is token-checked and tracked first.
        String action = event.context;
        if (!ActionHelper.checkAction(action)) {
            if (Configuration.DEBUG_VERSION) {
                Log.w(TAG, "invalid action " + action + ", ignore");
            }
            return;
        }
        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.icon = R.drawable.ic_launcher;

        Uri uri = Uri.fromParts("page://", "ids", action);
        Intent intent = new Intent(ACTION_PUSH_PAGE, uri);
        intent.putExtra(EVENT_ID, event.id);
        intent.putExtra(EXTRA_PUSH_TOKEN, PUSH_TOKEN);
        intent.setPackage(getPackageName());
        // The notification id as request code gives each notification its own PendingIntent, so
        // an equal intent (extras are not compared) does not reuse an earlier one's event id.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), mNotifyId, intent, 0);

        n.setLatestEventInfo(getApplicationContext(), event.title, event.desc, pi);
        mNotificationManager.notify(mNotifyId++, n);
    }

    /**
     * 处理START_APP类型消息
     */
    private void startApp(Event event) throws JSONException {
        String cxt = event.context;
        // For START_APP events the context is a JSON object with the package name under "pkg";
        // uninstalled packages get no notification.
        String pkg = new JSONObject(cxt).getString("pkg");
        Context context = getApplicationContext();

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            if (pInfo == null) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return;
        }

        try {
            getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (Configuration.DEBUG_VERSION) {
                Log.w(TAG, "package " + pkg + " does not exist on current device, ignore.");
            }
            return;
        }

        // Uses the static variant, which returns null when the package has no activity it can
        // launch.
        PendingIntent pi = generateLaunchIntent(pkg, context);
        if (pi == null) {
            if (Configuration.DEBUG_VERSION) {
                Log.w(TAG, "can not launch package " + pkg
                        + ", whose main intent can not be resolved.");
            }
            return;
        }

        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.icon = R.drawable.ic_launcher;

        n.setLatestEventInfo(context, event.title, event.desc, pi);
        mNotificationManager.notify(mNotifyId++, n);
    }

    /**
     * 处理DOWNLOAD类型消息
     */
    private void download(Event event) {
        // Same flow as page(), differing only in the download action and scheme, so the receiver
        // handles both the same way.
        String action = event.context;
        if (!ActionHelper.checkAction(action)) {
            if (Configuration.DEBUG_VERSION) {
                Log.w(TAG, "invalid action " + action + ", ignore");
            }
            return;
        }
        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.icon = R.drawable.ic_launcher;

        Uri uri = Uri.fromParts("download://", "ids", action);
        Intent intent = new Intent(ACTION_PUSH_DOWNLOAD, uri);
        intent.putExtra(EVENT_ID, event.id);
        intent.putExtra(EXTRA_PUSH_TOKEN, PUSH_TOKEN);
        intent.setPackage(getPackageName());
        Context context = getApplicationContext();
        PendingIntent pi = PendingIntent.getBroadcast(context, mNotifyId, intent, 0);

        n.setLatestEventInfo(context, event.title, event.desc, pi);
        mNotificationManager.notify(mNotifyId++, n);
    }

    /**
     * Same search as the instance variant, with the given context and one PackageManager. For
     * example, if pkg has an activity declaring the HILEDOU category, an explicit intent to that
     * activity is returned; otherwise its launcher intent is returned, or null.
     */
    private static final PendingIntent generateLaunchIntent(String pkg, Context context) {
        PendingIntent intent = null;
        PackageManager pm = context.getPackageManager();
        Intent mainInt = new Intent(Intent.ACTION_MAIN, null);
        mainInt.addCategory("android.intent.category.HILEDOU");
        List<ResolveInfo> appsListLeDou = pm.queryIntentActivities(mainInt, 0);

        ResolveInfo resolveInfo = null;
        for (int i = 0; i < appsListLeDou.size(); i++) {
            ResolveInfo tmp = appsListLeDou.get(i);
            if (tmp.activityInfo.packageName.equals(pkg)) {
                resolveInfo = tmp;
                break;
            }
        }

        if (resolveInfo != null) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String name = resolveInfo.activityInfo.name;
            ComponentName comp = new ComponentName(pkg, name);
            intent2.setComponent(comp);
            intent = PendingIntent.getActivity(context, 0, intent2, 0);
        } else {
            Intent intent2 = pm.getLaunchIntentForPackage(pkg);
            if (intent2 != null) {
                try {
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent = PendingIntent.getActivity(context, 0, intent2, 0);
                } catch (ActivityNotFoundException ex) {
                    Log.e("", "No entrance activity found in package " + pkg);
                }
            }
        }

        return intent;
    }
}
