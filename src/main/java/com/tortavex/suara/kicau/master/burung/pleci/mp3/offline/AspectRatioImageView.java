/*
 * Measures the image so that its content box takes the drawable's aspect ratio, scaled to fill the
 * room it is given. The constructor reads the fit bits, an optional ancestor id and two ratios
 * from the layout attributes. onMeasure first finds the room inside the padding, where an
 * unspecified side is unbounded. It may shrink that room to a fraction of the named ancestor's
 * size. It then scales the drawable to fit one or both sides and hands exact specs, with padding
 * added back, to ImageView; otherwise it falls back to ImageView's own measuring.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
	An ImageView subclass that budges its view dimensions to fit the inner drawable dimensions.
**/
public class AspectRatioImageView extends ImageView {
	/**
	 * When only fitWidth is set, the available width is kept and the height follows the drawable's
	 * ratio; when both are set, the drawable is scaled to fit inside both sides.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
		super(context, attributeSet, defaultStyle);
		final TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// Bit 1 fits the width, bit 2 fits the height.
		final int fitOrientation = attrs.getInt(R.styleable.AspectRatioImageView_fitOrientation, 0)
									& (1 | 2);
		fitWidth = (fitOrientation & 1) == 1;
		fitHeight = (fitOrientation & 2) == 2;
		// -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
		ratioViewId = attrs.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		// Both ratios default to 1.0, and the lookup is skipped when both stay at 1.0, even if an
		// ancestor id is given.
		widthRatio = attrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attrs.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// An unspecified side, as a scrolling parent gives, is unbounded.
		double width = specModeWidth == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : specWidth - paddingWidth;
		double height = specModeHeight == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : specHeight - paddingHeight;
		if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the view hierarchy until the ratio view is found.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				final View view = (View) parent;
				if (view.getId() == ratioViewId) {
					final ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A fixed layout size is preferred; match_parent and wrap_content are
						// negative, so the ancestor's last measured size is used instead.
						final int ratioViewWidth = params.width > 0 ? params.width : view.getMeasuredWidth();
						final int ratioViewHeight = params.height > 0 ? params.height : view.getMeasuredHeight();
						// Example: an ancestor 400 wide with widthRatio 0.5 and 20 of padding
						// gives 180, which caps the width only if the width is larger; a result of
						// zero or less is ignored.
						final double parentWidth = ratioViewWidth * widthRatio - paddingWidth;
						final double parentHeight = ratioViewHeight * heightRatio - paddingHeight;
						if (parentWidth > 0 && width > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					// Only the nearest ancestor with the id is used, even when its layout params
					// are null.
					break;
				}
			}
		}
		final Drawable draw = this.getDrawable();
		if (draw != null) {
			if (fitWidth && fitHeight) {
				final double dwidth = draw.getIntrinsicWidth();
				final double dheight = draw.getIntrinsicHeight();
				if (dwidth > 0 && dheight > 0 && (width < Double.POSITIVE_INFINITY || height < Double.POSITIVE_INFINITY)) {
					// The smaller factor keeps both sides within bounds; for example, width 300,
					// unbounded height and a 100x50 drawable give min(3, infinity) = 3, so the
					// content is 300x150.
					final double scale = Math.min(Math.abs(width / dwidth), Math.abs(height / dheight));
					// Adding 0.5 before the cast rounds a positive size to the nearest pixel.
					final int integerWidth = (int) (dwidth * scale + 0.5d);
					final int integerHeight = (int) (dheight * scale + 0.5d);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(integerWidth + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(integerHeight + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else {
					// Drawables without an intrinsic size report zero or less, and two unbounded
					// sides leave nothing to fit, so the normal measurement is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth){
				final double dwidth = draw.getIntrinsicWidth();
				if (dwidth > 0 && width < Double.POSITIVE_INFINITY) {
					// Example: a width of 200 and a 400x300 drawable give 200 * 300 / 400 = 150
					// for the height.
					final double scaledHeight = width * draw.getIntrinsicHeight() / dwidth;
					final int integerHeight = (int) (scaledHeight + 0.5d);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (width + 0.5d) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(integerHeight + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				final double dheight = draw.getIntrinsicHeight();
				if (dheight > 0 && height < Double.POSITIVE_INFINITY) {
					// Example: a height of 120 and an 80x40 drawable give 120 * 80 / 40 = 240 for
					// the width.
					final double scaledWidth = height * draw.getIntrinsicWidth() / dheight;
					final int integerWidth = (int) (scaledWidth + 0.5d);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(integerWidth + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (height + 0.5d) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// No fit bit is set, so the drawable does not change the measurement.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
