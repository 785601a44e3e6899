package com.talvetro.gc.property;

import java.io.Serializable;

/**
 * 对象的一个属性：知道如何把一个JSON值写入对象。
 */
public abstract class AbstractProperty implements Serializable {

    private static final long serialVersionUID = -2620532474808542045L;

    /**
     * @param value json-simple给出的值：String、Long、Double、Boolean、JSONArray或JSONObject
     */
    public abstract void setJsonValue(Property obj, Object value);

    /**
     * 数字或数字字符串（有的服务器把数字发成字符串）
     */
    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }
}
