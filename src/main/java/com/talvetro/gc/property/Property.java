package com.talvetro.gc.property;

import org.json.simple.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 可由服务器JSON填充的对象。每个子类以注册名登记一个{@link PropertyClass}，解析器按注册名建对象并填充属性。
 */
public abstract class Property implements Serializable {

    private static final long serialVersionUID = -3079851227310593349L;

    private static final HashMap<String, PropertyClass> sClasses = new HashMap<String, PropertyClass>();

    /**
     * 该类登记时用的名字
     */
    public abstract String getRegisterName();

    /**
     * 登记一个属性类，同名的后登记者覆盖先登记者。
     */
    public static void registerSubclass(PropertyClass propertyClass) {
        synchronized (sClasses) {
            sClasses.put(propertyClass.name, propertyClass);
        }
    }

    /**
     * 用注册名对应的factory新建对象，再把json中与属性同键的值写入。json中没有的属性保持对象的默认值。
     */
    public static Property fromJson(String registerName, JSONObject json) {
        PropertyClass propertyClass;
        synchronized (sClasses) {
            propertyClass = sClasses.get(registerName);
        }
        Property obj = propertyClass.factory();
        for (Map.Entry<String, AbstractProperty> entry : propertyClass.properties.entrySet()) {
            Object value = json.get(entry.getKey());
            if (value != null) {
                entry.getValue().setJsonValue(obj, value);
            }
        }
        return obj;
    }
}
