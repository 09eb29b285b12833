package com.dorralio.mynba2k21;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Test helper: starts the game as Android would and reads what the engine stand-in received. */
public final class Game {
  private Game() {}

  /** Creates, starts and resumes StaticLibLoader on a device that reports a NEON-capable ABI. */
  public static StaticLibLoader start() {
    return launch().get();
  }

  /** The same, keeping the controller that moves the game through its lifecycle. */
  public static ActivityController<StaticLibLoader> launch() {
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    return Robolectric.buildActivity(StaticLibLoader.class).setup();
  }

  /** Runs what is queued on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Each delivery that the engine stand-in received, oldest first, as "method(args)". */
  public static List<String> received() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CDEngine")) {
      lines.add(item.msg);
    }
    return lines;
  }

  /** The deliveries whose text starts with the given prefix, e.g. "deliverBundle(56". */
  public static List<String> received(String prefix) {
    List<String> lines = new ArrayList<>();
    for (String line : received()) {
      if (line.startsWith(prefix)) {
        lines.add(line);
      }
    }
    return lines;
  }
}
