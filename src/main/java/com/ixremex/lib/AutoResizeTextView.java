package com.ixremex.lib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that binary-searches a font size to fit its box. Single-line text is fitted to the
 * width and then the height; multi-line text is fitted to the height.
 */
public class AutoResizeTextView extends AppCompatTextView {
    // Minimum text size for this text view
    private final int MIN_TEXT_SIZE = 10;

    // Maximum text size for this text view
    private final int MAX_TEXT_SIZE = 400;

    // Off screen paint and textview for text size calculations
    private TextView mTestView;
    private Paint mTestPaint;
    /**
     * Converts pixel sizes to sp, since sizes are searched in pixels.
     */
    private float mScaledDensityFactor;

    // State variable for whether or not to size single line text to fit
    // height
    private boolean mSingleLine = false;

    // Debug tag
    private static final String TAG = "AutoResizeTextView";

    // Specific text size repetition threshold for resize completion
    private final float mThreshold = 0.5f;

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	private void init(final Context context, AttributeSet attrs) {
		mScaledDensityFactor = context.getResources().getDisplayMetrics().scaledDensity;
		mTestView = new TextView(context);
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());

		// One-shot listener. The first layout fits the text with old sizes 0,0 so the check in
		// onSizeChanged passes, and then the listener removes itself.
		final ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				removeOnGlobalLayoutListener(AutoResizeTextView.this,this);
			}
		});
	}

	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

	 @SuppressWarnings("deprecation")
	    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
	        // Below API 16 only the older method name exists.
	        if (Build.VERSION.SDK_INT < 16) {
	            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	        } else {
	            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	        }
	    }
   
	/**
	 * Searched sizes are pixels, applied as sp after dividing by scaledDensity. For example, 48 px
	 * at a density of 2 gives 24 sp.
	 */
	private void refitText(String text, int textWidth, int textHeight) {
		
		setMaxWidth(textWidth);
		int targetWidth = textWidth -  this.getPaddingLeft() - this.getPaddingRight();
        int targetHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();

        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(targetWidth, targetHeight);
        mTestView.setLayoutParams(layout);
        // The max width caps measurement even when the measure spec is unspecified, so multi-line
        // text wraps at the target width and its height counts every line.
        mTestView.setMaxWidth(targetWidth);
		
		float lowerTextSize = MIN_TEXT_SIZE;
		float upperTextSize = MAX_TEXT_SIZE;

		float textSize  = MIN_TEXT_SIZE;
		
		if (mSingleLine) {
			float scaleFactor = mScaledDensityFactor;
			// Step 1: binary search the best text size according to the view width
			while ((upperTextSize - lowerTextSize) > mThreshold) {
				
				float midSize = (upperTextSize + lowerTextSize) / 2f; // try in the middle
				
				mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, midSize/scaleFactor);
				mTestView.setText(text);
				// An unspecified spec measures the text's natural width instead of clamping it to
				// the view.
				mTestView.measure(0, 0);
				if (mTestView.getMeasuredWidth() >= targetWidth) // too wide
					upperTextSize = midSize;
				else 
					lowerTextSize = midSize;
			}
			// The lower bound is the largest size known to fit, or MIN_TEXT_SIZE if none did.
			textSize = lowerTextSize;
			
				// Step 2: check if textSize is good for the view height
			    mTestView.measure(0, 0);
				if (mTestView.getMeasuredHeight() > targetHeight) // too tall
				{
					
					// The height pass can only shrink: it searches between MIN_TEXT_SIZE and the
					// size that fitted the width.
					upperTextSize = textSize;
					lowerTextSize = MIN_TEXT_SIZE;
					while ((upperTextSize - lowerTextSize) > mThreshold) 
					{
						float midSize = (upperTextSize + lowerTextSize) / 2f; // try in the middle
						
						mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, midSize/scaleFactor);
						mTestView.setText(text);
						mTestView.measure(0, 0);
						
						if (mTestView.getMeasuredHeight() >= targetHeight) // too tall
							upperTextSize = midSize;
						else
							lowerTextSize = midSize;
					}
					textSize = lowerTextSize;
				}
				
		} 
		else
		{
			float scaleFactor = mScaledDensityFactor;
			
			// Binary search the best text size according to the view height
			while ((upperTextSize - lowerTextSize) > mThreshold) 
			{
				textSize = (upperTextSize + lowerTextSize) / 2f; // try in the middle				
				mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize/scaleFactor);
				mTestView.setText(text);
				mTestView.measure(0, 0);
				
				if (mTestView.getMeasuredHeight() >= targetHeight) // too tall
					upperTextSize = textSize;
				else
					lowerTextSize = textSize;
			}
			textSize = upperTextSize = lowerTextSize;
			// The paint takes pixel sizes for measureText.
			mTestPaint.setTextSize(textSize);
			
			List<String> resWords = new ArrayList<String>();
	        String[] word = text.split(" ");
	   
	        for (String values : word) {
	            Log.i("tag", "Word: " + values);
	            resWords.add(values);

	        }
			for(String word_item : resWords){
				float step = mTestPaint.measureText(word_item);
				if(step >= targetWidth){ // this word alone is wider than the view
					List<String> brokenLines = new ArrayList<String>();
					}
				}
			
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / mScaledDensityFactor);
	}
	
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Refits only when the size actually changed.
		if (w != oldw || h != oldh) {
			refitText(this.getText().toString(), w, h);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// If size hasn't been set, don't attempt to resize (which will fail).
		final int width = getWidth();
		final int height = getHeight();
		// With no size yet or empty text, the text is set without refitting.
		if (width > 0 && height > 0 && !text.equals(""))
			refitText(text.toString(), width, height);

		// Now borrow the superclass behavior to set the text.
		super.setText(text, type);		

	
	}

	@Override
	public void setMaxLines(int maxlines) {
		// Any value other than 1 throws.
		if (maxlines != 1) {
			throw new UnsupportedOperationException(
					"MaxLines != 1 are not implemented in AutoFitText yet, use TextView instead");
		}

		setSingleLine(true);
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		// The flag selects the single-line branch in refitText.
		mSingleLine = singleLine;
		super.setSingleLine(singleLine);
	}

}
