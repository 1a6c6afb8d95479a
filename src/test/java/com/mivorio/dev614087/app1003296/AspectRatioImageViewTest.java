/*
 * Checks that AspectRatioImageView sizes itself from its drawable's shape when only the width is
 * fixed. A 100×50 bitmap has a 2:1 ratio, so an exact width of 200 with an UNSPECIFIED height
 * should measure to 200×100.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void anUnspecifiedHeightLetsTheWidthSetTheScale() {
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatchDimension, "width|height").build());
		view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// The height spec is UNSPECIFIED with size 0, so the only fixed dimension is the exact
		// width of 200. The expected height follows from the bitmap's ratio: 200 × 50 / 100 = 100.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
