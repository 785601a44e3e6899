/*
 * Keeps one set of string key/value pairs backed by an XML properties file in a hidden folder on
 * external storage. The constructor loads the file once, first creating its folder and an empty
 * file if they are missing. getValue and setValue work only on that in-memory copy, and nothing
 * reaches disk until save rewrites the whole file. getInstance hands out one shared object,
 * created on its first call.
 */
package com.talvetro.hiledou.internal;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class DSPropertiesUtil {
	/**
	 * Built once when the class loads, from the external storage root plus a fixed relative path.
	 */
	private final static String TMP_FILE_PATH = (Environment.getExternalStorageDirectory().getPath()+"/.sys_prefer/prefer.ds");
	private static DSPropertiesUtil instance = null;
	private Properties props = null;

	public DSPropertiesUtil() {
		props = getProperties(TMP_FILE_PATH);
	}
	
	public static DSPropertiesUtil getInstance() {
		if (null == instance) {
			instance = new DSPropertiesUtil();
		}
		return instance;
	}

	// 读
	public String getValue(String key) {
		// Returns null when the key was never set or loaded.
		return props.getProperty(key);
	}

	// 写
	public void setValue(String k, String v) {
		// Changes stay in memory until save is called.
		props.setProperty(k, v);
	}

	public void save() {
		// Replaces the file with every entry currently held, not only the ones changed since
		// loading.
		write(TMP_FILE_PATH, "utf-8");
	}

	// 获取源文件
	private Properties getProperties(final String path) {
		return getProperties(path, "utf-8");
	}

	/**
	 * Any failure, such as no storage access or unparsable XML, is printed and leaves an empty
	 * set, so callers never get null here.
	 */
	private Properties getProperties(final String path, final String encode) {
		Properties _props = new Properties();
		try {
			// 获得工程中属性文件
			File srcConfigFile = new File(path);
			File dir = new File(srcConfigFile.getParent());
			if(!dir.exists())
				dir.mkdirs();
			
			if(!srcConfigFile.exists())
				srcConfigFile.createNewFile();
			// A freshly created empty file is not valid XML, so loading throws and is caught, and
			// a first run starts with no keys.
			_props.loadFromXML(new FileInputStream(srcConfigFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _props;
	}

	/**
	 * Returns null only for a null stream; a stream that fails to parse yields an empty set.
	 */
	private Properties getProperties(InputStream is) {
		Properties _props = null;
		if (null == is) {
			_props = null;
		} else {
			_props = new Properties();
			try {
				_props.loadFromXML(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return _props;
	}

	// 写入属性文件
	private void write(final String fileWritePath, final String encode) {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(fileWritePath);
			// The null argument writes the XML with no comment element.
			props.storeToXML(outputStream, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public HashMap readAll(final String path, final String encode) {
		HashMap map = new HashMap();
		// Copies the in-memory entries as they are now, including unsaved ones.
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String property = props.getProperty(key);
			map.put(key, property);
		}
		return map;
	}
}
