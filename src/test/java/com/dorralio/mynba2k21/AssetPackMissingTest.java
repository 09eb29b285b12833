package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8's error path, in a JVM of its own since Play Core keeps its first context. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackMissingTest {
  @Test
  public void packTheStoreLacksFails() throws Exception {
    CDGooglePlayAssetDeliveryGlue glue = AssetPackTest.startWithPacks().mAssetDeliveryGlue;
    glue.assetPackInit(3);
    assertEquals(-10, AssetPackTest.tickUntilDone(glue));
    assertEquals(0, AssetPackTest.fetches());
  }
}
