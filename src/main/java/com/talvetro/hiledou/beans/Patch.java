/*
 * Describes a patch that upgrades an app from one version code to another, with a checksum, size
 * and download URLs, parsed from JSON and storable in the model cache. Any parse failure resets
 * every field, so callers can detect a failed parse by a startVersionCode of -1 or a null URL
 * list.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Patch extends CachedModel {

    private static final long serialVersionUID = -1690094308503450038L;
    private String md5;
    /**
     * Set to -1 before parsing and again after any parse failure.
     */
    private long startVersionCode = -1;
    private double patchSize;
    private long newVersionCode;
    private List<String> patchDownloadUrl;

    /**
     * These constants are the JSON key names the constructor reads; the checksum is stored under
     * hash_value.
     */
    private static final String MD5 = "hash_value";
    private static final String FROM_VERSION_CODE = "from_version_code";
    private static final String PATCH_SIZE = "size";
    private static final String TO_VERSION_CODE = "to_version_code";
    private static final String DOWNLOAD_URLS = "downloads";

    public Patch(JSONObject json) {
        try {
            md5 = (String) json.get(MD5);
            // Version codes and size arrive as strings; a missing key or a bad number jumps to the
            // catch block.
            startVersionCode = Long.parseLong((String) json.get(FROM_VERSION_CODE));
            patchSize = Double.parseDouble((String) json.get(PATCH_SIZE));
            newVersionCode = Long.parseLong((String) json.get(TO_VERSION_CODE));
            JSONArray dArray = (JSONArray) json.get(DOWNLOAD_URLS);

            int dSize = dArray.size();
            // Copies each URL in array order, so two mirrors give a two-element list.
            patchDownloadUrl = new ArrayList<String>(dSize);

            for (int index = 0; index < dSize; index++) {
                String url = (String) dArray.get(index);
                patchDownloadUrl.add(url);
            }
        } catch (Exception e) {
            // Resets every field, discarding anything parsed before the failure.
            md5 = "";
            startVersionCode = -1;
            patchSize = 0l;
            newVersionCode = 0l;
            patchDownloadUrl = null;
        }
    }

    public void setPatchMD5(String md5) {
        this.md5 = md5;
    }

    public String getPatchMD5() {
        return md5;
    }

    public long getStartVersionCode() {
        return startVersionCode;
    }

    public void setStartVersionCode(long curVersionCode) {
        this.startVersionCode = curVersionCode;
    }

    public double getPatchSize() {
        return patchSize;
    }

    public void setPatchSize(long patchSize) {
        this.patchSize = patchSize;
    }

    public long getNewVersionCode() {
        return newVersionCode;
    }

    public void setNewVersionCode(long newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    public List<String> getPatchDownloadUrl() {
        return patchDownloadUrl;
    }

    public void setPatchDownloadUrl(List<String> patchDownloadUrl) {
        this.patchDownloadUrl = patchDownloadUrl;
    }

    @Override
    public String createKey(String arg0) {
        return "patch_";
    }

    @Override
    public boolean reloadFromCachedModel(ModelCache arg0, CachedModel model) {
        // Copies all five fields; the URL list is shared by reference with the cached model.
        this.md5 = ((Patch) model).md5;
        this.startVersionCode = ((Patch) model).startVersionCode;
        this.patchSize = ((Patch) model).patchSize;
        this.newVersionCode = ((Patch) model).newVersionCode;
        this.patchDownloadUrl = ((Patch) model).patchDownloadUrl;
        // Always returns false.
        return false;
    }

}
