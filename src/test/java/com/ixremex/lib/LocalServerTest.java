package com.ixremex.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivex.lib.GLRenderer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The screens' server on 127.0.0.1: each request is kept, each answer taken in turn from answers ("[]" when none)
public abstract class LocalServerTest {

	protected HttpServer server;
	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	protected final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	protected ActivityController<?> controller;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// the screens post their query as a form
			byte[] query = exchange.getRequestBody().readAllBytes();
			requests.add(exchange.getRequestURI().getPath() + "?" + new String(query, StandardCharsets.UTF_8));
			byte[] b = (answers.isEmpty() ? "[]" : answers.remove(0)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
	}

	// the activity built with its caller's intent, its server pointed at the local one before onCreate
	protected <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controller = c;
		Field svr = cls.getDeclaredField("nearby_svr");
		svr.setAccessible(true);
		svr.set(c.get(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return c.setup().get();
	}

	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// GL draws nothing under Robolectric: a poster screen's renderer driven as its GL thread would, until its textures are up
	// (the GL handed in reads back nothing); post() is the touch on "post" and the frame that takes the snapshot
	protected static GL10 drive(GLRenderer renderer) throws Exception {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 720, 1280);
		waitFor(() -> {
			renderer.onDrawFrame(gl);
			return renderer.sceneSprite.texture_list.get("post") != null;
		});
		return gl;
	}

	protected static void post(GLRenderer renderer, GL10 gl) {
		renderer.PostMessage(330, renderer.sceneSprite.texture_list.get("post"));
		shadowOf(Looper.getMainLooper()).idle();
		renderer.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// text typed in the dialog a touch opened, then OK
	protected static void type(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
