package org.dratedor.util;

import java.util.Vector;

public class Queue extends Vector {
	public Queue() {
		super();
	}
	
	/**
	 * Get an element off the queue.
	 *
	 * This will return null if we are interrupted.
	 */
	public synchronized Object get() {
		while( this.size() == 0 ) {
			try {
				// Loops because a wakeup does not guarantee an element. Interruption returns null,
				// which a caller cannot tell from a queued null.
				wait();
			} catch( InterruptedException x ) {
				return null;
			}
		}
		Object res = this.elementAt(0);
		this.removeElementAt(0);
		return res;
	}
	
	/**
	 * Get an element off the queue, waiting a given number of milliseconds.
	 */
	public synchronized Object get(long timeout) {
		if( this.size() == 0 ) {
			try {
				// Waits at most once. Still empty after the timeout means null.
				wait(timeout);
			} catch( InterruptedException x ) {
				return null;
			}
			if( this.size() == 0 ) {
				return null;
			}
		}
		Object res = this.elementAt(0);
		this.removeElementAt(0);
		return res;
	}

	/**
	 * Get the next element in the queue without removing it.
	 */
	public synchronized Object peek() {
		if( this.size() == 0 ) {
			try {
				wait();
			} catch( InterruptedException x ) {
				return null;
			}
		}
		return this.elementAt(0);
	}
	
	/**
	 * Put an element at the end of the queue.
	 */
	public synchronized void put(Object o) {
		this.addElement(o);
		// Wakes a single waiting getter per element added.
		notify();
	}
	
	/**
	 * If the queue doesn't contain the element, add it at the end.
	 */
	public synchronized void putUnique(Object o) {
		// contains compares with equals, not identity.
		if( !this.contains(o) ) {
			this.put(o);
		}
	}
}
