package com.lorbelix.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import museum.backend.MuseumBackend;

import org.robolectric.Robolectric;

/** Shared steps of the tests: the backend stub, waiting on the main looper, following started activities. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Brings up the backend stub on 127.0.0.1:80 once per JVM. */
	public static void backend() {
		MuseumBackend.ensureStarted();
	}

	/**
	 * Until closed, this JVM's api.php requests numbered from {@code from} to {@code to - 1}, counted
	 * from 0 from now on, can't connect, as when the network is gone; the others and the pictures pass.
	 */
	public static AutoCloseable apiDown(int from, int to) throws IOException {
		// a port that nothing listens on, taken as the proxy of the failing requests
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketAddress closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
		socket.close();
		ProxySelector previous = ProxySelector.getDefault();
		AtomicInteger count = new AtomicInteger();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("http".equals(uri.getScheme()) && uri.getPath().endsWith("api.php")) {
					int n = count.getAndIncrement();
					if (n >= from && n < to) {
						return List.of(new Proxy(Proxy.Type.HTTP, closed));
					}
				}
				return previous.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return () -> ProxySelector.setDefault(previous);
	}

	/** Runs the main looper until the condition holds (tasks' results are posted there), or fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lets the requests that a test's screens started finish and deliver their results, so that
	 * none lands in the next test (the home screen's upgrade dialog, for one).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the activity that {@code from} started, checks its class and creates it as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The colours of the dots that a page indicator draws, left to right. */
	public static List<Integer> dots(View indicator) {
		List<Integer> out = new ArrayList<Integer>();
		indicator.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				out.add(paint.getColor());
			}
		});
		return out;
	}

	/** The texts of the visible TextViews under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
