/*
 * Application class that runs BravivexApplication's startup and adds nothing further.
 */
package com.bravivex.actif;

import com.bravivex.lib.BravivexApplication;

public class SolatApplication extends BravivexApplication{
	
	    @Override
	    public void onCreate() {
	        super.onCreate();
	    }
	}
