/*
 * Holds the push service settings that the server sends and that PushPref saves and loads. The
 * public fields carry the values directly. getPropertyClass describes the class to the property
 * framework: a factory that builds a blank instance, plus getter and setter adapters for the two
 * flags and two intervals, keyed by PushPref's constant names. The two timestamps and the login
 * user have no adapter in that map.
 */
package com.talvetro.hiledou.push;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * Hiledou push service configuration from server side.
 *
 */

public class ServiceConfig extends Property {

    private static final long serialVersionUID = 8549165261677487915L;

    /**
     * Registration name, returned by getRegisterName and passed to the PropertyClass, so the two
     * stay the same.
     */
    public static final String CLASS_NAME = "ServiceConfig";
    
    /**
     * Defaults that apply to an object built by the factory or the constructor, not to one from
     * PushPref.getConfig.
     */
    public String allowService = "enable";
    public String allowPush = "enable";
    public int reqPushInterval = 30;
    public long lastRequestPushTime = 0L;
    public int reqConfigInterval = 720;
    public long lastRequestConfigTime = 0L;
    public String lastLoginUser = "";

    @Override
    public String getRegisterName() {
        return CLASS_NAME;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // string form
    ////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        // Produces name:value pairs joined by commas and ended by a period, for example
        // "allowService:enable,allowPush:enable,reqPushInterval:30,...,lastLoginUser:.".
        StringBuffer sb = new StringBuffer();
        sb.append("allowService:").append(this.allowService).append(",");
        sb.append("allowPush:").append(this.allowPush).append(",");
        sb.append("reqPushInterval:").append(String.valueOf(this.reqPushInterval)).append(",");
        sb.append("lastRequestPushTime:").append(this.lastRequestPushTime).append(",");
        sb.append("reqConfigInterval:").append(this.reqConfigInterval).append(",");
        sb.append("lastRequestConfigTime:").append(this.lastRequestConfigTime).append(",");
        sb.append("lastLoginUser:").append(this.lastLoginUser).append(".");
        
        return sb.toString();
    }    
    
    /*
     * ============================================================================
     * Meta information
     * ============================================================================
     */

    public static final PropertyClass getPropertyClass() {

        // The anonymous subclass supplies factory, which returns a fresh ServiceConfig holding the
        // field initializer defaults.
        PropertyClass result = new PropertyClass(ServiceConfig.class, ServiceConfig.CLASS_NAME) {

            @Override
            public Property factory() {
                return new ServiceConfig();
            }
        };

        // Entries are added to the PropertyClass's own map, so they stay registered on the
        // returned result.
        HashMap<String, AbstractProperty> properties = result.properties;
        // Each adapter casts the Property it receives to ServiceConfig, so it may only be used
        // with instances of this class.
        properties.put(PushPref.ALLOW_SERVICE, new StringProperty(PushPref.ALLOW_SERVICE) {

            public void set(final Property obj, final String value) {
                ((ServiceConfig) obj).allowService = value;
            }

            public String get(final Property obj) {
                return ((ServiceConfig) obj).allowService;
            }
        });
        // The interval is read and written as a plain int, with no range check.
        properties.put(PushPref.REQ_CONFIG_INTERVAL, new IntProperty(PushPref.REQ_CONFIG_INTERVAL) {

            public void set(final Property obj, final int value) {
                ((ServiceConfig) obj).reqConfigInterval = value;
            }

            public int get(final Property obj) {
                return ((ServiceConfig) obj).reqConfigInterval;
            }
        });
        properties.put(PushPref.ALLOW_PUSH, new StringProperty(PushPref.ALLOW_PUSH) {

            public void set(final Property obj, final String value) {
                ((ServiceConfig) obj).allowPush = value;
            }

            public String get(final Property obj) {
                return ((ServiceConfig) obj).allowPush;
            }
        });
        properties.put(PushPref.REQ_PUSH_INTERVAL, new IntProperty(PushPref.REQ_PUSH_INTERVAL) {

            public void set(final Property obj, final int value) {
                ((ServiceConfig) obj).reqPushInterval = value;
            }

            public int get(final Property obj) {
                return ((ServiceConfig) obj).reqPushInterval;
            }
        });

        return result;
    }
}
