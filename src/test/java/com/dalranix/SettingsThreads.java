package com.dalranix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalranix.screenshot.SettingActivity;

import org.junit.rules.ExternalResource;

/**
 * For tests that start SettingActivity: afterwards, waits until the settings' own background
 * threads (the delayed state sync and root check) have ended and runs what they posted, so that
 * nothing of theirs reaches the next test.
 */
public class SettingsThreads extends ExternalResource {
	public static boolean running() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(SettingActivity.class.getName() + "$") && e.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs what the threads post until they have ended, for at most 20 s. */
	public static void awaitEnd() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; running() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Override
	protected void after() {
		try {
			awaitEnd();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
