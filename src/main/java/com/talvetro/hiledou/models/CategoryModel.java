/*
 * Reads categories from the Hiledou server with synchronous GETs. One call turns each element of
 * the JSON "result" array into a Category, and the other turns the "result" object for one id into
 * a single Category.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CategoryModel {

	public static List<Category> getAllCategories(Context context) throws UpdateFailedException {
		List<Category> categories = new LinkedList<Category>();
		try {
			// The query string is fixed, so type, offset and limit cannot be set by the caller
			// here.
			String rawJson = RequestExecutor.makeSyncRequestGet(DGCInternal.getInstance().getHiledouServer()
					+ "category?type=1&offset=1&limit=1", null, RequestExecutor.FLAG_DEFAULT);
			JSONArray arrayJson = (JSONArray) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			Iterator iterator = arrayJson.iterator();
			JSONObject jobj;
			// An empty result array yields an empty list, not an exception.
			while (iterator.hasNext()) {
				jobj = (JSONObject) iterator.next();
				Category clip = new Category(jobj);
				categories.add(clip);
			}
		} catch (Exception e) {
			// Both methods wrap every failure in UpdateFailedException with the original cause,
			// including the NullPointerException from a missing result array.
			throw new UpdateFailedException(e);
		}
		return categories;
	}

	public static Category getCategory(Context context, long categoryId) throws UpdateFailedException {
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(DGCInternal.getInstance().getHiledouServer()
					+ "categories/view/" + categoryId, null, RequestExecutor.FLAG_DEFAULT);
			JSONObject jobj = (JSONObject) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			Category category = new Category(jobj);
			return category;
		} catch (Exception e) {
			throw new UpdateFailedException(e);
		}
	}
}
