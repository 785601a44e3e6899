package com.talvetro.gc.property;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象数组属性：JSON数组的每个元素按元素注册名建成一个Property。
 */
public abstract class ArrayProperty extends AbstractProperty {

    private static final long serialVersionUID = -1741986718002766950L;

    private final String mElementClassName;

    /**
     * @param elementClassName 元素的注册名
     */
    public ArrayProperty(String elementClassName) {
        mElementClassName = elementClassName;
    }

    public abstract void set(Property obj, List<?> value);

    public abstract List<?> get(Property obj);

    @Override
    public void setJsonValue(Property obj, Object value) {
        List<Property> list = new ArrayList<Property>();
        for (Object element : (JSONArray) value) {
            list.add(Property.fromJson(mElementClassName, (JSONObject) element));
        }
        set(obj, list);
    }
}
