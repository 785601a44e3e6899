package com.talvetro.lib.internal;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

/**
 * 请求失败：服务器应答的error_code/msg，或HTTP状态码（网络不通时为-1）和本地的说明。
 */
public class ServerError extends Property {

    private static final long serialVersionUID = 3620563587311867725L;

    public static final String CLASS_NAME = "ServerError";

    public int errorCode;

    public String errorDetail;

    public ServerError() {
    }

    public ServerError(int errorCode, String errorDetail) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    @Override
    public String getRegisterName() {
        return CLASS_NAME;
    }

    public static PropertyClass getResourceClass() {
        @SuppressWarnings("serial")
        PropertyClass result = new PropertyClass(ServerError.class, CLASS_NAME) {

            @Override
            public Property factory() {
                return new ServerError();
            }
        };
        HashMap<String, AbstractProperty> properties = result.properties;
        properties.put("error_code", new IntProperty("error_code") {

            @Override
            public void set(Property obj, int value) {
                ((ServerError) obj).errorCode = value;
            }

            @Override
            public int get(Property obj) {
                return ((ServerError) obj).errorCode;
            }
        });
        properties.put("msg", new StringProperty("msg") {

            @Override
            public void set(Property obj, String value) {
                ((ServerError) obj).errorDetail = value;
            }

            @Override
            public String get(Property obj) {
                return ((ServerError) obj).errorDetail;
            }
        });
        return result;
    }
}
