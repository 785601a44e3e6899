/*
 * Serializable profile of a user account, covering identity, address, security, login, level and
 * social fields. The JSON constructor fills only identity and address fields; the rest keep their
 * defaults until set directly.
 */
package com.talvetro.hiledou.beans;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class Player implements Serializable {
    public String uid;
    public String name;
    public String email;
    public String nick_name;
    public String gender;
    public String birthday;
    public String avatar_url;

    // 所有地址
    public String nation;// 国家
    public String province;// 省
    public String city;// 市
    public String county;// 区县
    public String location;// 详细地址

    // 安全参数
    public long last_update_time;// 上次信息更新时间
    public int has_set_password;// 是否设置登录密码
    public int is_pay_security;// 是否设置了支付密码

    public int level;// 账号等级
    public int experience;// 经验值

    public int online_status;// 账号在线状态
    public int is_online_visible;// 用户在线状态是否显示
    public long last_login_time;// 上次登录时间
    public String last_login_ip;// 上次登录IP
    public int login_count;
    public long current_login_time;// 本次登录时间
    public String current_login_ip;// 本次登录IP
    public String current_device_model;
    public String current_udid;
    public String current_device_brand;

    public int followers_count;//粉丝数量
    public int friends_count;//关注数量

    public String real_name;// 真实姓名
    public String mobile;// 手机号码
    public String description;// 个人描述
    public float coins;// 嗨豆数量
    public String age;// 年龄
    public String constell;// 星座
    public int flag; // 玩家标识
    public long create_time;


    public float similarity;// 好友相似度

    public Player(JSONObject jsonbject) {
        // uid must arrive as a JSON number and is stored as text, so 1024 becomes "1024". A
        // missing uid or a string value throws.
        this.uid = Long.toString((Long) jsonbject.get("uid"));
        this.name = (String) jsonbject.get("name");
        this.email = (String) jsonbject.get("email");
        this.nick_name = (String) jsonbject.get("nick_name");
        this.gender = (String) jsonbject.get("gender");
        this.birthday = (String) jsonbject.get("birthday");
        this.avatar_url = (String) jsonbject.get("avatar_url");

        this.nation = (String) jsonbject.get("nation");
        this.province = (String) jsonbject.get("province");
        this.city = (String) jsonbject.get("city");
        this.county = (String) jsonbject.get("county");
        this.location = (String) jsonbject.get("location");
    }

    /**
     * Leaves every field at its default so callers can fill them directly.
     */
    public Player() {
    }
}
