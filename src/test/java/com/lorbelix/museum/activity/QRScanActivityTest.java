/*
 * Covers the path from a screen that asks for a scan to the page it then opens. openScanner clicks
 * ZtfbHomeActivity's right button, checks request code 100 and starts QRScanActivity with that
 * intent; it keeps both the asking screen and the intent in fields. handBack delivers the
 * scanner's result code and intent back to that screen. opened checks which url the following
 * WebViewActivity loaded and that the stub's page for it contains the expected text. The image to
 * scan is passed through a system property, which is cleared after each test.
 */
package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.content.ZtfbHomeActivity;
import com.minebex.utils.HttpHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The scanner returns a scanned url or a typed code, and the screen that asked opens its page. */
@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {
	/**
	 * System property key that the scanned-code test sets to the path of the PNG it writes;
	 * tearDown clears it so a later test does not pick up an earlier image.
	 */
	private static final String IMAGE = "museum.scan.image";

	/**
	 * Set by openScanner and read by handBack and opened, so openScanner must run first in every
	 * test that uses these.
	 */
	private ZtfbHomeActivity _from;
	private Intent _request;

	@Before
	public void setUp() {
		backend();
	}

	@After
	public void tearDown() {
		System.clearProperty(IMAGE);
	}

	private QRScanActivity openScanner() {
		_from = Robolectric.buildActivity(ZtfbHomeActivity.class).setup().get();
		_from.findViewById(R.id.btn_right).performClick();
		// The request code comes from the for-result record and the intent from the
		// started-activity record. Both are taken off the asking screen, so later peeks see only
		// what the returned result started.
		assertEquals(100, shadowOf(_from).getNextStartedActivityForResult().requestCode);
		_request = shadowOf(_from).getNextStartedActivity();
		assertEquals(QRScanActivity.class.getName(), _request.getComponent().getClassName());
		return Robolectric.buildActivity(QRScanActivity.class, _request).setup().get();
	}

	/** The scanner has closed; its result goes back to the screen that asked. */
	private void handBack(QRScanActivity scanner) {
		assertTrue(scanner.isFinishing());
		// receiveResult calls onActivityResult on the asking screen with the original request's
		// code, together with whatever the scanner set as its result.
		shadowOf(_from).receiveResult(_request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** The page that opened, checked against the backend's answer for it. */
	private String opened(String expectedUrl, String pageText) {
		WebViewActivity web = follow(_from, WebViewActivity.class);
		assertEquals(expectedUrl, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// Fetching the same url from the stub and looking for the page text ties the expected url
		// to real content, so a url the stub cannot answer fails here.
		assertTrue(HttpHelper.http_get(expectedUrl).contains(pageText));
		return expectedUrl;
	}

	@Test
	public void scannedCodeOpensItsDetailPage() throws Exception {
		String code = "http://content.example/relic/NB3002";
		// The url is encoded into a 240x240 QR matrix. Each set module becomes a black pixel and
		// each other one white in an RGB image, which is written as a temporary PNG deleted when
		// the JVM exits.
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File file = File.createTempFile("scan", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty(IMAGE, file.getPath());

		QRScanActivity scanner = openScanner();
		// Decoding completes asynchronously, so the test waits for the scanner to finish before
		// handing its result back.
		waitFor("the decoded code", scanner::isFinishing);
		handBack(scanner);
		// A scanned url is not opened directly; the expected page is the getDetail request with
		// the scanned url UTF-8 form-encoded as its url parameter.
		opened("http://content.example/api.php?op=cate&action=getDetail&url=" + URLEncoder.encode(code, "UTF-8"), "铜凤灯");
	}

	@Test
	public void typedCodeOpensItsPageEmptyCodeStaysAndLeavingChangesNothing() {
		QRScanActivity scanner = openScanner();
		scanner.findViewById(R.id.tab_enter).performClick();
		scanner.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入编号!", ShadowToast.getTextOfLatestToast());
		assertFalse(scanner.isFinishing());
		((EditText) scanner.findViewById(R.id.editText)).setText(" NB3001 ");
		scanner.findViewById(R.id.btn_right).performClick();
		handBack(scanner);
		opened("http://backend.example/api.php?op=cate&action=render&type=reliccode&code=NB3001", "翔鹭纹铜鼓");

		scanner = openScanner();
		scanner.findViewById(R.id.btn_left).performClick();
		handBack(scanner);
		// Leaving through the left button also hands back a result, and the asking screen must
		// start nothing for it.
		assertNull(shadowOf(_from).peekNextStartedActivity());
	}

	@Test
	public void tabsWorkBeforeTheCameraOpensAndACancelChangesNothing() {
		// Only create() runs, not setup(), so the screen is never started or resumed while the
		// tabs are switched.
		QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).create().get();
		scanner.findViewById(R.id.tab_enter).performClick();
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.enterLayout).getVisibility());
		scanner.findViewById(R.id.tab_scan).performClick();
		assertEquals(View.INVISIBLE, scanner.findViewById(R.id.enterLayout).getVisibility());

		openScanner();
		// A cancelled result with no intent must also leave the asking screen starting nothing.
		shadowOf(_from).receiveResult(_request, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(_from).peekNextStartedActivity());
	}
}
