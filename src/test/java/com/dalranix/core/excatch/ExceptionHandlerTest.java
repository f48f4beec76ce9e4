/*
 * Checks the default uncaught-exception handler: a crash on a new thread is reported to the local
 * app server, and the errorRecTactics value in appconfig.json decides whether it is sent. The
 * AppServer rule serves the config file and collects reports. reported() crashes one thread and
 * waits for the count of this class's reports to grow. The last test covers the expression
 * evaluator that the vConfig rules use.
 */
package com.dalranix.core.excatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalranix.core.config.Config;
import com.dalranix.core.remote.AppServer;
import com.dalranix.core.utils.ComputeExpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A crash on any thread goes to the handler ExApplication registers, which reports it as the app config's policy says. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {
	/**
	 * The rule gives each test a fresh server and folder, so an appconfig.json written in one test
	 * does not carry into the next.
	 */
	@Rule
	public AppServer app = new AppServer();

	/** Crashes a thread with ex under the given policy (null: no app config); true if the report reached the server. */
	private boolean reported(String policy, RuntimeException ex) throws Exception {
		if (policy != null) {
			// The policy is JSON-quoted so that a policy which is itself a JSON object stays a
			// string inside errorRecTactics.
			app.put("appconfig.json", "{\"errorRecTactics\":" + org.json.JSONObject.quote(policy) + "}");
		}
		// Counting before the crash makes the result depend only on a new report, not on reports
		// already stored.
		int before = ours();
		Thread t = new Thread(() -> {
			throw ex;
		});
		t.start();
		t.join();
		// Waits up to 2000 ms while idling the main looper; false means no new report arrived,
		// which is how a refused report shows, at the cost of the full wait.
		return AppServer.waitFor(2000, () -> ours() > before);
	}

	/** Reports of this test's crashes (other tests' stray threads aside). */
	private int ours() {
		int n = 0;
		for (Map<String, String> report : app.server.getErrors()) {
			// Each exception is built inside this class, so its trace, carried in the content,
			// names this class; that keeps reports from other tests' threads out of the count.
			n += report.get("content").contains(getClass().getName()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void crashIsReported() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertTrue(reported("none", new RuntimeException(new IllegalStateException("boom"))));
		// Index 0 is this test's report because the server starts empty for each test.
		Map<String, String> report = app.server.getErrors().get(0);
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.get("appkey"));
		// The cause is expected in the content as class:message with no space after the colon,
		// followed by <br/>.
		assertTrue(report.get("content"), report.get("content").contains("java.lang.IllegalStateException:boom<br/>"));
	}

	@Test
	public void policyDecidesWhatIsReported() throws Exception {
		IllegalStateException ise = new IllegalStateException();
		IllegalArgumentException iae = new IllegalArgumentException();
		// Reports are sent unless the policy says otherwise: a missing config and an empty policy
		// both send, while refuse sends nothing.
		assertTrue("no app config", reported(null, ise));
		assertTrue(reported("", ise));
		assertEquals(false, reported("refuse", ise));
		// ex[...] suppresses only the listed exception class, and in[...] sends only that class.
		assertEquals(false, reported("ex[java.lang.IllegalStateException]", ise));
		assertTrue(reported("ex[java.lang.IllegalStateException]", iae));
		assertTrue(reported("in[java.lang.IllegalStateException]", ise));
		assertEquals(false, reported("in[java.lang.IllegalStateException]", iae));
		String v = String.valueOf(Config.VERSION_CODE);
		// A JSON policy pairs a version rule with a send rule: v>=current holds, so the in[] rule
		// then applies, while v>current fails and nothing is sent for any exception.
		assertTrue(reported("{\"vConfig\":\"v>=" + v + "\",\"sendConfig\":\"in[java.lang.IllegalStateException]\"}", ise));
		assertEquals(false, reported("{\"vConfig\":\"v>=" + v + "\",\"sendConfig\":\"in[java.lang.IllegalStateException]\"}", iae));
		assertEquals(false, reported("{\"vConfig\":\"v>" + v + "\"}", ise));
	}

	@Test
	public void vConfigRulesCompute() {
		// compute returns a Boolean and supports comparisons, &&, ||, ! and parentheses, with
		// spaces allowed; an unknown operator such as >> or a non-number operand gives null
		// instead of a result.
		assertEquals(true, ComputeExpUtil.compute("25>=20"));
		assertEquals(false, ComputeExpUtil.compute("25 < 20"));
		assertEquals(true, ComputeExpUtil.compute("25>20&&25<=30&&25!=26"));
		assertEquals(true, ComputeExpUtil.compute("25==20||!(25<20)"));
		assertEquals(false, ComputeExpUtil.compute("(25>20||25<10)&&25==30"));
		assertNull(ComputeExpUtil.compute("25>>20"));
		assertNull(ComputeExpUtil.compute("25>=x"));
	}
}
