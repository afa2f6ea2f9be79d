/*
 * Checks three library parts under Robolectric. AspectRatioImageView is measured against its fit
 * and width-ratio attributes with a 600x400 drawable, and the expected sizes are worked out from
 * that ratio. DetachingRecyclerView must lose its adapter when it is removed from the window. The
 * Glide module declared in the manifest must be GlideConfiguration and must leave Glide decoding
 * in ARGB_8888. Each test gets its own plain Activity, because JUnit makes a new instance of the
 * class for each test method.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * Built at field initialisation, so each test method works on its own fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures a 600x400 drawable in the view made from the given attributes, inside a 400 px
     * wide ratio view, with the given width spec and a 300 px exact height spec.
     */
    private View measure(String fit, String widthRatio, int widthSpec) {
        FrameLayout ratioView = new FrameLayout(activity);
        // The image view finds its ratio view by id, so the frame takes R.id.recycler and the
        // attribute points at it; the 400 px width below is what widthRatio multiplies.
        ratioView.setId(R.id.recycler);
        activity.setContentView(ratioView, new ViewGroup.LayoutParams(400, 1000));
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitOrientation, fit)
                .addAttribute(R.attr.ratioViewId, "@id/recycler");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        // The view is built from attributes alone, in the same way inflation from XML would build
        // it.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        ratioView.addView(view);
        // The height is always exactly 300, and only the width spec varies between cases.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static final int EXACTLY_300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);

    @Test
    public void aspectRatioImageViewSizesItselfFromItsAttributes() {
        // Fitting width keeps the 300 px width and derives the height as 300 * 400 / 600 = 200.
        View fitWidth = measure("width", null, EXACTLY_300);
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(200, fitWidth.getMeasuredHeight());

        // Fitting height keeps 300 px and derives the width as 300 * 600 / 400 = 450.
        View fitHeight = measure("height", null, EXACTLY_300);
        assertEquals(450, fitHeight.getMeasuredWidth());
        assertEquals(300, fitHeight.getMeasuredHeight());

        // With both flags set, the width-derived height of 200 fits inside 300, so the result
        // matches fitting width alone.
        View fitBoth = measure("width|height", null, EXACTLY_300);
        assertEquals(300, fitBoth.getMeasuredWidth());
        assertEquals(200, fitBoth.getMeasuredHeight());

        // the ratio view caps the width at 400 * 0.5 = 200, so the height is 200 * 400 / 600
        View capped = measure("width", "0.5", EXACTLY_300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());

        // a horizontally scrolling parent leaves the width unbounded, so the height alone scales
        View unbounded = measure("width|height", null, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 300 * 600 / 400 = 450.
        assertEquals(450, unbounded.getMeasuredWidth());
        assertEquals(300, unbounded.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is built with null data and callbacks; only its presence is checked.
        list.setAdapter(new TrackListAdapter(activity, null, null, null));
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, which is when it drops
        // the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheManifestsModule() throws Exception {
        // ManifestParser reads the Glide modules declared in the application manifest, and the
        // first one must be GlideConfiguration.
        assertTrue(new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0) instanceof GlideConfiguration);

        // Glide.get builds the instance for the application, and reflection reads its private
        // decodeFormat field to see the format that results.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
