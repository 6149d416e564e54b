package org.dratedor.virtual;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.dratedor.mail.Message;

/**
 * The criteria of one virtual folder search: a message is selected when it passes all of them.
 */
public class SelectFilters {
	private static Logger log = Logger.getLogger(SelectFilters.class.getName());

	private VirtualFilter[] filters;

	public SelectFilters(VirtualFilter[] filters) {
		// Cloned so that optimize does not reorder the caller's array.
		this.filters = filters.clone();
	}

	/**
	 * Orders the criteria by cost, so that the cheap ones rule a message out first.
	 */
	public void optimize() {
		Arrays.sort(filters, new Comparator<VirtualFilter>() {
			public int compare(VirtualFilter a, VirtualFilter b) {
				// Arrays.sort is stable for objects, so criteria of equal cost keep their given
				// order.
				return Integer.compare(a.getComplexity(), b.getComplexity());
			}
		});
		if (log.isDebugEnabled())
			log.debug("criteria in order: " + Arrays.toString(filters));
	}

	/**
	 * @return true when the message passes every criterion
	 */
	public boolean matches(Message item) {
		// Stops at the first failing criterion. An empty set selects every message.
		for (int i = 0; i < filters.length; i++) {
			if (!filters[i].filterMessage(item))
				return false;
		}
		return true;
	}
}
