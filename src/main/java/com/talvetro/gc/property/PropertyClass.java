package com.talvetro.gc.property;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 一个Property子类的元信息：注册名、按JSON键登记的属性表和新建实例的factory。
 */
public abstract class PropertyClass implements Serializable {

    private static final long serialVersionUID = 6212380466713624807L;

    public final String name;

    /**
     * JSON键 -> 读写该键的属性
     */
    public final HashMap<String, AbstractProperty> properties = new HashMap<String, AbstractProperty>();

    /**
     * @param type factory所建对象的类
     * @param name 注册名，须与该类的getRegisterName相同
     */
    public PropertyClass(Class<? extends Property> type, String name) {
        this.name = name;
    }

    public abstract Property factory();
}
