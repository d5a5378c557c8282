package com.valrevan.aosdown;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        MainActivity activity = AppHarness.start();
        assertEquals(8, activity.introLayout.getVisibility());
        assertNotNull(activity.m_adapter);
    }
}
