/*
 * A push event record with five string fields that the property framework reads and writes by
 * name. getResourceClass builds a PropertyClass whose factory creates empty Events. Its map links
 * each name to an accessor that casts the Property to Event and reads or sets the matching field.
 * getRegisterName returns the same CLASS_NAME the PropertyClass is built with and that EventParser
 * names, so all three must stay equal.
 */
package com.talvetro.hiledou.push;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

public class Event extends Property {

	public static final String TYPE_START_APP = "START_APP";
	public static final String TYPE_BROWSER = "BROWSER";
	public static final String TYPE_DOWNLOAD = "DOWNLOAD";
	public static final String TYPE_PAGE = "PAGE";
	public static final String CLASS_NAME = "Event";
	public String event;
	public String title;
	public String id;
	public String desc;
	public String context;

	/**
	 * Builds a fresh PropertyClass, with new accessor objects, on every call.
	 */
	public static final PropertyClass getResourceClass() {
		@SuppressWarnings("serial")
		PropertyClass result = new PropertyClass(Event.class,
				Event.CLASS_NAME) {

			@Override
			public Property factory() {
				return new Event();
			}

		};

		HashMap<String, AbstractProperty> properties = result.properties;

		// The map key and the name passed to StringProperty are the same string, so change both
		// together when renaming a property. Each accessor's cast throws ClassCastException when
		// given a Property that is not an Event.
		properties.put("event", new StringProperty("event") {

			@Override
			public void set(Property obj, String val) {
				Event event = (Event) obj;
				event.event = val;
			}

			@Override
			public String get(Property obj) {
				Event event = (Event) obj;
				return event.event;
			}

		});

		properties.put("title", new StringProperty("title") {

			@Override
			public void set(Property obj, String val) {
				Event event = (Event) obj;
				event.title = val;
			}

			@Override
			public String get(Property obj) {
				Event event = (Event) obj;
				return event.title;
			}

		});

		properties.put("id", new StringProperty("id") {

			@Override
			public void set(Property obj, String val) {
				Event event = (Event) obj;
				event.id = val;
			}

			@Override
			public String get(Property obj) {
				Event event = (Event) obj;
				return event.id;
			}

		});

		properties.put("desc", new StringProperty("desc") {

			@Override
			public void set(Property obj, String val) {
				Event event = (Event) obj;
				event.desc = val;
			}

			@Override
			public String get(Property obj) {
				Event event = (Event) obj;
				return event.desc;
			}

		});

		properties.put("context", new StringProperty("context") {

			@Override
			public void set(Property obj, String val) {
				Event event = (Event) obj;
				event.context = val;
			}

			@Override
			public String get(Property obj) {
				Event event = (Event) obj;
				return event.context;
			}

		});

		return result;

	}

	@Override
	public String getRegisterName() {
		return CLASS_NAME;
	}

	private static final long serialVersionUID = 4497459853150186980L;

}
