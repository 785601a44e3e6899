package com.talvetro.gc.property;

public abstract class IntProperty extends AbstractProperty {

    private static final long serialVersionUID = -5093215813734616232L;

    /**
     * @param name 属性的JSON键（解析时用的是登记进PropertyClass.properties的键）
     */
    public IntProperty(String name) {
    }

    public abstract void set(Property obj, int value);

    public abstract int get(Property obj);

    @Override
    public void setJsonValue(Property obj, Object value) {
        set(obj, (int) toLong(value));
    }
}
