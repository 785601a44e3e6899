/*
 * Holds an app key and secret, lets a Properties object replace either one, and checks that both
 * are set before use.
 */
package com.talvetro.hiledou.push;

import android.util.Log;

import java.util.Properties;

/**
 * DGC初始化需要的keys
 *
 */
public class DGCSettings {

	public String key;							
	public String secret;						// 游戏桌面的key和secret

	public DGCSettings(String _key, String _secret) {
		this.key = _key;
		this.secret = _secret;
	}

	/**
	 * Processes and overrides these settings with the externally supplied overrides.
	 * 
	 * @param overrides
	 *            those properties that you wish to override
	 */
	public void applyOverrides(Properties overrides) {
		// A null Properties, or a missing app-key or app-secret entry, leaves the current value in
		// place.
		if (overrides != null) {
			String key1 = overrides.getProperty("app-key");
			if (key1 != null) {
				this.key = key1;
			}

			String secret1 = overrides.getProperty("app-secret");
			if (secret1 != null) {
				this.secret = secret1;
			}
		}
	}

	/**
	 * 验证keys是否已设置
	 * 
	 */
	public boolean verify() {
		// ensure values subjected to change are at least set
		String errorMsg = null;
		// Only null counts as missing here. The key is checked first, so when both are null only
		// the key message is logged.
		if (this.key == null) {
			errorMsg = "DGCSettings.key cannot be null. Please specify your application's product key during construction.";
		} else if (this.secret == null) {
			errorMsg = "DGCSettings.secret cannot be null. Please specify your application's product secret during construction.";
		}

		if (errorMsg != null) {
			// at least one of these settings has failed validation.
			Log.e("DGCSettings", errorMsg);
			return false;
		} else {
			return true;
		}
	}

}
