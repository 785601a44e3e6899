package com.talvetro.gc.property;

public abstract class StringProperty extends AbstractProperty {

    private static final long serialVersionUID = 2468139620212339471L;

    /**
     * @param name 属性的JSON键（解析时用的是登记进PropertyClass.properties的键）
     */
    public StringProperty(String name) {
    }

    public abstract void set(Property obj, String value);

    public abstract String get(Property obj);

    /**
     * 非字符串的值（数字、对象）取其JSON文本
     */
    @Override
    public void setJsonValue(Property obj, Object value) {
        set(obj, value.toString());
    }
}
