package com.dalranix.core.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalranix.core.config.Config;
import com.dalranix.core.remote.server.AppServerStandIn;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test rule: the app server stand-in on a free 127.0.0.1 port, serving a temp folder, with Config.SERVER_URL pointed at it. */
public class AppServer extends TemporaryFolder {
	public AppServerStandIn server;

	@Override
	protected void before() throws Throwable {
		super.before();
		server = AppServerStandIn.start(getRoot(), 0);
		Config.SERVER_URL = server.getUrl();
	}

	@Override
	protected void after() {
		server.stop();
		super.after();
	}

	public File put(String name, String text) throws Exception {
		return put(name, text.getBytes(StandardCharsets.UTF_8));
	}

	public File put(String name, byte[] bytes) throws Exception {
		File f = new File(getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Runs the main looper until cond holds or ms pass; returns cond. */
	public static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			} else if (System.currentTimeMillis() > end) {
				return false;
			}
		}
	}
}
