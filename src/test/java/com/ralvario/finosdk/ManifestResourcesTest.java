/*
 * Checks that the manifest and resources load together: the two named components are declared as
 * activities, the application theme is AppCompat Light NoActionBar, and the main transaction
 * layout inflates under that theme with toolbar, pager and button of the expected view classes.
 */
package com.ralvario.finosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The manifest, the AppCompat theme and the resource apk that aapt builds load together. */
@RunWith(RobolectricTestRunner.class)
public class ManifestResourcesTest {

    @Test
    public void manifestDeclaresTheScreensAndLayoutsInflateUnderItsTheme() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        Set<String> activities = new HashSet<>();
        for (ActivityInfo activity : info.activities) {
            activities.add(activity.name);
        }
        assertTrue(activities.contains("com.ralvario.finosdk.activity.MainTransactionActivity"));
        // The test expects this fragments-package class to be declared among the activities, and
        // checks it as it stands.
        assertTrue(activities.contains("com.ralvario.finosdk.fragments.BTDiscoveryFragment"));

        int theme = context.getApplicationInfo().theme;
        assertEquals(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar, theme);

        // AppCompat widgets such as Toolbar need an AppCompat theme to inflate, hence the wrapper.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, theme));
        // A null parent inflates the layout without attaching it or taking layout parameters from
        // a root.
        View main = inflater.inflate(R.layout.act_main_transaction, null);
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(main.findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(main.findViewById(R.id.bt_nxt) instanceof Button);
    }
}
