/*
 * Measures AspectRatioImageView under different measure specs and checks the result against its
 * drawable's aspect ratio. Each test builds the view from an attribute set like the one a layout
 * would give, calls measure directly and compares width and height together.
 */
package com.privano.song.devpersia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with the given adjust flags showing a 200x100 drawable. */
    private AspectRatioImageView view(String adjust, int padding) {
        // The adjust flags are passed as an attribute string, the way a layout file would set
        // them.
        AspectRatioImageView v = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        GradientDrawable d = new GradientDrawable();
        // The 200x100 drawable fixes a 2:1 ratio for every test.
        d.setSize(200, 100);
        v.setImageDrawable(d);
        v.setPadding(padding, padding, padding, padding);
        return v;
    }

    private static void assertSize(View v, int width, int height) {
        // Comparing "WxH" strings puts both sizes in one failure message.
        assertEquals(width + "x" + height, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void widthSetsHeight() {
        AspectRatioImageView v = view("width", 0);
        v.measure(spec(300, MeasureSpec.EXACTLY), spec(0, MeasureSpec.UNSPECIFIED));
        // A width of 300 at 2:1 gives a height of 300 × 100 / 200 = 150.
        assertSize(v, 300, 150);
    }

    @Test
    public void heightSetsWidth() {
        AspectRatioImageView v = view("height", 0);
        v.measure(spec(0, MeasureSpec.UNSPECIFIED), spec(300, MeasureSpec.EXACTLY));
        // The unspecified width has no limit, so a height of 300 gives a width of 600.
        assertSize(v, 600, 300);
    }

    @Test
    public void bothFitInsideThePadding() {
        // Limits 980x140 inside padding 10: scale 1.4 gives 280x140, plus the padding.
        AspectRatioImageView v = view("width|height", 10);
        // The scale is the smaller of 980 / 200 = 4.9 and 140 / 100 = 1.4, so the height limit
        // decides.
        v.measure(spec(1000, MeasureSpec.AT_MOST), spec(160, MeasureSpec.AT_MOST));
        assertSize(v, 300, 160);
    }

    @Test
    public void namedAncestorCapsTheSize() {
        // The example layout: 400dp frame, widthRatio 0.5, padding 10dp, a 24x24 px drawable.
        FrameLayout root = new FrameLayout(context);
        // root only supplies the layout params; the frame is not attached to it.
        View frame = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_image_example, root, false);
        frame.measure(spec(400, MeasureSpec.EXACTLY), spec(300, MeasureSpec.EXACTLY));
        // 400 × 0.5 = 200 caps the width, and the square drawable makes the height match it.
        assertSize(frame.findViewById(R.id.aspect_ratio_image), 200, 200);
    }
}
