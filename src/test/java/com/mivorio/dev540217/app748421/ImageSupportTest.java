package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSupportTest
{
	@Test
	public void glideAppliesTheManifestModule() throws Exception
	{
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// Glide 3.7.0 decodes to RGB_565 unless a module asks for better.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawable()
	{
		// width only: a 150x100 drawable at width 300 gives height 200
		assertMeasures("width", 150, 100, 300, 1000, 300, 200);
		// height only: the mirror
		assertMeasures("height", 150, 100, 1000, 200, 300, 200);
		// both: a 100x100 drawable fits a 300x200 box as 200x200
		assertMeasures("width|height", 100, 100, 300, 200, 200, 200);
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor()
	{
		// The README example: a 300x400 frame, heightRatio 0.5 caps the box at 300x200, so a square drawable is 200x200.
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout frame = new FrameLayout(context);
		frame.setId(R.id.music_controls);
		frame.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjustToDrawable, "width|height")
			.addAttribute(R.attr.parentId, "@id/music_controls")
			.addAttribute(R.attr.heightRatio, "0.5").build());
		view.setImageDrawable(sized(100, 100));
		frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());

		// In a window where no ancestor has that id, the walk ends at the top view and nothing caps the box.
		Activity activity = Robolectric.setupActivity(Activity.class);
		frame.removeView(view);
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	private static ShapeDrawable sized(int width, int height)
	{
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static void assertMeasures(String flags, int dw, int dh, int w, int h, int expectW, int expectH)
	{
		Context context = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = new AspectRatioImageView(context,
			Robolectric.buildAttributeSet().addAttribute(R.attr.adjustToDrawable, flags).build());
		view.setImageDrawable(sized(dw, dh));
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		assertEquals(flags + " width", expectW, view.getMeasuredWidth());
		assertEquals(flags + " height", expectH, view.getMeasuredHeight());
	}
}
