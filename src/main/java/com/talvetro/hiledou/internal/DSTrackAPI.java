/*
 * Collects app-usage and custom events as text strings, queues them, and posts the queue in one
 * batch to a fixed HTTP endpoint once no new event has arrived for a set delay. The single shared
 * instance needs initApp first. It stores the application context, builds the per-key preference
 * names and reads device, display, network and version strings. initAppTrack then reads stored
 * open counters from shared preferences, mirrored to external storage through DSPropertiesUtil
 * when that is writable, derives day, week, month and year indexes, and emits lifecycle events.
 * Every event goes through _trackEvent(String, Boolean), which appends channel and version, queues
 * the event, may record it in a short path history, and restarts the timer whose task posts and
 * clears the queue.
 */
package com.talvetro.hiledou.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DSTrackAPI {

	private static final String DSTRACKVERSION_STRING = "1.1.0";
	
	private static final String CONTYPE_STRING = "http";
	private static final String DEFAULT_JOIN_SEPARATOR = ";";
	/**
	 * Created lazily by the synchronized getInstance; the private constructor leaves that method
	 * as the only way to obtain an instance.
	 */
	private static DSTrackAPI instance = null;
	
	private static final String DOMAIN_STRING = "track.example:90";
	private static final String POST_METHOD_STRING = "c";
	
	/**
	 * Calendar-day gap between the last and the current open, counted inclusively, at or above
	 * which a return event is sent.
	 */
	private static final Integer RETURN_USER_INTERVAL = 14;
	/**
	 * Checked with exact equality against today's open count, so the active event fires at most
	 * once per day, on the third open.
	 */
	private static final Integer ACTIVE_USER_OPEN_COUNT = 3;
	
	/**
	 * 历史记录最大保存记录数
	 */
	private static final Integer MAX_EVENT_HISTORY_COUNT = 10;
	/**
	 * 发送的数据格式为字符串，用";"分隔。
	 */
	private List<String> _eventList = new ArrayList<String>();
	/**
	 * Recent event names used as the e_path field, capped at MAX_EVENT_HISTORY_COUNT and seeded
	 * with "start" whenever it is empty.
	 */
	private List<String> _eventHistory = new ArrayList<String>();
	/**
	 * Counts only names actually added to the history, so consecutive repeats are not counted;
	 * reported in the end event and reset only by _initAppParam.
	 */
	private Integer _totalEventCount = 0;
	
	/**
	 * Milliseconds of quiet time: each queued event cancels the pending post and schedules a new
	 * one this far ahead.
	 */
	private long _delay = 1000; // 默认延时1秒发送
	/**
	 * One Timer means postData runs on that timer's background thread, not on the thread that
	 * queued the events.
	 */
	private Timer timer = new Timer();
	private TimerTask task = null;
	
	/**
	 * Stays null until _initAppParam or _endAppTrack assigns the default shared preferences.
	 */
	private SharedPreferences prefernecces = null;
	
	/**
	 * True only when WRITE_EXTERNAL_STORAGE is granted and external media is mounted; then every
	 * stored value is also written through DSPropertiesUtil.
	 */
	private boolean canReadWriteSDCard = false;
	
	/**
	 * 是否开启调试模式，开启调试模式，Log输出所有事件信息，不会向服务器发送信息
	 */
	private boolean isInDebugMode = false;
	
	//全局是否需要在事件前加上前缀。
	private boolean isAddingPrefix = false;
	//全局前缀
	private String prefixString = "";
	
	private Context context;
	private String analysisKey;
	private String channel_id;

	/**
	 * One-based indexes placed in event payloads; on a first open they keep their initial value of
	 * 1, and later opens recompute them in _initAppTrack.
	 */
	private Integer day_index = 1;
	private Integer week_index =1;
	private Integer month_index = 1;
	private Integer year_index = 1;

	/**
	 * Placeholder text remains in payloads if initialization fails or is skipped.
	 */
	private String shortUUID = "UNDEFINE";
	private String brandString = "UNDEFINE";
	private String modelString = "UNDEFINE";
	private String newModelString = "UNDEFINE";
	private String versionString = "UNDEFINE";
	private String displayString = "UNDEFINE";
	private String networkTypeString = "UNDEFINE";
	private String channelString = "UNDEFINE";
	private String version_nameString = "UNDEFINE";

	/**
	 * Preference key names; _initAppParam prefixes the first four with analysisKey so different
	 * keys keep separate counters, while last_city and short_uuid stay shared.
	 */
	private String first_open = "first_open";
	private String last_open = "last_open";
	private String open_index = "open_index";
	private String today_index = "today_index";
	private String last_city = "last_city";

	private String shortuuid_str = "short_uuid";

	private String track_sdk_version = "track_sdk_version";
	
    private DSTrackAPI() {}
    
    public static synchronized DSTrackAPI getInstance() {
        if (instance == null) {
            instance = new DSTrackAPI();
        }
        return instance;
    }
    
    public void setDebugMode(boolean debugmode){
    	_setDebugMode(debugmode);
    }
	
	/**
	 * 设置在所有事件名前面加上前缀
	 * @param isAddingPrefix	是否存在前缀
	 * @param prefix	前缀字符串
	 */
	public void setCustomEventPrefix(boolean isAddingPrefix, String prefix){
		_setCustomEventPrefix(isAddingPrefix, prefix);
	}
    
	/**
	 * 启动统计引擎，应该最开始调用。
	 * @param context				Application 的 Context
	 * @param analysisKey			游戏的Key
	 * @param channel_id			游戏的 发布渠道
	 */	
	public void initApp(Context context, String analysisKey, String channel_id){
		// Keeping the application context stops the long-lived singleton from holding on to an
		// Activity.
		this.context = context.getApplicationContext();
		this.analysisKey = analysisKey;
		this.channel_id = channel_id;
		// Has to run before initAppTrack, because the preferences, key names and device strings it
		// sets are read there.
		_initAppParam();
	}

	/**
	 * 开启统计。
	 */
	public void initAppTrack(){
		if (_getDebugMode() == true)
			return;
		_initAppTrack();
	}

	/**
	 * 停止统计。
	 */
	public void endAppTrack(){
		if (_getDebugMode() == true)
			return;
		_endAppTrack();
	}

	/**
	 * 统计自定义事件
	 * @param event_key				事件Key
	 */	
	public void trackEvent(String event_key){
		// In debug mode the name, with any prefix, is only logged and nothing is queued or posted.
		if (_getDebugMode() == false)
			if (_getIsPrefix() == true)
				_trackEvent(_getPrefixString().concat(event_key));
			else
				_trackEvent(event_key);
		else
			Log.d("DSTrackAPI", _getIsPrefix() == true ? getInstance()._getPrefixString().concat(event_key) : event_key);
			
	}

	/**
	 * 统计自定义事件
	 * @param event_key				事件Key
	 * @param args					附加参数
	 */	
	public void trackEvent(String event_key, Map<String, String> args){
		if (event_key == null)
			return;
		
		if (_getDebugMode() == false)
			if (_getIsPrefix() == true)
				_trackEvent(_getPrefixString().concat(event_key), args);
			else
				_trackEvent(event_key, args);	
		else{
			if (event_key != null){
				String eventName = _getIsPrefix() == true ? _getPrefixString().concat(event_key) : event_key;
				
				StringBuffer sBuffer = new StringBuffer();
				
				// Debug output looks like name:{k1:v1,k2:v2,}, with a trailing comma after the
				// last pair and values not URL-encoded.
				sBuffer.append(eventName).append(":{");
				
				if (args != null)
				for(String key : args.keySet()) {  
					sBuffer.append(key).append(":");
					sBuffer.append(args.get(key)).append(","); 
				}
				
				sBuffer.append("}");
				
				Log.d("DSTrackAPI", sBuffer.toString());
			}			
		}
			
	}

	/**
	 * 统计支付
	 * @param money					支付金额。
	 */	
	public void trackPayment(String money){
		if (_getDebugMode() == true)
			return;
		_trackPayment(money);
	}

	/**
	 * 如果需要实时统计信息，可发送间隔设置
	 * @param delay					间隔时间，默认1秒。
	 */	
	public void setDelayPostTime(long delay){
		_setDelayPostTime(delay);
	}
    
    //	用于设置是否打开调试模式
	private void _setDebugMode(boolean debugmode ){
		this.isInDebugMode = debugmode;
	}
	
	private boolean _getDebugMode(){
		return this.isInDebugMode;
	}
	
	private boolean _getIsPrefix(){
		return this.isAddingPrefix;
	}

	private String _getPrefixString(){
		return this.prefixString;
	}
	
    /**
     * A null or empty prefix turns prefixing off whatever the flag says, so concat never receives
     * a null prefix.
     */
    public void _setCustomEventPrefix(boolean isPrefix, String prefix){
    	
        isAddingPrefix = isPrefix;
        prefixString = prefix;
        if (prefixString == null || prefixString.length() == 0)
             isAddingPrefix = false;
    
    }

	private void _setValue(String name, String value) {
		try {
			// commit writes synchronously before the external-storage mirror is updated; any
			// failure is printed and swallowed.
			prefernecces.edit().putString(name, value).commit();
			if (canReadWriteSDCard == true){
				DSPropertiesUtil.getInstance().setValue(name, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns null when the key is absent from preferences and there is no external mirror, which
	 * callers treat as never stored; returns "" if an exception occurs.
	 */
	private String _getValue(String name) {
		String value = "";
		try {
			value = prefernecces.getString(name, null);
			if (value == null && canReadWriteSDCard == true){
				value = DSPropertiesUtil.getInstance().getValue(name);
			}
		} catch (Exception e) {
			value = "";
			e.printStackTrace();
			return value;
		}
		
		return value;
	}


	private void _save(){
		try {
	    	// Each _setValue already commits, so this call mainly flushes the DSPropertiesUtil
	    	// mirror when external storage is usable.
	    	prefernecces.edit().commit();
	    	if (canReadWriteSDCard == true){
	    		DSPropertiesUtil.getInstance().save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _initAppTrack(){
    	// day / week / month / year
    	try {
    		// The eight-character id is generated once and then reused from storage on every later
    		// open.
    		shortUUID = _getValue(shortuuid_str);
    		if (shortUUID == null){
    			shortUUID = createShortUUID(8);
    			_setValue(shortuuid_str, shortUUID);
			}
    		
    		_getValue(last_city);
    		
			String first_open_value = _getValue(first_open);
    		// A missing first_open value marks a first launch; _newUserTrack stores the initial
    		// counters before the current, session and period events are sent.
    		if (first_open_value == null){
				// 第一次打开
	    		_newUserTrack();
	    		_currentTrack();
	    		_sessionTrack(1,1);
	    		_yearTrack();
	    		_monthTrack();
	    		_weekTrack();
    		}
    		else{
				// 不是第一次打开
    			String last_open_value = _getValue(last_open);
    			String open_index_value = _getValue(open_index);
				String today_index_value = _getValue(today_index);
				
    			// If a stored counter is missing or not numeric, valueOf throws, the outer catch
    			// ends the method, and no counters are updated.
    			Integer open_index_int = Integer.valueOf(open_index_value);
				Integer today_index_int = Integer.valueOf(today_index_value);
				
    			open_index_int += 1;
    			Long first_open_long = Long.valueOf(first_open_value);
    			Long last_open_long = Long.valueOf(last_open_value);
    			Long open_long = System.currentTimeMillis();
   
				// 86,400,000 ms fits in an int; dividing epoch milliseconds by it gives whole UTC
				// day numbers.
				int dayInSec = 24 * 3600 *1000;  // 一天的毫秒数

				// 计算天
				if (open_long < first_open_long){
					day_index = 1;
				}
				else{
					// Counts days inclusively: first open on UTC day 19000 and now on day 19002
					// gives 19002 - 19000 + 1 = 3.
					day_index = (int)((open_long / dayInSec - first_open_long / dayInSec + 1));
				}

				// 计算现在是几周、几月、几年
				_trackWeekMonthYearData(first_open_long, last_open_long, open_long);
									
				// 今天第几次打开
				if (open_long / dayInSec == last_open_long / dayInSec){
					// 同一天
					today_index_int += 1;
					// 活跃用户
					if (today_index_int == ACTIVE_USER_OPEN_COUNT){
						// Runs only when the incremented same-day count equals exactly 3, so the
						// fourth and later opens that day send nothing extra.
						_activeTrack();
					}
				}
				else{
					// 不是同一天
					Integer interval_day_int = 0;
					// A current time before the last open is treated as a gap of one day.
					if (open_long < last_open_long){
						interval_day_int = 1;
					}
					else{
						// Inclusive gap: last open on day 100 and now on day 113 gives 14, which
						// meets RETURN_USER_INTERVAL, so a 13-day absence counts as a return.
						interval_day_int = (int)((open_long / dayInSec - last_open_long / dayInSec + 1));
					}
					// A new calendar day restarts the per-day open count before the session event
					// reports it.
					today_index_int  = 1;

					// 当天首次打开统计
					_currentTrack();
					
					if (interval_day_int >= RETURN_USER_INTERVAL){
						// 回流用户
						_returnTrack();
					}
				}
				// 用户session信息
				_sessionTrack(open_index_int, today_index_int);
				
				
				// first_open is written back unchanged, so it is refreshed in the external mirror
				// along with the updated counters.
				_setValue(first_open, first_open_value);
				_setValue(last_open, String.valueOf(open_long));
				_setValue(open_index, String.valueOf(open_index_int));
				_setValue(today_index, String.valueOf(today_index_int));

				// 每次打开提交最后一个城市
				String last_city_val = _getValue(last_city);
				// Rewrites the stored city so it is copied into the external mirror too.
				if (last_city_val != null)
					_setValue(last_city, last_city_val);
			}

    		// Runs for both first and later opens, after all values are set.
    		_save();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private void _initAppParam(){
    	try {
    		// History and event count restart on every initApp, so paths never span separate
    		// initializations.
    		_eventHistory.clear();
    		_totalEventCount = 0;
    		// Without a context and analysisKey the preferences stay null and every descriptive
    		// field keeps its placeholder.
    		if (context != null && analysisKey != null) {
    			if (prefernecces == null)
    				prefernecces = PreferenceManager.getDefaultSharedPreferences(context);
    			
    			// check if permission
    			canReadWriteSDCard = canReadWriteSDCard(context);
    			
    			// The channel is encoded once here and appended to every outgoing event by
    			// _trackEvent.
    			channelString = "channel=".concat(newURLEncodeString(channel_id));
    			
    			first_open = analysisKey.concat("_first_open");
    			last_open = analysisKey.concat("_last_open");
    			open_index = analysisKey.concat("_open_index");
    			today_index = analysisKey.concat("_today_index");
    			last_city = "last_city";
    			shortuuid_str = "short_uuid";
    			brandString = getDeviceBrand();
				modelString = getDeviceModel();
				// Combined as brand/model; it is URL-encoded later, so the slash becomes %2F in
				// the payload.
				newModelString = new StringBuilder(String.valueOf(brandString)).append("/").append(modelString).toString();
				versionString = getDeviceOSVersion();
				displayString = getDisplayMetrics(context);
				networkTypeString = getNetworkType(context);
				version_nameString = getVersionName(context);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Derives year and month indexes counted from the first open and from the last open in local
	 * calendar terms, plus week counts based on UTC day numbers, then chooses which period events
	 * to send.
	 */
	private void _trackWeekMonthYearData(Long first_open_long, Long last_open_long, Long open_long){
		Calendar firstCal = Calendar.getInstance();
		firstCal.setTimeInMillis(first_open_long);
		Calendar lastCal = Calendar.getInstance();
		lastCal.setTimeInMillis(last_open_long);
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(open_long);

		Integer firstCal_year = firstCal.get(Calendar.YEAR);
		Integer lastCal_year = lastCal.get(Calendar.YEAR);
		Integer nowCal_year = nowCal.get(Calendar.YEAR);
		
		Integer firstCal_moth = firstCal.get(Calendar.MONTH);
		Integer lastCal_moth = lastCal.get(Calendar.MONTH);
		Integer nowCal_moth = nowCal.get(Calendar.MONTH);

		// Difference in calendar years between the last and the current open; any nonzero value
		// triggers a year event.
		int intervalYear = nowCal_year - lastCal_year;
		year_index = nowCal_year - firstCal_year + 1;
		
		// Months between opens: last in November (10) and now in the following February (1) gives
		// 1 - 10 + 12 * 1 = 3.
		int intervalMonth = nowCal_moth - lastCal_moth + 12 * intervalYear;
		// One-based month since the first open: first in March (2) and now in February a year
		// later (1) gives 1 - 2 + 12 + 1 = 12.
		month_index = nowCal_moth - firstCal_moth + 12 * (nowCal_year - firstCal_year) + 1;
		
		int dayInSec = 24 * 3600 *1000;  // 一天的毫秒数
		
		// DAY_OF_WEEK has Sunday = 1, so subtracting 1 gives the number of days since the Sunday
		// that starts that week.
		int firstCalWeek = firstCal.get(Calendar.DAY_OF_WEEK) - 1;
		int lastCalWeek = lastCal.get(Calendar.DAY_OF_WEEK) - 1;
		
		// 按所在周的第一天计算相隔周数
		int intervalWeek = (int)(open_long / dayInSec - (last_open_long / dayInSec - lastCalWeek)) / 7;
		
		// Same week arithmetic counted from the first open's week, plus 1 so the first week is
		// week 1.
		week_index = (int)(open_long / dayInSec - (first_open_long / dayInSec - firstCalWeek)) / 7 + 1;
		
		boolean is_need_init = false;
		// A missing SDK version key means the stored counters were written without it; version is
		// stored and all three period events are sent once instead of being based on the
		// intervals.
		String sdk_versionString = _getValue(track_sdk_version);
		if (sdk_versionString == null){
			_setValue(track_sdk_version, DSTRACKVERSION_STRING);
			is_need_init = true;
			_save();
		}
					
		if (is_need_init == true){
			_yearTrack();
			_monthTrack();
			_weekTrack();
		}
		else{
			if (intervalYear != 0){
				_yearTrack();
			}
			if (intervalMonth != 0){
				_monthTrack();
			}
			if (intervalWeek != 0){
				_weekTrack();
			}
		}
	}

    
    /**
     * Sends the new-user event, then stores first and last open as the current time and both open
     * counters as 1.
     */
    private void _newUserTrack(){
    	String event_key = analysisKey.concat("_new").concat(":")
    			.concat("uuid=").concat(shortUUID)
    			.concat(",device_model=").concat(newURLEncodeString(newModelString))
    			.concat(",os_ver=").concat(newURLEncodeString(versionString))
    			.concat(",display=").concat(newURLEncodeString(displayString));
    	// Passing false keeps lifecycle events out of the path history and the total event count.
    	_trackEvent(event_key, false);
    	_setValue(first_open, String.format("%d", System.currentTimeMillis()));
    	_setValue(last_open, String.format("%d", System.currentTimeMillis()));
    	_setValue(open_index, "1");
    	_setValue(today_index, "1");
    	
    	_setValue(track_sdk_version, DSTRACKVERSION_STRING);
    }
    
	private void _sessionTrack(Integer open_index_int, Integer today_index_int){
		String session_key = analysisKey.concat("_session");
		// City is appended only when one has been stored.
		String last_city_value = _getValue(last_city);
		String event_key = session_key.concat(":")
				.concat("open_index=").concat(String.valueOf(open_index_int)).concat(",")
				.concat("today_index=").concat(String.valueOf(today_index_int)).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID).concat(",")
				.concat("network=").concat(newURLEncodeString(networkTypeString))
		;
		if (last_city_value != null)
			event_key = event_key.concat(",city=").concat(newURLEncodeString(last_city_value));
		
		_trackEvent(event_key, false);
	}

	private void _currentTrack(){
		String event_key = analysisKey.concat("_current").concat(":")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("week_index=").concat(String.valueOf(week_index)).concat(",")
				.concat("month_index=").concat(String.valueOf(month_index));
		
		String last_city_value = _getValue(last_city);
		if (last_city_value != null)
			event_key = event_key.concat(",city=").concat(newURLEncodeString(last_city_value));
		
		if (version_nameString != null)
			event_key = event_key.concat(",ver=").concat(newURLEncodeString(version_nameString));		
		
		// long_uuid pairs the device-derived UUID from getUUID with the short id, URL-encoded
		// together.
		event_key = event_key.concat(",long_uuid=").concat(newURLEncodeString(getUUID(context).concat(":").concat(shortUUID)))
				.concat(",uuid=").concat(shortUUID)
		;
		
		_trackEvent(event_key, false);
	}
    
	private void _activeTrack(){
		String event_key = analysisKey.concat("_active").concat(":")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID);
		
		_trackEvent(event_key, false);
	}
	    
	private void _returnTrack(){
		String event_key = analysisKey.concat("_return").concat(":").concat("uuid=").concat(shortUUID);
		
		_trackEvent(event_key, false);
	}
	
	private void _weekTrack(){
		String event_key = analysisKey.concat("_week").concat(":")
				.concat("week_index=").concat(String.valueOf(week_index)).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID)
		;
		
		_trackEvent(event_key, false);
	}
	
	private void _monthTrack(){
		String event_key = analysisKey.concat("_month").concat(":")
				.concat("month_index=").concat(String.valueOf(month_index)).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID)
				;
		
		_trackEvent(event_key, false);
	}
	private void _yearTrack(){
		String event_key = analysisKey.concat("_year").concat(":")
				.concat("year_index=").concat(String.valueOf(year_index)).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID)
				;
		
		_trackEvent(event_key, false);
	}
	
	/**
	 * Sets up preferences and the storage check again, so the end event can be built even when
	 * initAppTrack was not called after initApp.
	 */
	private void _endAppTrack(){
		if (context != null && analysisKey != null){
			if (prefernecces == null)
				prefernecces = PreferenceManager.getDefaultSharedPreferences(context);
			
			// check if permission
			canReadWriteSDCard = canReadWriteSDCard(context);
			
			String session_end_key = analysisKey.concat("_end");
			// Same key name that _initAppParam stores in the last_open field, built locally here.
			String last_open = analysisKey.concat("_last_open");
			
			long interval_valueLong = 0L;
			try {
				String last_open_value = _getValue(last_open);
				long last_open_long = Long.valueOf(last_open_value);
				long now_long = System.currentTimeMillis();
				// Session length is rounded up to the next multiple of 15 seconds: 40 s gives 40 /
				// 15 = 2, then (2 + 1) * 15 = 45; a value that will not parse leaves 0.
				interval_valueLong = (now_long - last_open_long) / 1000 / 15;
				interval_valueLong = (interval_valueLong + 1) * 15;
			} catch (Exception e) {
			}
			
			try {
				String event_key = session_end_key.concat(":")
						.concat("interval=").concat(String.valueOf(interval_valueLong)).concat(",")
						.concat("total_event=").concat(String.valueOf(_totalEventCount)).concat(",")
						.concat("e_path=").concat(getHistoryString()).concat(",")
						.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
						.concat("uuid=").concat(shortUUID);
				_trackEvent(event_key, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void _trackPayment(String money){
		String payment_key = analysisKey.concat("_pay").concat(":")
				.concat("amount=").concat(newURLEncodeString(money)).concat(",")
				.concat("e_path=").concat(getHistoryString()).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID);
		
		// Payments are recorded in the path history, unlike lifecycle events.
		_trackEvent(payment_key, true);
	}

	private void _trackEvent(String event_key , Map<String, String> args){
		try {
			// With no arguments the event falls through to the plain overload and gets the same
			// path, day and uuid fields.
			if (args == null || args.isEmpty()){
				_trackEvent(event_key);
				return;
			}
			
    		Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
    		List<String> tmpList = new ArrayList<String>();
    		while (iter.hasNext()) {
    			Map.Entry<String, String> entry = iter.next();
    			// Keys and values are URL-encoded so their commas, colons or semicolons cannot be
    			// confused with the payload separators.
    			String keyString = newURLEncodeString(entry.getKey());
    			String valueString = newURLEncodeString(entry.getValue());
    			tmpList.add(keyString.concat("=").concat(valueString));
    		}
    		tmpList.add("e_path=".concat(getHistoryString()));
    		tmpList.add("day_index=".concat(String.valueOf(day_index)));
    		tmpList.add("uuid=".concat(shortUUID));
    		
    		// The result has the form name:k1=v1,k2=v2,e_path=...,day_index=N,uuid=X.
    		_trackEvent(event_key.concat(":").concat(join(tmpList, ",")), true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void _trackEvent(String event_key){
		// Custom events always carry the current path, day index and short id, and are added to
		// the history.
		_trackEvent(event_key.concat(":")
				.concat("e_path=").concat(getHistoryString()).concat(",")
				.concat("day_index=").concat(String.valueOf(day_index)).concat(",")
				.concat("uuid=").concat(shortUUID), true);
	}

	private void _trackEvent(String event_key, Boolean isAddToHistory) {
		try {
			// Channel and app version are appended to every event, lifecycle ones included.
			String fullEvent_key = event_key.concat(",").concat(channelString);
			if (version_nameString != null)
				fullEvent_key = fullEvent_key.concat(",ver=").concat(newURLEncodeString(version_nameString));
			try {
				String key = "last_city";
				_getValue(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.i("System.track", fullEvent_key);
			
			// Queued until the timer fires; postData sends all queued strings in one request.
			_eventList.add(fullEvent_key);
			
			if (isAddToHistory == true)
				_addEventKey(fullEvent_key);
			// 重新计时，延时后统一发送
			if (task != null)
				task.cancel();
			task = new myTask();
			timer.schedule(task, _delay);
			
		} catch (Exception e) {
			Log.w("System.track", "Error in post data.");
		}
	}

	private void _addEventKey(String event){
		if (event == null || event.length() == 0)
			return;
		// The oldest entries, including the seeded "start", are dropped first so at most
		// MAX_EVENT_HISTORY_COUNT names remain.
		while (_eventHistory.size() >= MAX_EVENT_HISTORY_COUNT)
			_eventHistory.remove(0);
		
		if (_eventHistory.size() == 0)
			_eventHistory.add("start");
		
		// Only the text before the first colon, the event name, is kept, and it is skipped when it
		// equals the most recent entry.
		String[] evStrings = event.split(":");
		
		if (evStrings.length > 0){
			if (!(_eventHistory.get(_eventHistory.size() - 1).equals(evStrings[0]))){
				_eventHistory.add(evStrings[0]);
				_totalEventCount += 1;
			}
		}
	}

	private String getHistoryString(){
		if (_eventHistory.size() == 0)
			_eventHistory.add("start");
		// Names are joined with "/" and URL-encoded, so start/a_pay becomes start%2Fa_pay.
		return newURLEncodeString(join(_eventHistory, "/"));
	}
	
	/**
	 * Exceptions are swallowed because a TimerTask that throws ends the Timer thread, and the next
	 * schedule call would then fail.
	 */
	private class myTask extends TimerTask {
		@Override
		public void run() {
			try {
				postData();
			} catch (Exception e) {
				
			}

		}
	}

	private void _setDelayPostTime(long delay){
		// Negative delays are clamped to 0, which posts as soon as the timer thread runs.
		this._delay = Math.max(delay, 0);
	}
	
	private void postData(){
		final String CONTYPE = CONTYPE_STRING;
		final String DOMAIN = DOMAIN_STRING;
		final String METHOD = POST_METHOD_STRING;
		String destUrl= String.format("%s://%s/%s", CONTYPE, DOMAIN, METHOD);
		
		HttpPost httpRequest =new HttpPost(DGCInternal.onThisMachine(destUrl));
        //建立一个NameValuePair列表，用于存储欲传送的参数
		List <NameValuePair> params=new ArrayList<NameValuePair>();
        // The whole queue goes out as one form field "e" joined with ";" and is cleared before the
        // request; failures are only printed and the events are not put back.
        params.add(new BasicNameValuePair("e", join(_eventList, DEFAULT_JOIN_SEPARATOR)));
        _eventList.clear();
        //添加参数
        try {
            // Form encoding in UTF-8 encodes the already URL-encoded parts a second time on the
            // wire.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            //发送请求并等待响应
            HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
            //若状态码为200
            if(httpResponse.getStatusLine().getStatusCode()==200){
            	//读出响应内容
            	String strResult = EntityUtils.toString(httpResponse.getEntity());
            	System.out.println(strResult);
            }
            else{
            	System.out.println("error code: " + httpResponse.getStatusLine().getStatusCode());
            }
		} catch (Exception e) {
        	System.out.println(e.getMessage());
		}
        
	}
	
	private boolean canReadWriteSDCard(Context context){
		// Without the write permission the mounted state is not checked and only shared
		// preferences are used.
		if(!checkPermission(context,"android.permission.WRITE_EXTERNAL_STORAGE")){
			return false;
		}
		
        String status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status)){
            return true;
        }
        return false;
    }

	private boolean checkPermission(Context context, String permissionName) {
		PackageManager localPackageManager = context.getPackageManager();
		String pkgName = context.getPackageName();		
		return (localPackageManager.checkPermission(permissionName, pkgName) == PackageManager.PERMISSION_GRANTED);
	}


	private String getDeviceModel() { 
		String model = "Unknown";
		try {
			model = Build.MODEL; 
		} catch (Exception e) { }
		return model; 
	}
	
	private String getDeviceBrand() { 
		String model = "Unknown";
		try {
			model = Build.BRAND; 
		} catch (Exception e) { }
		return model; 
	} 
	
	private String getDeviceOSVersion() { 
		String model = "Unknown";
		try {
			model = Build.VERSION.RELEASE; 
		} catch (Exception e) { }
		return model; 
	} 
	
	private String getDisplayMetrics(Context context){
		String display = "Unknown";
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);		
			DisplayMetrics dm = new DisplayMetrics();		
			wm.getDefaultDisplay().getMetrics(dm);		
			// Formatted as width x height in pixels, for example 1080x1920.
			display = dm.widthPixels + "x" + dm.heightPixels;		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return display;
	}
	
	private String getNetworkType(Context context){
		String type = "Unknown";
		try {
			ConnectivityManager connManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		        
			NetworkInfo networkinfo = connManager.getActiveNetworkInfo();		
			// Starts from an empty string so a missing active network gives an empty type if no
			// exception follows.
			type = "";
			if (networkinfo != null)
				type = networkinfo.getTypeName();
			
			// Type 0 is mobile data, for which the subtype name replaces the generic type name;
			// with no active network this call throws and the catch returns "Unknown".
			int type_int = networkinfo.getType();
		    if (type_int == 0) // is mobile network.
		    	type = networkinfo.getSubtypeName();
		} catch (Exception e) {
			e.printStackTrace();
			type = "Unknown";
		}
				
		return type;
	}

	private String getVersionName(Context context){
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		if (version == null){
			version = "";
		}
		return version;
	}	
	
	/**
	 * Each character is drawn uniformly from the 62 digits and letters, so an 8-character id has
	 * 62^8 possible values.
	 */
	private String createShortUUID(Integer length) {
		  String letters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		 
		  Random r = new Random(); 
		  StringBuilder uuidstr = new StringBuilder();
		  for (int i = 0; i < length; i++) {
		  int index = r.nextInt(letters.length());
		  uuidstr.append(letters.charAt(index));

		  }
		  return uuidstr.toString();
		}

	private String getUUID(Context context){
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice = "", tmSerial = "", androidId = "";
			// Device and SIM identifiers are read only when READ_PHONE_STATE is granted; otherwise
			// those parts stay empty strings.
			if (checkPermission(context, "android.permission.READ_PHONE_STATE") == true){
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
			}
			
			androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The hash codes of the three strings supply the two 64-bit halves of the UUID, so the
			// same inputs always give the same id.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			String uniqueId = deviceUuid.toString();
			return uniqueId;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return "";
			} catch (Exception e2) {
				return "";
			}
		}
	}
	
	private String newURLEncodeString(String oldString){
		try {
	    	// Encodes with UTF-8 rules, for example spaces become "+" and "/" becomes %2F; a null
	    	// input throws, is caught, and becomes "".
	    	oldString = URLEncoder.encode(oldString, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			oldString = oldString == null ? "" : oldString;
		}
    	return oldString;
	}
	
	private static String join(List<String> list, String separator) {
		// Null or empty lists give ""; a null separator falls back to ";".
		if (list == null || list.size() == 0)
			return "";
		
		if (separator == null)
			separator = DEFAULT_JOIN_SEPARATOR;
		
		StringBuilder joinStr = new StringBuilder();

		for (int i = 0; i < list.size(); i++) {
			joinStr.append(list.get(i));
			if (i != list.size() - 1) {
				joinStr.append(separator);
			}
		}

		return joinStr.toString();
	}

}
