package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A failure answer of the backend and an unreachable backend: the message shows and the loading dialog goes. */
@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

	private static void shows(String message) {
		waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unknownRelicTypeAndUnreachableBackend() throws IOException {
		backend();
		Robolectric.buildActivity(GcwwListActivity.class, new Intent().putExtra("title", "无").putExtra("categoryId", 99)).setup();
		shows("文物类别不存在");

		// This JVM alone loses the backend: its connections go through a proxy on a port that nothing listens on.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketAddress closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
		socket.close();
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, closed));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Robolectric.buildActivity(ZxggHomeActivity.class).setup();
			shows("网络连接失败，请检查网络！");
		} finally {
			ProxySelector.setDefault(previous);
		}
	}
}
