// Replacement for the robobunny SeekBarPreference (not served): a Preference whose value is an
// int chosen with a SeekBar between android:min (default 0) and android:max (default 100). The
// value is stored as its decimal string, as its readers (SolatTimeOffset, DSolatCalc) read it
// with getString.
package com.robobunny;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	// sorted by id, as obtainStyledAttributes needs
	private static final int[] ATTRS = {android.R.attr.max, android.R.attr.min};
	private final int mMin;
	private final int mMax;
	private int mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mMax = a.getInt(0, 100);
		mMin = a.getInt(1, 0);
		a.recycle();
	}

	public void setValue(int value) {
		mValue = value;
		persistString(String.valueOf(value));
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mValue = Integer.parseInt(getPersistedString(String.valueOf(mValue)));
		} else {
			mValue = (Integer) defaultValue;
			persistString(String.valueOf(mValue));
		}
	}

	// the usual title and summary, with a row below: the SeekBar and the value
	@Override
	protected View onCreateView(ViewGroup parent) {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, 0, pad, pad / 2);
		row.addView(new SeekBar(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(new TextView(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(row);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		LinearLayout row = (LinearLayout) ((LinearLayout) view).getChildAt(1);
		SeekBar seekBar = (SeekBar) row.getChildAt(0);
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(mMax - mMin);
		seekBar.setProgress(mValue - mMin);
		seekBar.setOnSeekBarChangeListener(this);
		((TextView) row.getChildAt(1)).setText(String.valueOf(mValue));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			return;
		int value = mMin + progress;
		if (callChangeListener(value)) {
			mValue = value;
			persistString(String.valueOf(value));
		} else {
			seekBar.setProgress(mValue - mMin);
		}
		TextView valueText = (TextView) ((ViewGroup) seekBar.getParent()).getChildAt(1);
		valueText.setText(String.valueOf(mValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
