package com.dorralio.mynba2k21;

/**
 * Holds the name under which the push service logs.
 */
public class CDAndroidJavaUtils {
}
