/*
 * Thread-safe FIFO of events: push and pop lock on this object, and popEvent returns null once
 * empty.
 */
package com.gardetec;

import java.util.LinkedList;
import java.util.Queue;

public class EventQueue {
	private Queue<EventParams> eventQueue = null;
	
	public EventQueue() {
		eventQueue = new LinkedList<EventParams>();
	}
	
	public void pushEvent(EventParams params) {
		synchronized (this) {
			eventQueue.offer(params);
		}
	}
	
	public EventParams popEvent() {
		synchronized (this) {
			return eventQueue.poll();
		}
	}
}
