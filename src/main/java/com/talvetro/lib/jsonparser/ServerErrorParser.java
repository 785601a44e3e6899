package com.talvetro.lib.jsonparser;

import com.talvetro.lib.internal.ServerError;

import org.json.simple.JSONObject;

/**
 * 把应答外层的error_code和msg解析成ServerError。
 */
public class ServerErrorParser extends AbstractSingleObjParser {

    public ServerErrorParser(String body) {
        super(body);
    }

    @Override
    protected String getClassName() {
        return ServerError.CLASS_NAME;
    }

    @Override
    protected JSONObject getObject(JSONObject reply) {
        return reply;
    }
}
