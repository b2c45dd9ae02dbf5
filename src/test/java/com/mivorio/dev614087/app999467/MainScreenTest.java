/*
 * Robolectric checks on the launcher screen and the pieces it relies on. Tapping the website row
 * starts its activity, and Up on that screen returns to MainActivity with CLEAR_TOP set while the
 * screen finishes. AspectRatioImageView sizes itself from its image, its aspectKeep attribute and
 * a parent found by id, and Glide picks up the app's decode setting. JUnit makes a new instance
 * per test, so each test gets its own freshly set-up MainActivity.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setup() runs the activity through create, start and resume, so the list is populated when
     * the tests read it.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Taps the website screen's row on the main screen; returns the intent it starts. */
    private Intent tapWebsiteRow() {
        ListView list = main.findViewById(R.id.screen_list);
        String title = main.getString(R.string.Website756277_activity_title);
        // Compares adapter items with the title, so the adapter items are title strings. The tap
        // passes a null view and uses the position as id. With no match the method returns null,
        // and with several matches only the first started intent is returned.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        return shadowOf(main).getNextStartedActivity();
    }

    private static boolean showsUp(AppCompatActivity activity) {
        // True when the action bar shows the Up arrow.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void mainScreenOpensTappedScreen() {
        Intent intent = tapWebsiteRow();
        assertEquals("com.mivorio.dev614087.app999467.Website756277", intent.getComponent().getClassName());
        // Opening a screen leaves the launcher's own title as the app name.
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }

    @Test
    public void upReturnsToMainScreen() throws Exception {
        Intent intent = tapWebsiteRow();
        // The activity is built from the started intent so it receives the same extras the tap put
        // there.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        assertTrue(showsUp(screen));
        // The launcher itself offers no Up.
        assertFalse(showsUp(main));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up starts MainActivity with CLEAR_TOP set and finishes the screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aspectRatioImageViewSizesToItsImage() {
        FrameLayout parent = new FrameLayout(main);
        // Given the screen_list id so that the parentId attribute "@id/screen_list" resolves to
        // this 1000x200 parent.
        parent.setId(R.id.screen_list);
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 200));
        AspectRatioImageView keepBoth = new AspectRatioImageView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectKeep, "width|height").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.widthRatio, "0.9").addAttribute(R.attr.parentId, "@id/screen_list").build());
        AspectRatioImageView keepWidth = new AspectRatioImageView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectKeep, "width").build());
        // Both views get a 200x100 image, which is 2:1, and are added to the parent before being
        // measured at 480 exact width by at most 300 high.
        for (AspectRatioImageView view : new AspectRatioImageView[]{keepBoth, keepWidth}) {
            view.setImageDrawable(new BitmapDrawable(main.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
            parent.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        }
        // Both kept: limited to half the parent's 200 height, so 1:1 -> 200x100.
        assertEquals(200, keepBoth.getMeasuredWidth());
        assertEquals(100, keepBoth.getMeasuredHeight());
        // Width kept: the full 480 width, height follows 2:1.
        assertEquals(480, keepWidth.getMeasuredWidth());
        assertEquals(240, keepWidth.getMeasuredHeight());
        // In a vertical ScrollView the height comes UNSPECIFIED with size 0: it sets no limit,
        // the parent's still does.
        keepBoth.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The result is the same 200x100 as with the AT_MOST spec, so the parent-derived limit
        // alone decides it.
        assertEquals(200, keepBoth.getMeasuredWidth());
        assertEquals(100, keepBoth.getMeasuredHeight());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, hence the reflection. Glide.get builds or returns the
        // singleton, which must report PREFER_ARGB_8888 for the app's configuration to count as
        // applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
