/*
 * Passes the response body to the single-object parser base and names Event.CLASS_NAME as the
 * class to build.
 */
package com.talvetro.hiledou.push;

import com.talvetro.lib.jsonparser.AbstractSingleObjParser;

public class EventParser extends AbstractSingleObjParser {

	public EventParser(String respBody) {
		super(respBody);
	}

	@Override
	protected String getClassName() {
		return Event.CLASS_NAME;
	}

}
