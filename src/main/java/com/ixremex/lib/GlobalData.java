/*
 * Holds one bearing shared across threads; both accessors lock the same object, so a reader always
 * sees a completed write.
 */
package com.ixremex.lib;

public abstract class GlobalData 
{
	private static final Object lock = new Object();
	private static float bearing = 0.0f;

	public static void setBearing(float bearing2) 
	{
		synchronized(lock)
	    {
			bearing = bearing2;
	    }
	}
	
	public static float getBearing()
	{
		float local_value = 0.0f;
		
		synchronized(lock)
	    {
			local_value = bearing;
	    }
		
		return local_value;
	}
}
