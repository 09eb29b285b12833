/*
 * Decides, when the class is loaded, whether the CPU can run the native game code and, if so,
 * loads the "mynba2k21" library. Both results go into static flags on LifeCycleEvents for other
 * code to read. Older platforms test the two legacy ABI fields, and newer ones scan
 * SUPPORTED_ABIS. If neither sets the flag, /proc/cpuinfo is searched for a "neon" feature or
 * architecture 8. Without NEON, or when linking fails, the library stays unloaded.
 */
package com.dorralio.mynba2k21;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Scanner;

public class StaticLibLoader extends LifeCycleEvents {
  private static final boolean DEBUG = true;
  private static final String TAG = StaticLibLoader.class.getSimpleName();

  // Checks the device for NEON support and, if present, loads the game library.
  static {
    // Determine which type of device architecture this is. If NEON isn't present, we won't load libs.
    // Android v5.0 and later added a new way of getting CPU ABI information.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      LifeCycleEvents.mHasNEON = deprecatedHasNEON();
    } else {
      // The ABI list is scanned only while DEBUG is true; otherwise detection falls through to the
      // /proc/cpuinfo check below.
      if (DEBUG) {
        Log.d(TAG, "SUPPORTED_ABIS:");
        for (final String abi : Build.SUPPORTED_ABIS) {
          Log.d(TAG, " '" + abi + "'");

          // Only arm64-v8a, x86 and x86_64 count here, so a device listing just armeabi-v7a still
          // needs the cpuinfo check to pass.
          if (0 == abi.trim().compareToIgnoreCase("arm64-v8a") ||
            0 == abi.trim().compareToIgnoreCase("x86") ||
            0 == abi.trim().compareToIgnoreCase("x86_64")) {
            LifeCycleEvents.mHasNEON = true;
          }
        }
      }
    }

    // Runs whenever the ABI checks left the flag false, including on older platforms.
    if (!LifeCycleEvents.mHasNEON) {
      try (Scanner scanner = new Scanner(new File("/proc/cpuinfo"))) {
        while (scanner.hasNextLine()) {
          // A line such as "Features\t: half thumb neon" splits into "Features\t" and "half thumb
          // neon"; trimming removes the tab so the key compares equal.
          String[] parts = scanner.nextLine().split(": ");
          if (parts.length > 1 && 0 == parts[0].trim().compareToIgnoreCase("Features")) {
            if (DEBUG) {
              Log.d(TAG, "Features: " + parts[1].trim());
            }
            for (final String flag : parts[1].split(" ")) {
              if (DEBUG) {
                Log.d(TAG, " '" + flag + "'");
              }
              if (0 == flag.trim().compareToIgnoreCase("neon")) {
                LifeCycleEvents.mHasNEON = true;
              }
            }
          } else if (parts.length > 1 && 0 == parts[0].trim().compareToIgnoreCase(
            "CPU architecture")) {
            if (DEBUG) {
              Log.d(TAG, "Architecture: " + parts[1].trim());
            }
            // An architecture value of exactly "8" after trimming counts as NEON-capable even when
            // no "neon" flag is listed.
            if (0 == parts[1].trim().compareTo("8")) {
              LifeCycleEvents.mHasNEON = true;
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }

    if (!LifeCycleEvents.mHasNEON) {
      Log.e(TAG, "Device doesn't have NEON!");
    } else {
      try {
        if (DEBUG) {
          Log.d(TAG, "Just before System.loadLibrary(\"mynba2k21\");");
        }
        if (DEBUG) {
          Log.d(TAG, "PRE::: Library load!");
        }
        System.loadLibrary("mynba2k21");
        // Set only after loadLibrary returns, so the flag is true just when linking succeeded.
        LifeCycleEvents.mLibrariesLoaded = true;
        if (DEBUG) {
          Log.d(TAG, "Library loaded fine!");
        }
      } catch (UnsatisfiedLinkError e) {
        Log.e(TAG, "Error: " + e.toString());
        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        LifeCycleEvents.mLibrariesLoaded = false;
      }
    }
  }

  /**
   * Returns true if either legacy ABI field names arm64-v8a, x86 or x86_64, ignoring case.
   */
  private static boolean deprecatedHasNEON() {
    if (DEBUG) {
      Log.d(TAG, "Build.CPU_ABI: " + Build.CPU_ABI);
      Log.d(TAG, "Build.CPU_ABI2: " + Build.CPU_ABI2);
    }
    return 0 == Build.CPU_ABI.compareToIgnoreCase("arm64-v8a") ||
      0 == Build.CPU_ABI2.compareToIgnoreCase("arm64-v8a") ||
      0 == Build.CPU_ABI.compareToIgnoreCase("x86") ||
      0 == Build.CPU_ABI2.compareToIgnoreCase("x86") ||
      0 == Build.CPU_ABI.compareToIgnoreCase("x86_64") ||
      0 == Build.CPU_ABI2.compareToIgnoreCase("x86_64");
  }
}
