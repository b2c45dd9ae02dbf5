/*
 * An ImageView that colors its image with a color filter taken from a color state list, so
 * pressed, selected or other drawable states can each show their own tint. The list comes from the
 * view's tint attribute at construction, can be replaced later through setTintList, and is applied
 * again for the current drawable state whenever that state changes.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * This is the default blend until setTintList supplies another. SRC_IN keeps the image's alpha
	 * but replaces its colors with the tint color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadTintAttributes(context, attrs, defStyle);
	}

	/**
	 * Does nothing without a tint list. Transparent is used when no state in the list matches.
	 */
	private void applyTint()
	{
		if (this.tintList != null)
		{
			setColorFilter(this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), this.tintMode);
		}
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		if (context != null)
		{
			try
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A nonzero resource id means the attribute named a color or color-state-list
				// resource, which AppCompatResources resolves. Zero means the attribute is absent
				// or holds a literal color, which getColorStateList reads directly.
				int colorId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (colorId != 0)
				{
					this.tintList = AppCompatResources.getColorStateList(context, colorId);
				}
				else
				{
					this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
				return;
			}
			catch (Resources.NotFoundException e)
			{
				// Failure trying to set attributes. Do nothing.
			}
		}
	}

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		// Passing null removes the tint by clearing the filter. The mode is stored in either case.
		if (tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can change color between states, so a single-color list is not
		// applied again on every state change.
		if (this.tintList != null && this.tintList.isStateful())
		{
			applyTint();
		}
	}
}
