/*
 * Holds a list of Event objects and a timestamp, which the property framework reaches under the
 * names "events" and "t". getResourceClass builds the PropertyClass that EventsParser names
 * through CLASS_NAME. That class has a factory for empty Events objects and accessors that cast to
 * Events.
 */
package com.talvetro.hiledou.push;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.LongProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.HashMap;
import java.util.List;

public class Events extends Property {

	public static final String CLASS_NAME = "Events";

	public List<Event> eventList;
	public long timestamp;

	@Override
	public String getRegisterName() {
		return CLASS_NAME;
	}

	@SuppressWarnings("unchecked")
	public static PropertyClass getResourceClass() {
		PropertyClass result = new PropertyClass(Events.class,
				Events.CLASS_NAME) {

			@Override
			public Property factory() {
				return new Events();
			}
		};
		HashMap<String, AbstractProperty> properties = result.properties;
		// The array's element class is named Event.CLASS_NAME. The unchecked cast in set assumes
		// every element is an Event, and a mismatch only shows when a list item is read.
		properties.put("events", new ArrayProperty(Event.CLASS_NAME) {

			@Override
			public void set(Property obj, List<?> v) {
				Events eventList = (Events) obj;
				eventList.eventList = (List<Event>) v;
			}

			@Override
			public List<?> get(Property obj) {
				Events eventList = (Events) obj;
				return eventList.eventList;
			}

		});

		properties.put("t", new LongProperty("t") {

			@Override
			public void set(Property obj, long val) {
				Events eventList = (Events) obj;
				eventList.timestamp = val;
			}

			@Override
			public long get(Property obj) {
				Events eventList = (Events) obj;
				return eventList.timestamp;
			}

		});
		return result;

	}

	private static final long serialVersionUID = 2327545795593882750L;

}
