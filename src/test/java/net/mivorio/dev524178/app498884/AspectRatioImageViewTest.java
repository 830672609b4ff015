/*
 * Measures AspectRatioImageView directly with exact measure specs. Each view gets a 200x100
 * bitmap, so the image ratio is 2:1. The tests check how the adjust, parentId and ratio attributes
 * shape the measured size.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A bare Activity serves only as a context and as a window the views can be attached to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.getDrawable().setBounds(0, 0, 200, 100);
        return view;
    }

    private static int exactly(int size) {
        // EXACTLY specs, so any measured size other than the one offered comes from the view's own
        // measuring.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthWhenAdjustingWidth() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        // With adjust set to width, the 300 width at 2:1 gives a height of 150, and the offered
        // 1000 height is not used.
        view.measure(exactly(300), exactly(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideAnAncestorCappedByItsRatios() {
        FrameLayout parent = new FrameLayout(activity);
        // This is the id the parentId attribute names, so the view can find this layout as its
        // ancestor.
        parent.setId(android.R.id.content);
        // Only these layout params give the parent a size, since the parent is never measured or
        // laid out; at ratios of 0.5, 400 gives 200.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        // Added before measuring, so the lookup can walk up from the view to this parent.
        parent.addView(view);
        view.measure(exactly(300), exactly(300));
        // Capped to 200x200 by the ancestor, then the 2:1 image fits as 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With no ancestor of that id up to the window's root, nothing is capped.
        AspectRatioImageView uncapped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(uncapped);
        uncapped.measure(exactly(300), exactly(300));
        // Uncapped, the offered 300 width with the 2:1 image gives 300x150.
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
