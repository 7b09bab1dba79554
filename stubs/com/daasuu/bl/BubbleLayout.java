// Replacement for com.daasuu:BubbleLayout's BubbleLayout (not served): a FrameLayout drawn as a
// speech bubble (a rounded rectangle in the bubble colour, white at first) with a small arrow on
// its left or right side; its children are padded clear of the arrow.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
	private final float mArrowWidth;
	private final float mArrowHeight;
	private final float mArrowPosition;
	private final float mCornersRadius;
	private final int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();
	private ArrowDirection mArrowDirection = ArrowDirection.LEFT;

	public BubbleLayout(Context context) {
		this(context, null);
	}

	public BubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mArrowWidth = 8 * density;
		mArrowHeight = 8 * density;
		mArrowPosition = 12 * density;
		mCornersRadius = 8 * density;
		mPaddingLeft = getPaddingLeft();
		mPaddingTop = getPaddingTop();
		mPaddingRight = getPaddingRight();
		mPaddingBottom = getPaddingBottom();
		mPaint.setColor(Color.WHITE);
		setWillNotDraw(false);
		updatePadding();
	}

	public void setArrowDirection(ArrowDirection arrowDirection) {
		mArrowDirection = arrowDirection;
		updatePadding();
		invalidate();
	}

	public void setBubbleColor(int bubbleColor) {
		mPaint.setColor(bubbleColor);
		invalidate();
	}

	private void updatePadding() {
		int arrow = (int) mArrowWidth;
		if (mArrowDirection == ArrowDirection.LEFT)
			setPadding(mPaddingLeft + arrow, mPaddingTop, mPaddingRight, mPaddingBottom);
		else
			setPadding(mPaddingLeft, mPaddingTop, mPaddingRight + arrow, mPaddingBottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		float left = mArrowDirection == ArrowDirection.LEFT ? mArrowWidth : 0;
		float right = mArrowDirection == ArrowDirection.RIGHT ? width - mArrowWidth : width;
		float radius = Math.min(mCornersRadius, height / 2);
		float top = Math.min(mArrowPosition, Math.max(0, height - mArrowHeight));
		mPath.reset();
		mRect.set(left, 0, right, height);
		mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		if (mArrowDirection == ArrowDirection.LEFT) {
			mPath.moveTo(left, top);
			mPath.lineTo(0, top + mArrowHeight / 2);
			mPath.lineTo(left, top + mArrowHeight);
		} else {
			mPath.moveTo(right, top);
			mPath.lineTo(width, top + mArrowHeight / 2);
			mPath.lineTo(right, top + mArrowHeight);
		}
		mPath.close();
		canvas.drawPath(mPath, mPaint);
		super.onDraw(canvas);
	}
}
