/*
 * Sends a complaint about a comment as a background POST to the systems complaint endpoint,
 * without the OAuth flag. The POST carries the comment's identifiers and content, the reason, the
 * player and the type.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.HashMap;

public class ComplainModel {

	public static void complain(String commentId, String commentContent, String player_id, String id_complaint,
			String type, String reason, String id_name, final Callback cb) {
		String path = DGCInternal.getInstance().getHiledouServer() + "/systems/complaint";
		HashMap<String, String> params = new HashMap<>();
		params.put("id_complaint", id_complaint);
		params.put("id_name", id_name);
		params.put("comment_id", commentId);
		params.put("comment_content", commentContent);
		// 举报的原因
		params.put("reason", reason);
		params.put("player_id", player_id);
		params.put("type", type);
		RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					// Success is reported with null, so callers never see the server's response
					// body, while failures pass the error through.
					cb.onSuccess(null);
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				if (cb != null) {
					cb.onFail(errorMsg);
				}
			}
		});

	}
}
