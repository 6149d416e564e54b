/*
 * Settings for POP3 outgoing delivery; its connection gets port 110, and convert tags the settings
 * with the POP3 (out) type.
 */
package org.dratedor.server;

import java.util.Hashtable;

class Pop3OutServer
	extends OutgoingServer
{

	static final long serialVersionUID = -7515505811219022540L;

	public Pop3OutServer() {
	}

	protected SC makeServerConnection() {
		return new SC(this, 110, true, false);
	}

	void convert(Hashtable h) {
		super.convert(h);
		h.put("ServerType", Pop3OutDriver.TYPE);
	}

}
