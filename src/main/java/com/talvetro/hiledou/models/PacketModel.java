/*
 * Loads gift packet data from the Hiledou server: a packet list that is returned directly, and a
 * per-packet file list that is delivered later through PacketCallBack. Both read the body's
 * "result" object and its "data" array and build one bean per element. They handle errors
 * differently: the packet list prints the exception and returns whatever it has built, while the
 * file list forwards request failures to cb.OnFail.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.Plugin;
import com.talvetro.hiledou.beans.PluginPacket;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PacketModel {

    // 获取礼包列表
    public static List<PluginPacket> madeAllPacketList() {
        List<PluginPacket> pluginPackets = new ArrayList<PluginPacket>();
        try {
            String url = DGCInternal.getInstance().getHiledouServer() + "Packet/index/";
            // No params map is passed because this path needs no query values.
            String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);
            JSONObject jobj = (JSONObject) JSONValue.parse(rawJson);
            jobj = (JSONObject) jobj.get("result");
            JSONArray arrayJson = (JSONArray) jobj.get("data");

            // If parsing fails partway, the catch keeps the packets already added, so the caller
            // gets a partial or empty list and no exception.
            for (Object obj : arrayJson) {
                PluginPacket packet = new PluginPacket((JSONObject) obj);
                pluginPackets.add(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pluginPackets;
    }


    // 获取礼包内的文件列表
    public static void madeFileList(long id, final PacketCallBack cb) {
        try {
            // The id goes straight into the query string, e.g. id 7 gives "Packet/file_list?id=7",
            // so params is null.
            String url = DGCInternal.getInstance().getHiledouServer() + "Packet/file_list?id=" + id;
            RequestExecutor.makeRequestInBackgroundGet(true, url, null, RequestExecutor.FLAG_DEFAULT, new Callback() {

                @Override
                public void onSuccess(String object) {
                    JSONObject jobj = (JSONObject) (JSONValue.parse(object));
                    jobj = (JSONObject) jobj.get("result");
                    JSONArray arrayJson = (JSONArray) jobj.get("data");
                    List<Plugin> items = new ArrayList<Plugin>();
                    for (Object json : arrayJson) {
                        Plugin plugin = new Plugin((JSONObject) json);
                        items.add(plugin);
                    }
                    // cb may be null; then the parsed list is dropped.
                    if (cb != null) {
                        cb.onSuccess(items);
                    }
                }

                @Override
                public void onFail(ErrorMsg errorMsg) {
                    if (cb != null) {
                        cb.OnFail(errorMsg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OnFail is capitalised, unlike Callback.onFail, so implementers must use this exact spelling.
     */
    public interface PacketCallBack {
        public void onSuccess(List<Plugin> items);

        public void OnFail(Callback.ErrorMsg msg);
    }

}
