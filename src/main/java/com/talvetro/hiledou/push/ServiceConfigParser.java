/*
 * Ties the single-object JSON parser base to ServiceConfig by returning its registered class name.
 */
package com.talvetro.hiledou.push;

import com.talvetro.lib.jsonparser.AbstractSingleObjParser;

public class ServiceConfigParser extends AbstractSingleObjParser {

    public ServiceConfigParser(String data) {
        super(data);
    }

    @Override
    protected String getClassName() {
        return ServiceConfig.CLASS_NAME;
    }
}
