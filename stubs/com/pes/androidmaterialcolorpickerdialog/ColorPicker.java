// Replacement for com.pes.materialcolorpicker's ColorPicker (not served): a dialog with a preview
// and one SeekBar each for alpha, red, green and blue, starting at the given colour; its OK button
// hands the chosen ARGB colour to the callback (which dismisses the dialog).
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {
	private static final String[] LABELS = {"A", "R", "G", "B"};
	private final int[] mValues = new int[4];	// alpha, red, green, blue: 0..255
	private final SeekBar[] mBars = new SeekBar[4];
	private final TextView[] mValueTexts = new TextView[4];
	private View mPreview;
	private ColorPickerCallback mCallback;

	public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
		super(activity);
		mValues[0] = clamp(alpha);
		mValues[1] = clamp(red);
		mValues[2] = clamp(green);
		mValues[3] = clamp(blue);
	}

	public void setCallback(ColorPickerCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		int pad = dp(16);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		mPreview = new View(context);
		root.addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(context);
			label.setText(LABELS[i]);
			row.addView(label, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(mValues[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			row.addView(mBars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			mValueTexts[i] = new TextView(context);
			mValueTexts[i].setText(String.valueOf(mValues[i]));
			row.addView(mValueTexts[i], new LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.WRAP_CONTENT));
			root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null)
					mCallback.onColorChosen(getColor());
			}
		});
		root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		for (int i = 0; i < 4; i++) {
			if (mBars[i] == seekBar) {
				mValues[i] = progress;
				mValueTexts[i].setText(String.valueOf(progress));
			}
		}
		mPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private int getColor() {
		return Color.argb(mValues[0], mValues[1], mValues[2], mValues[3]);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private int dp(int value) {
		return (int) (value * getContext().getResources().getDisplayMetrics().density);
	}
}
