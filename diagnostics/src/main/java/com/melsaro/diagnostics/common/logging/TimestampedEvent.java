/*
 * Pairs a description with a date, which defaults to the time of construction, and sorts events
 * newest first by negating the date comparison.
 */
package com.melsaro.diagnostics.common.logging;

import java.util.Date;

/**
 * 
 * Time stamped event. Events order from newest to oldest.
 * 
 */
public class TimestampedEvent implements Comparable {
	
	private String description;
	private Date date;
	
	public TimestampedEvent(String newDescription) {
		this(newDescription,new Date());
	}
	
	public TimestampedEvent(String newDescription,Date newDate) {
		description = newDescription;
		date = newDate;
	}
	
	public long getTimestamp() {
		return date.getTime();
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String newDescription) {
		description = newDescription;
	}
	
	public Date getDate() {
		return date;		
	}
	
	public int compareTo(Object o) {
		TimestampedEvent event = (TimestampedEvent) o;
		// Negating Date.compareTo puts the later date first: an event at 2000 ms compares below
		// one at 1000 ms.
		return -date.compareTo(event.getDate());
	}

}
