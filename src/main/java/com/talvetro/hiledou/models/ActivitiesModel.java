/*
 * Calls the Hiledou server with OAuth-flagged synchronous GETs: getActivities maps each element of
 * the JSON "result" array to an ActivitiesBean, and obtain requests a card for one activity,
 * returning its "result" as text only when "error_code" is 0.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.ActivitiesBean;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings(value = { "unchecked", "rawtypes" })
public class ActivitiesModel {

	public static List<ActivitiesBean> getActivities(int offset , int limit) throws Exception {
		List<ActivitiesBean> list = new ArrayList<ActivitiesBean>();
		// offset is a page index, not a row offset: offset 2 with limit 10 asks the server for
		// offset 20.
		String url = DGCInternal.getInstance().getHiledouServer() + "activity?offset=" + offset*limit + "&limit=" + limit;
		Console.poke(url);
		String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH | RequestExecutor.FLAG_DEFAULT);
		try {
			JSONArray arrayJson = (JSONArray) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			Iterator iter = arrayJson.iterator();
			JSONObject jobj;
			while(iter.hasNext()) {
				jobj = (JSONObject) iter.next();
				ActivitiesBean bean = new ActivitiesBean(jobj);
				list.add(bean);
			}
		} catch (Exception e) {
			// Parse and cast failures are rewrapped here, while network errors from the request
			// above propagate unwrapped.
			throw new Exception(e);
		}
		return list;
	}

	public static String obtain(String actid) throws Exception {
		String rawJson = RequestExecutor.makeSyncRequestGet(DGCInternal.getInstance().getHiledouServer()
				+ "cards?activity_id=" + actid, null, RequestExecutor.FLAG_NEED_OAUTH | RequestExecutor.FLAG_DEFAULT);
		// Starts at "-1" so that a missing or unparseable error_code still fails the check below
		// and throws.
		String error_code = "-1";
		String num = "";
		try {
			error_code = ((JSONObject) JSONValue.parse(rawJson)).get("error_code").toString();
		} catch (Exception e) {
		}
		if (!error_code.equals("0")) {
			throw new Exception("fail to obtain card!");
		} else {
			try {
				// A body of {"error_code":0,"result":"ABC"} returns "ABC"; a missing result leaves
				// num as "".
				num = ((JSONObject) JSONValue.parse(rawJson)).get("result").toString();
			} catch (Exception e) {
			}
		}
		return num;
	}
}
