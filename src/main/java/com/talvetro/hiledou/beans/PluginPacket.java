/*
 * Describes a plugin packet with its name, icon, sort order, type, mark, total size and file
 * count, read from JSON.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

public class PluginPacket {
    public long id;
    public String packet_name;
    public String packet_icon;
    public long sort;
    public String packet_type;
    public String packet_mark;
    public long packet_size;
    public long file_num;
    /**
     * Not read from JSON; it starts false and is set directly by callers.
     */
    public boolean installed;
    
    /**
     * Numeric fields must be JSON numbers, and a missing one throws on unboxing.
     */
    public PluginPacket(JSONObject job){
        this.id=(Long) job.get("id");
        this.packet_name = (String) job.get("packet_name");
        this.packet_icon = (String) job.get("packet_icon");
        this.sort = (Long) job.get("sort");
        this.packet_type = (String) job.get("packet_type");
        this.packet_mark = (String) job.get("packet_mark");
        this.packet_size = (Long) job.get("packet_size");
        this.file_num = (Long) job.get("file_num");
    }

}
