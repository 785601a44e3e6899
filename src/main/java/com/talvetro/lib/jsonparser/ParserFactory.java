package com.talvetro.lib.jsonparser;

import java.util.HashMap;

/**
 * 解析器id -> 解析器类。请求方以id指明应答的解析方式。
 */
public class ParserFactory {

    private static final HashMap<Integer, Class<? extends AbstractSingleObjParser>> sParsers = new HashMap<Integer, Class<? extends AbstractSingleObjParser>>();

    public static void registerParser(int id, Class<? extends AbstractSingleObjParser> parserClass) {
        synchronized (sParsers) {
            sParsers.put(id, parserClass);
        }
    }

    /**
     * 用id登记的解析器类的(String)构造函数建解析器；id未登记时抛出异常。
     */
    public static AbstractSingleObjParser createParser(int id, String body) throws Exception {
        Class<? extends AbstractSingleObjParser> parserClass;
        synchronized (sParsers) {
            parserClass = sParsers.get(id);
        }
        return parserClass.getConstructor(String.class).newInstance(body);
    }
}
