package com.talvetro.hiledou.http;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps keys in a list beside the Bundle so entries can be read by position in insertion order.
 * Every method that changes one collection also changes the other, so both always hold the same
 * keys.
 */
public class Parameters {
    private Bundle mParameters = new Bundle();
    private List<String> mKeys = new ArrayList<String>();


    public List<String> getKeys() {
        return mKeys;
    }

    /**
     * A null key or value is ignored. Adding an existing key keeps its position and replaces its
     * value. Values are always stored as their toString() text.
     */
    public void add(String key, Object value) {
        if (key == null || value == null) {
            return;
        }

        if (mKeys.contains(key)) {
            mParameters.putString(key, value.toString());
        } else {
            mKeys.add(key);
            mParameters.putString(key, value.toString());
        }
    }

    public void remove(String key) {
        mKeys.remove(key);
        mParameters.remove(key);
    }

    /**
     * An index out of range throws from List.get before anything is removed.
     */
    public void remove(int i) {
        String key = mKeys.get(i);
        mParameters.remove(key);
        mKeys.remove(key);
    }

    public int getLocation(String key) {
        if (mKeys.contains(key)) {
            return mKeys.indexOf(key);
        } else {
            return -1;
        }
    }

    /**
     * An out-of-range location gives "" rather than null.
     */
    public String getKey(int location) {
        if (location >= 0 && location < mKeys.size()) {
            return mKeys.get(location);
        } else {
            return "";
        }
    }

    public String getValue(String key){
    	String rlt = mParameters.getString(key);
        return rlt;
    }

    public String getValue(int location){
    	String key = mKeys.get(location);
        String rlt = mParameters.getString(key);
        return rlt;
    }

    public int size() {
        return mKeys.size();
    }

    /**
     * Copies entries in the other object's order. Keys already present keep their position and
     * take the new value.
     */
    public void addAll(Parameters parameters) {
        for (int i = 0; i < parameters.size(); ++i) {
            add(parameters.getKey(i), parameters.getValue(i));
        }
    }

    public void clear(){
    	mKeys.clear();
    	mParameters.clear();
    }

    public String toString(){
    	return mParameters.toString();

    }


}
