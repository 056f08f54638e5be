package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Stretches an image horizontally and/ or vertically to fit, maintaining the original aspect ratio.
 * Will allow scaling up/ down.
 * <p>
 * The available size can be limited to a ratio of the size of an ancestor view, specified using attributes within
 * the XML.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		final int flags = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
		this.matchWidth = (flags & 0x01) == 0x01;
		this.matchHeight = (flags & 0x02) == 0x02;

		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// if a parent has been set, and the ratios are not both 1
		if ((ratioParentId != -1) && !(widthRatio == 1.0 && heightRatio == 1.0)) {

			// find the parent; the walk ends at the window's root, whose parent is no View
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// use the specific size if it's explicitly set, or the measured size otherwise
						final double parentMaxWidth;
						if (params.width > 0) {
							parentMaxWidth = params.width * widthRatio - paddingWidth;
						} else {
							parentMaxWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						final double parentMaxHeight;
						if (params.height > 0) {
							parentMaxHeight = params.height * heightRatio - paddingHeight;
						} else {
							parentMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						// limit the fit to that ratio if it's smaller
						if ((parentMaxWidth > 0) && (maxWidth > parentMaxWidth)) {
							maxWidth = parentMaxWidth;
						}
						if ((parentMaxHeight > 0) && (maxHeight > parentMaxHeight)) {
							maxHeight = parentMaxHeight;
						}
					}
					break;
				} else {
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				final double width = d.getIntrinsicWidth();
				final double height = d.getIntrinsicHeight();
				if ((width > 0) && (height > 0)) {
					final double scale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + width * scale) + paddingWidth,
					        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + height * scale)
					        + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double width = d.getIntrinsicWidth();
				if (width > 0) {
					final int height = (int) (0.5 + (maxWidth) * d.getIntrinsicHeight() / width) + paddingHeight;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double height = d.getIntrinsicHeight();
				if (height > 0) {
					final int width = (int) (0.5 + (maxHeight) * d.getIntrinsicWidth() / height) + paddingWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
