// Replacement for com.pes.materialcolorpicker's ColorPickerCallback (not served): receives the
// colour chosen in a ColorPicker.
package com.pes.androidmaterialcolorpickerdialog;

import androidx.annotation.ColorInt;

public interface ColorPickerCallback {
	void onColorChosen(@ColorInt int color);
}
