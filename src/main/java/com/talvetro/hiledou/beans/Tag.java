package com.talvetro.hiledou.beans;

import java.io.Serializable;

/**
 * 描述:游戏标签，由 Game 从 "tags" 数组的 {tag, type} 读入
 * 
 * 
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tag;
	public String type;
}
