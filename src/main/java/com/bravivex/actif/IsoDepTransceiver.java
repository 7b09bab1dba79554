package com.bravivex.actif;

import android.nfc.tech.IsoDep;

import java.io.IOException;

// Talks to an ISO-DEP (ISO 14443-4) card found by the NFC reader: selects the application by its
// AID and hands the card's answer to the listener
public class IsoDepTransceiver implements Runnable {

	public interface OnMessageReceived {
		void onMessage(byte[] message);
		void onError(Exception exception);
	}

	private static final byte[] CLA_INS_P1_P2 = { 0x00, (byte) 0xA4, 0x04, 0x00 };
	private static final byte[] AID = { (byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 };

	private IsoDep isoDep;
	private OnMessageReceived onMessageReceived;

	public IsoDepTransceiver(IsoDep isoDep, OnMessageReceived onMessageReceived) {
		this.isoDep = isoDep;
		this.onMessageReceived = onMessageReceived;
	}

	private byte[] createSelectAidApdu(byte[] aid) {
		byte[] result = new byte[6 + aid.length];
		System.arraycopy(CLA_INS_P1_P2, 0, result, 0, CLA_INS_P1_P2.length);
		result[4] = (byte) aid.length;
		System.arraycopy(aid, 0, result, 5, aid.length);
		result[result.length - 1] = 0;
		return result;
	}

	@Override
	public void run() {
		try {
			isoDep.connect();
			byte[] response = isoDep.transceive(createSelectAidApdu(AID));
			onMessageReceived.onMessage(response);
			isoDep.close();
		} catch (IOException e) {
			onMessageReceived.onError(e);
		}
	}
}
