/*
 * Holds one seek bar's value and range; the bar stores Value minus Min, and Label shows the value
 * in seconds.
 */
package com.bravivex.actif;

import android.view.View;
import android.widget.TextView;

public class SolatParam {
	public int param_id;
	public int Value;
	public int Min;
	public int Max;
	public TextView Label;
	public View view;

	public SolatParam(int min,int max,int value){

		this.Value=value;
		this.Min=min;
		this.Max=max;
	}
}
