/*
 * Checks Billing against a local HTTP server: how many times getBillingInfo tries before giving
 * up, and how createBillingMessage turns a pricing body into the text shown.
 */
package com.norrezo.monrepertoire.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gemalto.cnslibrary.request.Response;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * A failing pricing server is tried 1 + max retry count times; all failed gives status -1 and
	 * no body. The message: the price mode's text, "subscription", else null.
	 */
	@Test
	public void retriesAndMakesTheMessage() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// Port 0 picks a free loopback port; it is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Mode: price\r\nMessage: Backup: 2 EUR\r\n".getBytes();
			// Only every third call succeeds: calls 1 and 2 get 503 and call 3 gets 200, each with
			// the same body.
			exchange.sendResponseHeaders(calls.incrementAndGet() % 3 == 0 ? 200 : 503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Billing billing = new Billing(RuntimeEnvironment.getApplication(),
					"http://localhost:" + server.getAddress().getPort() + "/pricing");
			// Max retry 1 gives 2 tries, calls 1 and 2, both 503, so the failed response comes
			// back.
			billing.setMaxRetryCount(1);
			Response failed = billing.getBillingInfo("sid");
			assertEquals(-1, failed.getStatusCode());
			assertNull(failed.getResponseBody());
			// getAndSet(0) restarts the count, so the next run again fails twice and succeeds on
			// its third call.
			assertEquals(2, calls.getAndSet(0));

			// Max retry 2 gives 3 tries, and the third one gets the 200.
			billing.setMaxRetryCount(2);
			Response response = billing.getBillingInfo("sid");
			assertEquals(3, calls.get());
			// In price mode the Message line's value is the text; subscription mode gives a fixed
			// word, and other modes or no body give null.
			assertEquals("Backup: 2 EUR", billing.createBillingMessage(response.getResponseBody()));
			assertEquals("subscription", billing.createBillingMessage("Mode: subscription\r\n"));
			assertNull(billing.createBillingMessage("Mode: trial\r\nMessage: free"));
			assertNull(billing.createBillingMessage(null));
		} finally {
			server.stop(0);
		}
	}
}
