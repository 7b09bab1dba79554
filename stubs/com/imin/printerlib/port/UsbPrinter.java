// Stand-in for iMin's UsbPrinter (com.imin.printerlib, a ticket-printer device library, not
// served): this machine has no such printer, so the status says none is found and nothing prints.
package com.imin.printerlib.port;

import android.content.Context;

public class UsbPrinter {
	public UsbPrinter(Context context) {
	}

	public void initPrinter() {
	}

	// a negative status: no printer found
	public int getPrinterStatus() {
		return -1;
	}

	public void writePort(byte[] data, int length) {
	}
}
