/*
 * Checks that MainActivity, when Instance has not been initialised, finishes and starts
 * LoginActivity. setUp saves Instance's private static initialized flag by reflection and then
 * clears it, and tearDown writes the saved value back.
 */
package com.lanrolor.voxcomobile.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanrolor.voxcomobile.activities.login.LoginActivity;
import com.lanrolor.voxcomobile.activities.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstanceTest {

    /** The flag is static and outlives a test in the same sandbox; it is put back afterwards. */
    private boolean initialized;

    @Before
    public void setUp() {
        initialized = ReflectionHelpers.getStaticField(Instance.class, "initialized");
        // As in a new process, where nothing has run Instance.initialize.
        ReflectionHelpers.setStaticField(Instance.class, "initialized", false);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Instance.class, "initialized", initialized);
    }

    @Test
    public void uninitialisedActivityIsSentToLogin() {
        // Only create() runs, so the finish and the redirect must both come from onCreate alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
