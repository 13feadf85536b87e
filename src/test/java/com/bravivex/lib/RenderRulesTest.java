/*
 * Pins down render-loop arithmetic with small hand-made inputs. The first two tests give
 * TextManager a tiny font profile, a hand-set lock and sizes, then call PrepareDraw; the first
 * reads its private vecs and uvs arrays by reflection, while the second has other threads add and
 * change texts during the frame and passes if PrepareDraw returns. The TextureObject test steps
 * update with chosen lapses to check interpolation. The GLRenderer test stubs the overridable
 * hooks, feeds bitmap_list over two frames and checks which requests share a texture unit.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The rules the render loop rests on: TextManager's measure and layout of a string, the move of
 * a TextureObject, and GLRenderer's texture queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderRulesTest {

	@Test
	public void textIsMeasuredInAtlasPixelsAndLaidOnOneBaselineAcrossItsBox() throws Exception {
		// Glyphs A, B and '.' are 40, 50 and 10 px wide, so "AB." measures 100 px; its height is
		// 78, the tallest glyph, and '.' starts 58 px down its cell.
		String profile = "char id=65 x=0 y=0 width=40 height=78 xoffset=0 yoffset=0 xadvance=40\n"
				+ "char id=66 x=40 y=0 width=50 height=78 xoffset=0 yoffset=0 xadvance=50\n"
				+ "char id=46 x=90 y=58 width=10 height=20 xoffset=0 yoffset=58 xadvance=10\n";
		TextManager tm = new TextManager(true, new ByteArrayInputStream(profile.getBytes("UTF-8")));
		// The lock and sizes are set by hand because no surface setup runs in this test.
		tm._mutex = new ReentrantLock();
		tm.texture_w = 200;
		tm.texture_h = 100;
		tm.mScreenWidth = 1000;
		tm.mScreenHeight = 500;
		TextObject t = new TextObject("AB.", new float[]{1, 1, 1, 1});
		t.x = 0.1f;
		t.y = 0.2f;
		t.w = 0.5f;
		t.h = 0.1f;
		// The box is 500 x 50 px at (100, 100) on the 1000 x 500 screen, so the 100 px string is
		// stretched 5 times across and 78 px is scaled to 50: A spans 200 px, B 250 and '.' 50.
		tm.addText("t", t);
		PointF size = tm.MeasureString(t);
		assertEquals(100, size.x, 0.001f);
		assertEquals(78, size.y, 0.001f);

		tm.PrepareDraw(0, 0);
		float[] v = (float[]) field(tm, "vecs");
		float[] uv = (float[]) field(tm, "uvs");
		// Quads run top left, bottom left, bottom right, top right; the 500 px string starts at 100.
		assertArrayEquals(new float[]{100, 150, 100, 100, 300, 100, 300, 150}, xy(v, 0), 0.01f);
		assertArrayEquals(new float[]{300, 150, 300, 100, 550, 100, 550, 150}, xy(v, 1), 0.01f);
		// The short '.' sits on the baseline, not at the top of the line.
		assertArrayEquals(new float[]{550, 100 + 50 * 20 / 78f, 550, 100, 600, 100, 600, 100 + 50 * 20 / 78f}, xy(v, 2), 0.01f);
		// Floats 16 to 23 are the third quad's UVs as atlas fractions: x 90/200 = 0.45 to 100/200
		// = 0.5, y 58/100 = 0.58 to 78/100 = 0.78.
		assertArrayEquals(new float[]{0.45f, 0.58f, 0.45f, 0.78f, 0.5f, 0.78f, 0.5f, 0.58f},
				Arrays.copyOfRange(uv, 16, 24), 0.0001f);
	}

	@Test
	public void textChangedOrAddedFromAnotherThreadWaitsUntilTheFrameIsBuilt() throws Exception {
		TextManager tm = new TextManager(true, new ByteArrayInputStream(
				"char id=65 x=0 y=0 width=40 height=78 xoffset=0 yoffset=0 xadvance=40\n".getBytes("UTF-8")));
		TextObject a = new TextObject("A", new float[]{1, 1, 1, 1});
		// Being multiline, a has its values read while sizing, which reaches the overriding get
		// below.
		a.multiline = true;
		tm.addText("a", a);
		tm.addText("b", new TextObject("A", new float[]{1, 1, 1, 1}));
		// another thread adds a text while the sizing reads a's lines ...
		a.values = new ArrayList<String>(a.values) {
			@Override
			public String get(int i) {
				// The first read adds a text from another thread, then swaps a.values for a plain
				// copy so later reads do not repeat this.
				aside(() -> tm.addText("", new TextObject("AAAA", new float[]{1, 1, 1, 1})));
				a.values = new ArrayList<String>(this);
				return super.get(i);
			}
		};
		// ... and lengthens b at each lock after the frame's first
		int[] locks = {0};
		tm._mutex = new ReentrantLock() {
			@Override
			public void lock() {
				super.lock();
				// The frame's first lock is left alone; each later one has another thread lengthen
				// b by four A's while PrepareDraw holds the lock.
				if (locks[0]++ > 0)
					aside(() -> tm.putText("b", tm.getObject("b").text + "AAAA"));
			}
		};
		tm.PrepareDraw(0, 0);
	}

	/** Runs r on another thread and waits for it at most 300 ms. */
	private static void aside(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		try {
			// The join is bounded because r may block on the lock the calling thread holds; after
			// 300 ms the caller moves on and r finishes once the lock is freed.
			t.join(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void textureMovesFromItsLastPlaceAndSettlesOnTheTarget() {
		TextureObject t = new TextureObject(0, 1000, 500);
		t.max_move_lapse = 1.0f;
		float[] color = {1, 1, 1, 1};
		t.convertTextToTriangleInfo(100, 50, 200, 100, 0, 0, 1, 1, color);
		// A lapse equal to max_move_lapse settles the first placement, so the next move starts
		// from (100, 50) at 200 x 100.
		t.update(0, 1.0f);
		t.convertTextToTriangleInfo(300, 250, 100, 50, 0, 0, 1, 1, color);
		// Zeroing move_lapse makes the following updates count progress from the start of this
		// move.
		t.move_lapse = 0;
		t.update(0, 0.25f);
		// A quarter of the way: x 150, y 100, w 175, h 87.5.
		assertArrayEquals(new float[]{150, 187.5f, 150, 100, 325, 100, 325, 187.5f}, xy(t.vecs, 0), 0.01f);
		// Two half steps bring the lapse to 1.25, past max_move_lapse 1.0, and the quad lands
		// exactly on the target: x 300 to 400, y 250 to 300.
		t.update(0, 0.5f);
		t.update(0, 0.5f);
		assertArrayEquals(new float[]{300, 300, 300, 250, 400, 250, 400, 300}, xy(t.vecs, 0), 0.01f);
	}

	@Test
	public void queuedTextureLoadedOnceUnderItsFilenameIsReused() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		GLRenderer r = new GLRenderer(ctx, true, false) {
			public void init_texture() {}
			protected void reset_param() {}
			protected void surface_changed() {}
			protected void child_update(long total, long elapsed) {}
			public void Draw(float[] matrix, long total, long elapsed) {}
			public void onPause() {}
			protected void reloadsettings() {}
		};
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 600);
		// sheet.png exists only for the first frame and is deleted after it, so the later request
		// for it can be served only by the texture loaded then.
		File file = new File(BravivexApplication.get_external_path(), "sheet.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		r.bitmap_list.add(request(null, "sheet.png", "first"));
		// This request carries its own bitmap, and the test expects it on a unit separate from
		// sheet.png's.
		r.bitmap_list.add(request(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "other.png", "seed"));
		r.onDrawFrame(null);
		file.delete();
		BitmapTexture part = request(null, "sheet.png", "part");
		part.s_x = 16;
		part.s_y = 8;
		part.s_w = 32;
		part.s_h = 16;
		r.bitmap_list.add(part);
		// missing.png was never written or loaded, so no sprite is made under lost.
		r.bitmap_list.add(request(null, "missing.png", "lost"));
		r.onDrawFrame(null);

		TextureObject first = r.sceneSprite.texture_list.get("first");
		TextureObject reused = r.sceneSprite.texture_list.get("part");
		assertEquals(first.texturenr, reused.texturenr);
		assertNotEquals(first.texturenr, r.sceneSprite.texture_list.get("seed").texturenr);
		assertEquals(64, reused.s_width, 0);
		// The sub-rectangle 16, 8, 32 x 16 of the 64 x 32 sheet becomes 16/64 = 0.25 and 8/32 =
		// 0.25, with s_w and s_h holding the far edges: 48/64 = 0.75 and 24/32 = 0.75.
		assertArrayEquals(new float[]{0.25f, 0.25f, 0.75f, 0.75f}, new float[]{reused.s_x, reused.s_y, reused.s_w, reused.s_h}, 0.0001f);
		// The request's 0.1, 0.2, 0.3, 0.4 scale by the 800 x 600 surface to 80, 120, 240, 240.
		assertArrayEquals(new float[]{80, 120, 240, 240}, new float[]{reused.x, reused.y, reused.w, reused.h}, 0.01f);
		assertNull(r.sceneSprite.texture_list.get("lost"));
	}

	private static BitmapTexture request(Bitmap bmp, String filename, String id) {
		// A null bitmap leaves the renderer to load the image by filename, as the sheet.png
		// requests do.
		BitmapTexture b = new BitmapTexture(bmp, filename);
		b.ServiceID = id;
		b.visible = true;
		b.x = 0.1f;
		b.y = 0.2f;
		b.w = 0.3f;
		b.h = 0.4f;
		return b;
	}

	/** x, y of the four vertices of quad n (3 floats a vertex). */
	private static float[] xy(float[] v, int n) {
		float[] out = new float[8];
		for (int i = 0; i < 4; i++) {
			out[i * 2] = v[n * 12 + i * 3];
			out[i * 2 + 1] = v[n * 12 + i * 3 + 1];
		}
		return out;
	}

	/**
	 * Reads a private field by reflection; used here for TextManager's vertex and UV arrays.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
