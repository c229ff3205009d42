/*
 * Empty hooks: creating, resuming and pausing with an activity do nothing.
 */
package com.g5e;

import android.app.Activity;

public class Bright
{
	public static void Create(Activity app) {}
	public static void OnResume() {}
	public static void OnPause() {}
}
