/*
 * Drives SelectActivity, the list picker, under Robolectric against an I6Server that is started
 * before each test and stopped after it. Each test opens the picker with a list URL and the names
 * of the shown field, the result field, a title and an id, then waits for the list adapter to
 * fill. The tests then check paging on scroll, search, the extras returned when a row is picked,
 * the three-row account-month list, and what happens when the server refuses or can't be reached.
 */
package com.talvoria.cordova.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.talvoria.Await;
import com.talvoria.i6.R;

import i6server.I6Server;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
	private I6Server server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and getURL reports it, so tests never compete
		// for a fixed port.
		server = new I6Server(0, Paths.get("stubs/server-data.json"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The picker as CheckActivity opens it for the list action. */
	SelectActivity open(String action, String showName, String resultCode, String title, String id) {
		// The URL ends in an empty pagenum, so the page number is left for the activity to append.
		// Pagesize 15 matches the 15 rows of the first page that the tests wait for.
		Intent intent = new Intent().putExtra("url", server.getURL() + "/rest/api/attachment/baseinfo/Get?action=" + action + "&pagesize=15&pagenum=")
				.putExtra("showName", showName).putExtra("resultCode", resultCode).putExtra("title", title).putExtra("id", id);
		return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
	}

	static ListView list(Activity activity) {
		return activity.findViewById(R.id.lv1);
	}

	/**
	 * The rows come back from the HTTP server, so the test polls until the adapter holds exactly
	 * count rows instead of asserting at once.
	 */
	static void awaitRows(Activity activity, int count) {
		Await.until(() -> list(activity).getAdapter().getCount() == count);
	}

	@Test
	public void opensWithTheFirstPageAndPagesOnScrollUntilAShortPage() throws Exception {
		SelectActivity activity = open("operator", "cname", "cno", "经办人", "_InvoiceMan");
		assertEquals("经办人", ((TextView) activity.findViewById(R.id.select_title)).getText().toString());
		awaitRows(activity, 15);
		assertEquals("张伟", list(activity).getAdapter().getItem(0));

		// Scrolling to the last of the 15 rows and running the main looper should request page 1,
		// which holds the 3 remaining operator rows, giving 18.
		list(activity).setSelection(14);
		shadowOf(Looper.getMainLooper()).idle();
		awaitRows(activity, 18);
		// Reaching row 17 on a page shorter than 15 must not request more. The private page field,
		// read through reflection, stays 1, and the count stays 18.
		list(activity).setSelection(17);
		shadowOf(Looper.getMainLooper()).idle();
		Field page = SelectActivity.class.getDeclaredField("page");
		page.setAccessible(true);
		assertEquals(1, page.get(activity));
		assertEquals(18, list(activity).getAdapter().getCount());
	}

	@Test
	public void searchReloadsFromTheFirstPageWithTheFilter() {
		SelectActivity activity = open("operator", "cname", "cno", "经办人", "_InvoiceMan");
		awaitRows(activity, 15);
		((SearchView) activity.findViewById(R.id.srv1)).setQuery("操作员1", false);
		awaitRows(activity, 9);
		assertEquals("操作员10", list(activity).getAdapter().getItem(0));
	}

	@Test
	public void pickingARowReturnsItsCodeNameAndTitleFields() {
		// Each row holds action, showName, resultCode, title and id, then the expected title
		// extra, a field name expected in the result and that field's value. For contacts the
		// title comes back joined with its id, while the other two return the plain title.
		String[][] pickers = {
			{"project", "project_name", "pc", "项目", "_InvoProj", "项目", "project_bill", "WJZ-2019-001"},
			{"intypeorouttype", "type_name", "invo_type", "进项类型", "_IncomeType", "进项类型", "comp_manage", "1"},
			{"contacts", "compname", "compno", "往来单位", "_SComp", "往来单位_SComp", "taxpayername", "华建材料有限公司"},
		};
		for (String[] picker : pickers) {
			SelectActivity activity = open(picker[0], picker[1], picker[2], picker[3], picker[4]);
			Await.until(() -> list(activity).getAdapter().getCount() > 0);
			// A null view is enough, since the row is picked by position 0 alone.
			list(activity).performItemClick(null, 0, 0);
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			assertEquals(list(activity).getAdapter().getItem(0), result.getStringExtra("name"));
			assertEquals(picker[5], result.getStringExtra("title"));
			assertEquals(picker[7], result.getStringExtra(picker[6]));
			assertTrue(result.getStringExtra("code").length() > 0);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void accountMonthsShowBeforeNowAndAfter() {
		SelectActivity activity = open("accountmonth", "time", "time", "会计期", "_AccountMonth");
		awaitRows(activity, 3);
		// For accountmonth, I6Server answers with the previous, current and next month numbers, 1
		// to 12. Row 1 is this month and row 2 wraps: in December, 12 % 12 + 1 = 1.
		int now = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
		assertEquals(String.valueOf(now), list(activity).getAdapter().getItem(1));
		assertEquals(String.valueOf(now % 12 + 1), list(activity).getAdapter().getItem(2));
	}

	@Test
	public void failedAnswerClosesTheProgressAndShowsTheErrorToast() {
		// I6Server answers an action it doesn't know with success false. The test expects an empty
		// toast text and the progress dialog dismissed.
		SelectActivity activity = open("unknown", "name", "code", "?", "_X");
		Await.until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		activity.findViewById(R.id.select_back).performClick();
		assertTrue(activity.isFinishing());

		// With the server stopped, the connection itself fails. That must also produce a second
		// toast and close the dialog.
		server.stop();
		open("operator", "cname", "cno", "经办人", "_InvoiceMan");
		Await.until(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
