package com.ixremex.lib;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

// Pauses the azan while a call rings or is in progress and resumes it when the call ends
public class ListenToPhoneState extends PhoneStateListener {
	private AzanPlayCore service;
	private boolean in_call = false;

	public ListenToPhoneState(AzanPlayCore service) {
		this.service = service;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				in_call = true;
				service.waitForPhoneCall(true);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (in_call) {
					in_call = false;
					service.waitForPhoneCall(false);
				}
				break;
		}
	}
}
