package com.talvetro.gc.property;

public abstract class LongProperty extends AbstractProperty {

    private static final long serialVersionUID = 8831046406412513412L;

    /**
     * @param name 属性的JSON键（解析时用的是登记进PropertyClass.properties的键）
     */
    public LongProperty(String name) {
    }

    public abstract void set(Property obj, long value);

    public abstract long get(Property obj);

    @Override
    public void setJsonValue(Property obj, Object value) {
        set(obj, toLong(value));
    }
}
