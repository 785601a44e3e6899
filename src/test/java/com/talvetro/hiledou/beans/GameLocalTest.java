package com.talvetro.hiledou.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.talvetro.hiledou.utils.ApkUtil;

import java.io.File;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLocalTest {

	@Test
	public void updateNeedsAHigherCodeAndTheSignatureIsCompared() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] cert = new byte[300];
		for (int i = 0; i < cert.length; i++) {
			cert[i] = (byte) (i * 7);
		}
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.t2signed";
		installed.versionCode = 11;
		installed.versionName = "1.1";
		installed.signatures = new Signature[] {new Signature(cert)};
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		installed.applicationInfo.sourceDir = File.createTempFile("t2signed", ".apk").getPath();
		shadowOf(context.getPackageManager()).installPackage(installed);

		// the server's certificate of a package: MD5 of the Base64 of its signature
		String certificate = DigestUtils.md5Hex(Base64.getEncoder().encodeToString(cert));
		assertEquals(certificate, ApkUtil.getSignature(context, installed.packageName));

		GameLocal local = new GameLocal(installed.applicationInfo);
		assertEquals("1.1", local.getVersionName());
		local.setUpdateGame(update(11, certificate));
		assertFalse(local.isUpdatable());
		local.setUpdateGame(update(12, certificate));
		assertTrue(local.isUpdatable());
		assertTrue(local.isSignSame());
		local.setUpdateGame(update(12, "0123456789abcdef0123456789abcdef"));
		assertFalse(local.isSignSame());
		local.setUpdateGame(update(12, null)); // no certificate: no warning
		assertTrue(local.isSignSame());
	}

	private static Game update(int versionCode, String certificate) {
		JSONObject j = (JSONObject) JSONValue.parse("{\"name\":\"t2\",\"bundle_id\":\"com.example.t2signed\",\"downloads\":[],"
				+ "\"version\":\"x\",\"version_code\":" + versionCode + ",\"release_date\":1500000000}");
		if (certificate != null) {
			j.put("certificate", certificate);
		}
		return new Game(j, true);
	}
}
