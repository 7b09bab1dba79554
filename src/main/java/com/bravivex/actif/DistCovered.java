/*
 * Holds timing and distance values as package-visible fields, without behaviour.
 */
package com.bravivex.actif;

public class DistCovered {
	long    time_now;
    long    time_diff=0;


		double  dist_diff=0;


	long last_time_start_first;
}
