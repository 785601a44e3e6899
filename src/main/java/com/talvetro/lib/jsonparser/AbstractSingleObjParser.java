package com.talvetro.lib.jsonparser;

import com.talvetro.gc.property.Property;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 把服务器应答 {"error_code":0,"msg":"","result":{...}} 解析成一个Property对象。
 * 子类只需给出对象的注册名；由{@link ParserFactory}按解析器id以(String)构造。
 */
public abstract class AbstractSingleObjParser {

    private final String mBody;

    public AbstractSingleObjParser(String body) {
        mBody = body;
    }

    /**
     * 要建的对象的注册名，见Property#getRegisterName
     */
    protected abstract String getClassName();

    /**
     * 应答中承载对象的部分，默认是result
     */
    protected JSONObject getObject(JSONObject reply) {
        return (JSONObject) reply.get("result");
    }

    public Property parse() {
        return Property.fromJson(getClassName(), getObject((JSONObject) JSONValue.parse(mBody)));
    }
}
