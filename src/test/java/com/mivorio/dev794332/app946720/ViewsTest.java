/*
 * Checks three custom views by measuring them or attaching and detaching them in a plain Activity.
 * First it checks how AspectRatioImageView sizes itself from its fit mode and ratios. Then it
 * checks how many columns ColumnGridLayoutManager picks for the screen set by each test's
 * qualifiers. Last it checks when DetachingRecyclerView lets go of its adapter. Each image view
 * gets a 200x100 bitmap, so every expected size follows a 2:1 width to height. Each one also names
 * android:id/text1 as its ratio ancestor. The measure helper feeds the specs directly, and the
 * grid and detach tests idle the main looper so layout has run before they read results.
 */
package com.mivorio.dev794332.app946720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView imageView(String fitMode, String widthRatio, String heightRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, fitMode)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.ratioParent, "@android:id/text1")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 200x100 bitmap gives a 2:1 shape, which every expected size below relies on.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static void measure(View view, int width, int widthMode, int height, int heightMode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void aspectRatioImageViewKeepsItsDrawablesRatio() {
		AspectRatioImageView matchWidth = imageView("width", "1", "1");
		// An exact width of 400 with a free height gives 400 / 2 = 200 high.
		measure(matchWidth, 400, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
		assertEquals(400, matchWidth.getMeasuredWidth());
		assertEquals(200, matchWidth.getMeasuredHeight());

		AspectRatioImageView matchHeight = imageView("height", "1", "1");
		// An exact height of 50 gives a width of 50 * 2 = 100.
		measure(matchHeight, 0, MeasureSpec.UNSPECIFIED, 50, MeasureSpec.EXACTLY);
		assertEquals(100, matchHeight.getMeasuredWidth());
		assertEquals(50, matchHeight.getMeasuredHeight());

		AspectRatioImageView both = imageView("width|height", "1", "1");
		// A width of 400 would need a height of 200, over the 100 allowed, so the height decides:
		// 100 high and 200 wide.
		measure(both, 400, MeasureSpec.AT_MOST, 100, MeasureSpec.AT_MOST);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewStaysWithinTheNamedAncestorTimesItsRatios() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.text1);
		// A 300x300 ancestor with width ratio 0.5 and height ratio 1 caps the view at 150 wide and
		// 300 high. Within those caps, a 2:1 shape is 150 wide and 75 high.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AspectRatioImageView view = imageView("width|height", "0.5", "1");
		parent.addView(view);
		// The 1000 limits allow more than the ancestor does, so the 150 must come from the
		// ancestor.
		measure(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(75, view.getMeasuredHeight());

		// shown in a window with no such ancestor, the walk ends at the window's root and nothing limits it
		AspectRatioImageView shown = imageView("width|height", "0.5", "1");
		activity.setContentView(shown);
		measure(shown, 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
		// Without an ancestor cap, the 400 spec bounds the width, and the 2:1 shape gives a height
		// of 200.
		assertEquals(400, shown.getMeasuredWidth());
		assertEquals(200, shown.getMeasuredHeight());
	}

	private RecyclerView showGrid() {
		RecyclerView recyclerView = new RecyclerView(activity);
		// The grid starts from two columns; the grid tests read how many it ends with.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		activity.setContentView(recyclerView);
		// Idling runs the pending layout pass, so the width and the column count are settled
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	@Test
	@Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
	public void columnGridPicksTheColumnWidthNearestTheReference() {
		RecyclerView recyclerView = showGrid();
		// The 1200dp width at mdpi is 1200px, which is the width the column choice is made from.
		assertEquals(1200, recyclerView.getWidth());
		// 360px reference / 2 columns = 180px; 1200px / 7 columns = 171px is the nearest
		assertEquals(7, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());

		// shown again, it counts from the given two columns, not from the seven it picked
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recyclerView);
		// The view is laid out again after being reattached, and it must arrive at the same seven
		// columns.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw360dp-w600dp-h360dp-mdpi")
	public void columnGridKeepsTheGivenCountWithoutAdaptiveColumns() {
		RecyclerView recyclerView = showGrid();
		// At 600px wide with sw360dp, the column count stays at the two given.
		assertEquals(2, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
		// A one-item adapter with empty views is just enough to attach the list and lay it out.
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		root.addView(recyclerView);
		// After idling, the list is in the window and laid out while it still holds its adapter.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(recyclerView.getAdapter());
		root.removeView(recyclerView);
		// The adapter is gone right after removeView, with no idle in between, so it is released
		// as the view leaves the window.
		assertNull(recyclerView.getAdapter());
	}
}
