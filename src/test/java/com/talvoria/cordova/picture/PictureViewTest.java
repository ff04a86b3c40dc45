/*
 * Checks PictureView by placing it full screen in a bare Activity on a 1080×1920 mdpi screen, with
 * a 2000×1000 bitmap, and feeding it built MotionEvents. The tests read its layout through
 * getWidth, getLeft and getRight, its private size fields through reflection, and the host's
 * finishing state and result code. They cover fitting to the screen, double-tap zoom, pinch zoom,
 * drag limits, a single tap, the long-press sheet and the parameter strings.
 */
package com.talvoria.cordova.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.talvoria.i6.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class PictureViewTest {
	private Activity host;
	private PictureView view;

	/** A plain activity hosting a full-screen PictureView with a 2000×1000 picture. */
	private void host(String parameter) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		host = controller.get();
		// With no title bar and the window drawn under the system bars, the view gets the whole
		// 1920 px height, which the 690 offset below relies on.
		host.requestWindowFeature(Window.FEATURE_NO_TITLE);
		host.getWindow().setDecorFitsSystemWindows(false);
		view = new PictureView(host);
		// The activity, parameter and bitmap are all set before the view is attached and laid out.
		view.setActivity(host);
		view.setParameter(parameter);
		view.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
		host.setContentView(view);
		controller.start().resume().visible();
		// Idling the main looper runs the pending layout, so the fitted size is in place before
		// any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a private int field of the view by name. A renamed field fails here with
	 * NoSuchFieldException.
	 */
	private int field(String name) throws Exception {
		Field field = PictureView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(view);
	}

	/** An event whose pointers stand at the given screen points (x, y pairs). */
	private void touch(int action, float... points) {
		// Points come in x,y pairs, so an odd trailing value is dropped, and each pointer's id is
		// its index.
		int count = points.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Points are given in screen space. Shifting them by the view's left and top turns them
		// into the view's own coordinates, which matters once zoom has moved the view off the
		// origin.
		event.offsetLocation(-view.getLeft(), -view.getTop());
		view.onTouchEvent(event);
	}

	/**
	 * A tap at a single point inside the view. Two in a row, with no looper idling between them,
	 * count as a double tap.
	 */
	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 500, 900);
		touch(MotionEvent.ACTION_UP, 500, 900);
	}

	@Test
	public void pictureFitsTheScreenKeepingItsRatio() throws Exception {
		host(null);
		// The 2000×1000 picture scaled to the 1080 width keeps its 2:1 ratio as 1080×540. Centred,
		// it sits (1920 − 540) / 2 = 690 from the top.
		assertEquals(1080, field("originalWidth"));
		assertEquals(540, field("originalHeight"));
		assertEquals(690, field("verticalDistance"));
	}

	@Test
	public void doubleTapZoomsAndRestores() {
		host(null);
		tap();
		tap();
		// A double tap zooms to three times the fitted width, 3 × 1080 = 3240. The next double tap
		// returns to 1080 at left 0 without closing the host.
		assertEquals(3240, view.getWidth());
		tap();
		tap();
		assertEquals(1080, view.getWidth());
		assertEquals(0, view.getLeft());
		assertFalse(host.isFinishing());
	}

	@Test
	public void pinchZoomsAndDragStaysWithinTheEdges() {
		host(null);
		touch(MotionEvent.ACTION_DOWN, 400, 900);
		// The second pointer goes down with its index, 1, packed into the pointer-index bits of
		// the action.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 900, 600, 900);
		// Spreading the fingers from 200 to 400 px apart zooms in. Idling 300 ms then lets any
		// posted work run before the width is read.
		touch(MotionEvent.ACTION_MOVE, 300, 900, 700, 900);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		int zoomed = view.getWidth();
		assertTrue(zoomed > 1080);
		// Bringing the fingers to 300 px apart must shrink the view again.
		touch(MotionEvent.ACTION_MOVE, 350, 900, 650, 900);
		assertTrue(view.getWidth() < zoomed);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 900, 650, 900);
		touch(MotionEvent.ACTION_UP, 350, 900);

		// After the pinch, one double tap restores the fitted 1080 width, and the next zooms to
		// 3240 for the drag checks.
		tap();
		tap();
		assertEquals(1080, view.getWidth());
		tap();
		tap();
		touch(MotionEvent.ACTION_DOWN, 500, 900);
		touch(MotionEvent.ACTION_MOVE, 600, 900);
		touch(MotionEvent.ACTION_MOVE, 700, 900);
		assertEquals(-980, view.getLeft());
		// Huge moves either way are clamped: left never goes above 0 and right never below the
		// screen's 1080, so no gap opens at a screen edge.
		touch(MotionEvent.ACTION_MOVE, 3000, 900);
		touch(MotionEvent.ACTION_MOVE, 3000, 900);
		assertEquals(0, view.getLeft());
		touch(MotionEvent.ACTION_MOVE, -3000, 900);
		touch(MotionEvent.ACTION_MOVE, -3000, 900);
		assertEquals(1080, view.getRight());
	}

	@Test
	public void singleQuickTapClosesTheHost() {
		host(null);
		tap();
		// After one tap and 150 ms with no second tap, the host is expected to finish with
		// RESULT_OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(host.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
	}

	/**
	 * Holds one finger down for 500 ms without lifting, then returns the AlertDialog that
	 * Robolectric saw shown last, which is the action sheet.
	 */
	private AlertDialog longPress() {
		touch(MotionEvent.ACTION_DOWN, 500, 900);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressOpensTheActionSheet() throws Exception {
		host(null);
		AlertDialog sheet = longPress();
		// With no parameter, the forward entry is hidden.
		assertEquals(View.GONE, sheet.findViewById(R.id.tv_image_forward).getVisibility());
		sheet.findViewById(R.id.tv_image_save).performClick();
		assertFalse(sheet.isShowing());
		String path = ShadowToast.getTextOfLatestToast();
		// Saving is expected to write a non-empty jpg, named by digits, in a netcall/NG_Images
		// folder, and to toast its path.
		assertTrue(path, path.matches(".*/netcall/NG_Images/\\d+\\.jpg") && new File(path).length() > 0);
		File dir = new File(path).getParentFile();
		new File(path).delete();
		dir.delete();
		// A plain file with the folder's name makes the next save fail with the failure toast. The
		// file is deleted afterwards so that later saves can work.
		dir.createNewFile();
		longPress().findViewById(R.id.tv_image_save).performClick();
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		dir.delete();
		sheet = longPress();
		sheet.findViewById(R.id.tv_cancel).performClick();
		assertFalse(sheet.isShowing());
		assertFalse(host.isFinishing());

		// host() builds a new activity and view. With chatroomimage the forward entry shows, and
		// picking it finishes the host with result code 195543258.
		host("chatroomimage");
		sheet = longPress();
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_image_forward).getVisibility());
		sheet.findViewById(R.id.tv_image_forward).performClick();
		assertTrue(host.isFinishing());
		assertEquals(195543258, shadowOf(host).getResultCode());
	}

	@Test
	public void parametersAutosaveAndFillTheScreen() {
		// With autosaveimage the picture is saved as soon as it is shown, which the test sees as a
		// toast naming an existing file.
		host("autosaveimage");
		assertTrue(new File(ShadowToast.getTextOfLatestToast()).isFile());

		host("true");
		// With true, the picture fills the 1920 height (within 2 px) instead. At 2:1 that makes it
		// about 3840 wide, well past the screen's 1080.
		assertEquals(1920, view.getHeight(), 2);
		assertTrue(view.getWidth() > 1080);
	}
}
