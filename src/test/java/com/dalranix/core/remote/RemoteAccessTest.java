/*
 * Checks the result code getLastVersionInfo gives for each failure. A missing version.json gives
 * an HTTP 404, and text that is not JSON gives CODE_BAD_ANSWER. When nothing listens on the
 * configured port the result is CODE_CANNOT_REACH_SERVER, which is not counted as a network error.
 */
package com.dalranix.core.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalranix.core.config.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {
	@Rule
	public AppServer app = new AppServer();

	@Test
	public void failuresGiveTheirCodes() throws Exception {
		assertEquals(404, RemoteAccess.getLastVersionInfo("k").getCode());
		app.put("version.json", "not json");
		assertEquals(NetResult.CODE_BAD_ANSWER, RemoteAccess.getLastVersionInfo("k").getCode());

		// Nothing listens on port 1 of the loopback address, so the connection is refused.
		Config.SERVER_URL = "http://127.0.0.1:1";
		NetResult<?> down = RemoteAccess.getLastVersionInfo("k");
		assertEquals(NetResult.CODE_CANNOT_REACH_SERVER, down.getCode());
		assertFalse(down.isNetworkError());
	}
}
