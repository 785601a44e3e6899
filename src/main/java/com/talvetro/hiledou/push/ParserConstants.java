/*
 * Integer type codes for Event, Events and a service configuration.
 */
package com.talvetro.hiledou.push;

public class ParserConstants {
	//Event.java
	public final static int TYPE_EVENT = 125;
	//Events.java
	public final static int TYPE_EVENTS = 126;
	public final static int TYPE_SERVICE_CONFIG = 129;
}
