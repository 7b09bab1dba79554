// Stand-in for Posin's Printer (com.posin.device, a ticket-printer device library, not served):
// this machine has no such printer, so newInstance fails and nothing prints.
package com.posin.device;

import java.io.IOException;
import java.io.OutputStream;

public class Printer {
	private Printer() {
	}

	public static Printer newInstance() throws IOException {
		throw new IOException("no printer found");
	}

	public OutputStream getOutputStream() {
		throw new IllegalStateException("no printer");
	}

	public void close() {
	}
}
