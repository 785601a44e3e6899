/*
 * Describes a plugin packet by id, name, icon, type and a list of file URLs. It is built from
 * explicit values or from a PluginPacket plus its Plugin entries, and it can join the URLs into
 * one delimited string.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义插件实体
 * 
 * 
 */
public class CustomPlugin {

	public CustomPlugin() {
	}

	public CustomPlugin(long id, String name, String icon, String type, List<String> urls) {
		super();
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.urls = urls;
		this.type = type;
	}

	/**
	 * Collects each plugin's file_url in list order. An empty plugin list gives an empty URL list.
	 */
	public CustomPlugin(PluginPacket pluPacket, List<Plugin> plugins) {
		List<String> urls = new ArrayList<String>();
		for(Plugin plugin :plugins){
			urls.add(plugin.file_url);
		}
		this.id = pluPacket.id;
		this.name = pluPacket.packet_name;
		this.icon = pluPacket.packet_icon;
		this.type = pluPacket.packet_type;
		this.urls = urls;
	}
	// 插件包Id
	public long id;
	// 插件包名称
	public String name;
	// 插件包图像
	public String icon;
	// 插件包URL列表
	public List<String> urls;
	// 插件包类型
	public String type;
	/**
	 * 把链接变成字符串
	 */
	public String getUrls() {
		// Joins the URLs with "|" and adds no leading separator. For example, ["a","b"] gives
		// "a|b", and an empty list gives "". urls must be set first.
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String url : urls) {
			if (isFirst) {
				sb.append(url);
				isFirst = false;
			} else {
				sb.append("|" + url);
			}
		}
		return  sb.toString();
	}
}
