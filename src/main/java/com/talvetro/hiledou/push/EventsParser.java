/*
 * Passes the response body to the single-object parser base and names Events.CLASS_NAME as the
 * class to build.
 */
package com.talvetro.hiledou.push;

import com.talvetro.lib.jsonparser.AbstractSingleObjParser;

public class EventsParser extends AbstractSingleObjParser {

	public EventsParser(String respBody) {
		super(respBody);
	}

	@Override
	protected String getClassName() {
		return Events.CLASS_NAME;
	}

}
