/*
 * Holds a news response with an error code, a message and a list of News items; with no
 * constructor, callers fill the public fields directly.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;

public class Newses {

    public int error_code;
    public String msg;
    public ArrayList<News> result;


    public static class News {
        public String id;
        public String name;
        public String type;
        public String content;
        public long created;
        public String icon_url;
    }


}
