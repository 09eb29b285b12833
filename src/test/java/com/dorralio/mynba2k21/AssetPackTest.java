/*
 * Drives the asset-delivery glue against Play Core's local-testing mode. startWithPacks writes two
 * pack APKs into a folder named by the app's local_testing_dir meta-data and starts the game;
 * tickUntilDone then polls assetPackTick as a frame loop would. fetches counts the glue's fetch
 * log lines, which shows that a second glue finds installed packs without downloading them again.
 * The helpers are static so AssetPackMissingTest reuses them.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 8: asset packs through Play Core in its local-testing mode (the test plays the store). */
@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {
  /** Writes asset_pack_ff0 and asset_pack_ff1 where local testing finds them, then starts the game. */
  static StaticLibLoader startWithPacks() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Must be in place before Game.start, since the meta-data is read once the game is running.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("local_testing_dir", "packs");
    File dir = new File(app.getExternalFilesDir(null), "packs");
    dir.mkdirs();
    for (int i = 0; i < 2; i++) {
      // Local testing looks for each pack as "<pack name>-master.apk" in that folder.
      try (ZipOutputStream zip = new ZipOutputStream(
          new FileOutputStream(new File(dir, "asset_pack_ff" + i + "-master.apk")))) {
        for (String name : new String[] {"AndroidDataFF" + i + ".car.png", "info" + i + ".png"}) {
          byte[] data = ("data of " + name).getBytes();
          ZipEntry entry = new ZipEntry("assets/cddata/" + name);
          // STORED entries need size and CRC set before putNextEntry, otherwise ZipOutputStream
          // throws a ZipException.
          entry.setMethod(ZipEntry.STORED);
          entry.setSize(data.length);
          CRC32 crc = new CRC32();
          crc.update(data);
          entry.setCrc(crc.getValue());
          zip.putNextEntry(entry);
          zip.write(data);
        }
      }
    }
    return Game.start();
  }

  /** Ticks as the engine does each frame, idling the main looper between calls, up to 20 s. */
  static int tickUntilDone(CDGooglePlayAssetDeliveryGlue glue) throws Exception {
    // 2000 rounds of about 10 ms each give roughly 20 s; 0 is returned if no final result comes in
    // that time.
    for (int n = 0; n < 2000; n++) {
      int result = glue.assetPackTick();
      // Any nonzero value is final: these tests expect 1 on success and -10 when a requested pack
      // is absent.
      if (result != 0) {
        return result;
      }
      Game.idle();
      Thread.sleep(10);
    }
    return 0;
  }

  static long fetches() {
    return ShadowLog.getLogsForTag("CDGooglePlayAssetDeliveryGlue").stream()
        .filter(item -> item.msg.equals("fetchAssetPacks")).count();
  }

  @Test
  public void downloadsMissingPacks() throws Exception {
    StaticLibLoader game = startWithPacks();
    CDGooglePlayAssetDeliveryGlue glue = game.mAssetDeliveryGlue;
    glue.assetPackInit(2);
    // Right after init the first tick is still 0, so completion needs the looper to run.
    assertEquals(0, glue.assetPackTick());
    assertEquals(1, tickUntilDone(glue));
    assertEquals(1, fetches());
    assertEquals(100, glue.getAssetPackProgress());
    String[] paths = glue.getAssetPackPaths().split(",");
    assertEquals(2, paths.length);
    for (int i = 0; i < 2; i++) {
      String name = "AndroidDataFF" + i + ".car.png";
      assertTrue(paths[i], paths[i].endsWith("/cddata/" + name));
      assertEquals("data of " + name, new String(Files.readAllBytes(new File(paths[i]).toPath())));
    }

    // A fresh glue on the same activity asks for the same two packs; it reaches 1 while the fetch
    // count stays 1, so the installed packs are reused.
    CDGooglePlayAssetDeliveryGlue again = new CDGooglePlayAssetDeliveryGlue();
    again.onCreate(game, null);
    again.assetPackInit(2);
    assertEquals(1, tickUntilDone(again));
    assertEquals(1, fetches());
  }
}
