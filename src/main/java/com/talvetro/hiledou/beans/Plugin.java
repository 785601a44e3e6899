/*
 * Describes one plugin file with its id, owning packet id, name, size, URL and extension, read
 * from a JSON object.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

public class Plugin {
    public long id;
    public long packet_id;
    public String file_name;
    public long file_size;
    public String file_url;
    public String file_ext;
    
    public Plugin(JSONObject job){
        // Numeric fields must be JSON numbers; a missing one throws NullPointerException on
        // unboxing.
        this.id=(Long) job.get("id");
        this.packet_id = (Long) job.get("packet_id");
        this.file_name = (String) job.get("file_name");
        this.file_size = (Long) job.get("file_size");
        this.file_url = (String) job.get("file_url");
        this.file_ext = (String) job.get("file_ext");
    }

}
