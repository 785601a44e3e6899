/*
 * Synchronously fetches the index menu from the Hiledou server and builds a BangdanList from the
 * JSON object under "result".
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.BangdanList;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class BrickModel {
	public static BangdanList getBangdanList(Context context) throws UpdateFailedException{
		String rawJson;
		try {
			rawJson = RequestExecutor.makeSyncRequestGet(DGCInternal.getInstance().getHiledouServer()
					+ "index/menu"
					,null,RequestExecutor.FLAG_DEFAULT
					);
			JSONObject jsonObject = null;
			jsonObject = (JSONObject)JSONValue.parse(rawJson);
			jsonObject = (JSONObject)jsonObject.get("result");
			BangdanList bangdanList = new BangdanList(jsonObject);
			return bangdanList;
		} catch (Exception e) {
			// Network errors, a response that isn't a JSON object, and anything BangdanList throws
			// all surface as UpdateFailedException wrapping the cause.
			throw new UpdateFailedException(e);
		}
	}
}
