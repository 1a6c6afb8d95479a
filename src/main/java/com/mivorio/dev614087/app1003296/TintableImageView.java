/*
 * Shows an image tinted by a color state list, applied as a color filter in the color that matches
 * the view's current drawable state. The tint comes either from the tint XML attribute at
 * construction or from setTintList. drawableStateChanged re-applies it so that pressed or focused
 * colors follow the view.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A tintable ImageView view.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * Blend mode used for every tint until setTintList replaces it; SRC_IN keeps the drawable's
	 * shape and alpha and replaces its color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (tintList != null) {
			// If no entry matches the current state, color 0 (transparent) is used.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (context != null) {
			TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
			try {
				int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id is preferred so that AppCompatResources can resolve selector XML;
				// otherwise a literal color is read, and when the attribute is absent tintList
				// stays null and no filter is set.
				tintList = tintResId != 0 ? AppCompatResources.getColorStateList(context, tintResId) : a.getColorStateList(R.styleable.TintableImageView_tint);

				applyTint();
			} catch (Resources.NotFoundException ignored) {
			} finally {
				// Runs in finally so the typed array is returned even when a missing resource
				// throws.
				a.recycle();
			}
		}
	}

	public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
