package com.zentalia.lpvr.blelib.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionComparisonTest {
    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(LPAVSOTAManager.compareVersions("3.10", "3.9") > 0);
        assertTrue(LPAVSOTAManager.compareVersions("2.9", "3.0") < 0);
        assertEquals(0, LPAVSOTAManager.compareVersions("3.1", "3.1.0"));
        assertTrue(LPAVSOTAManager.compareVersions("1.0b", "1.0a") > 0);
    }
}
