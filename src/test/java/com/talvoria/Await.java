/*
 * Polls the condition every 10 ms for up to 10 seconds. Between polls it idles Robolectric's main
 * looper so that results posted from background threads can land. A timeout fails the test through
 * assertTrue.
 */
package com.talvoria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background threads, running the main looper meanwhile. */
public class Await {
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
