/*
 * Drives the invoice check screen under Robolectric against a test I6Server loaded from
 * stubs/server-data.json, starting the screen with the extras the capture screen builds. Helpers
 * build recognition results, read the screen's private field map by reflection, and imitate typing
 * and picker answers. Tests then check prefilling, choice dialogs, pickers, server lookups,
 * derived amounts, submit rules, the saved payload and picture, and the keyboard zoom. Server
 * lookups and saves finish off the main thread, so tests poll with Await.until before asserting on
 * them.
 */
package com.talvoria.cordova.invoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvoria.Await;
import com.talvoria.i6.R;

import i6server.I6Server;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {
	/**
	 * The test server's data maps this seller tax number to company C001, which valid() waits for.
	 */
	static final String SELLER = "91330100MA27XYZ12A";
	private I6Server server;
	private File photo;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server, stopped in tearDown, so getInvoices starts empty and the
		// first save is stored under id "1".
		server = new I6Server(0, Paths.get("stubs/server-data.json"));
		// The photo holds InvoiceTest.QR, and its bytes are what validInvoiceIsSavedWithItsPicture
		// compares with the uploaded attachment.
		photo = InvoiceTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "invoice.png"), InvoiceTest.QR);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A recognition result whose fields hold the given texts, with _Table rows of names. */
	static String result(String[] fields, String... tableNames) throws Exception {
		// fields alternates key and text, so {"_TaxSum", "13"} gives "_TaxSum":{"#text":"13"}; an
		// odd count reads past the end of the array and throws.
		JSONObject invoice = new JSONObject();
		for (int i = 0; i < fields.length; i += 2) {
			invoice.put(fields[i], new JSONObject().put("#text", fields[i + 1]));
		}
		org.json.JSONArray table = new org.json.JSONArray();
		for (String name : tableNames) {
			JSONObject row = new JSONObject();
			// Every row gets all eight columns as empty objects, then _Name is replaced by one
			// carrying the text, so each row holds only a name.
			for (String key : new String[] {"_Name", "_Size", "_Unit", "_Qty", "_Price", "_Money", "_TaxRate", "_Tax"}) {
				row.put(key, new JSONObject());
			}
			table.put(row.put("_Name", new JSONObject().put("#text", name)));
		}
		// The capture test checks that this same root key is present in a real recognition result.
		return new JSONObject().put("_增值税发票", invoice.put("_Table", table)).toString();
	}

	/** The check screen's intent as the capture screen builds it. */
	Intent intent(String result, String qr) {
		// Starts from the plug-in's extras and points productURL at the test server, which is the
		// prefix the picker URL assertions expect.
		Bundle extras = InvoiceTest.extras();
		extras.putString("productURL", server.getURL());
		Intent intent = new Intent().putExtras(extras).putExtra("path", photo.getAbsolutePath()).putExtra("result", result);
		// A null qr leaves qrString out entirely, as the capture screen does when it finds no
		// code.
		return qr == null ? intent : intent.putExtra("qrString", qr);
	}

	static CheckActivity start(Intent intent) {
		// setup() runs create, start and resume, so the views and their listeners exist when the
		// helpers below reach them.
		return Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
	}

	static Object field(CheckActivity activity, String name) throws Exception {
		// Reads a private field by name through reflection; an unknown name throws
		// NoSuchFieldException.
		Field field = CheckActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	static EditText main(CheckActivity activity, String id) throws Exception {
		// The screen keeps its main fields in a JSONObject keyed by id, whose values are the
		// EditTexts themselves.
		return (EditText) ((JSONObject) field(activity, "mainJson")).get(id);
	}

	static EditText detail(CheckActivity activity, int row, String id) throws Exception {
		// Detail rows are keyed by their row number as a string, counting from "1".
		return (EditText) ((JSONObject) field(activity, "detailsJson")).getJSONObject("" + row).get(id);
	}

	/** Types text into a field the way a user does: focus, text, focus gone. */
	static void type(EditText edit, String text) {
		// Calls the field's own focus listener around setText, so the handling that runs on focus
		// loss also runs, such as lookups and derived amounts. Tests use plain setText where only
		// the value should change.
		View.OnFocusChangeListener listener = edit.getOnFocusChangeListener();
		listener.onFocusChange(edit, true);
		edit.setText(text);
		listener.onFocusChange(edit, false);
	}

	static void picked(CheckActivity activity, String title, String name, String code, String... extras) {
		// title routes the answer to a field, name is shown and code is kept; extras add pairs
		// such as taxpayername or comp_manage.
		Intent data = new Intent().putExtra("title", title).putExtra("name", name).putExtra("code", code);
		for (int i = 0; i < extras.length; i += 2) {
			data.putExtra(extras[i], extras[i + 1]);
		}
		// Hands the answer to onActivityResult with request code 1 directly, without starting a
		// picker screen.
		activity.onActivityResult(1, Activity.RESULT_OK, data);
	}

	/** A check screen whose invoice passes every rule: the seller's company comes from the server. */
	CheckActivity valid(Intent intent) throws Exception {
		// Totals balance: the QR amount 100.00 plus tax 13 is 113, and the rate is 13%. _RCode and
		// _SellNumber carry the two tax numbers.
		CheckActivity activity = start(intent.putExtra("result", result(new String[] {"_TaxSum", "13", "_TotalSum", "113",
				"_TaxRateTotal", "13%", "_RCode", "91330100MA27XYZ56C", "_SellNumber", SELLER})));
		// The seller's company arrives from a background lookup on SELLER; waiting for C001 means
		// the form is complete before tests change or submit it.
		Await.until(() -> "C001".equals(fieldOrNull(activity, "_SCompNo")));
		// The structure pick S13A goes with the 13% rate; editedDateAndAmountsAreSavedAsShown
		// shows that a rate change clears it.
		picked(activity, "进项类型", "采购进项", "IN01", "comp_manage", "1");
		picked(activity, "结构类型", "材料采购", "S13A");
		return activity;
	}

	static Object fieldOrNull(CheckActivity activity, String name) {
		try {
			// Returns null instead of throwing, so it can be polled inside an Await condition.
			return field(activity, name);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void prefillTakesRecognitionThenQRThenExtras() throws Exception {
		Intent intent = intent(result(new String[] {"_InvoiceCode", "1111111111", "_InvoiceNo", "11111111", "_RName", "识别购方",
				"_SellName", "识别销方", "_TaxSum", "1", "_TaxRateTotal", "13%", "_ActcompFlag", "1", "_ActcompId", "A01"}, "钢材", "水泥"), InvoiceTest.QR);
		intent.putExtra("taxes", "13.00").putExtra("havemoney", "113.00").putExtra("sell_compname", "参数销方");
		CheckActivity activity = start(intent);

		// Code, number, amount and date come from the QR's third to sixth fields and override the
		// recognised 1111111111 and 11111111; 20190305 is shown as 2019年03月05日.
		assertEquals("3300182130", main(activity, "_InvoiceCode").getText().toString());
		assertEquals("12345678", main(activity, "_InvoiceNo").getText().toString());
		assertEquals("100.00", main(activity, "_Sum").getText().toString());
		assertEquals("2019年03月05日", main(activity, "_InvoiceDate").getText().toString());
		// The taxes and havemoney extras override the recognised tax 1, and the recognised 13% is
		// shown without its sign.
		assertEquals("13.00", main(activity, "_TaxSum").getText().toString());
		assertEquals("113.00", main(activity, "_TotalSum").getText().toString());
		assertEquals("13", main(activity, "_TaxRateTotal").getText().toString());
		// _RName has no matching extra, so the recognised buyer name stays, while sell_compname
		// replaces the recognised seller name.
		assertEquals("识别购方", main(activity, "_RName").getText().toString());
		assertEquals("参数销方", main(activity, "_SellName").getText().toString());
		assertEquals("A01", main(activity, "_ActcompId").getText().toString());
		// Table rows fill detail rows 1 and 2 in order.
		assertEquals("钢材", detail(activity, 1, "_Name").getText().toString());
		assertEquals("水泥", detail(activity, 2, "_Name").getText().toString());
	}

	@Test
	public void choicesSwitchTypeAndSideAndFollowTheDate() throws Exception {
		CheckActivity activity = start(intent(result(new String[0]), null));
		main(activity, "_InvoiceType").performClick();
		// Choosing the dialog's second invoice type sets currentInvoice to its index, 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("增值税普通发票", main(activity, "_InvoiceType").getText().toString());
		assertEquals(1, field(activity, "currentInvoice"));

		picked(activity, "进项类型", "采购进项", "IN01", "comp_manage", "1");
		picked(activity, "项目", "城东大厦", "P001", "project_bill", "WJZ");
		// The date has a one-digit month, and the account month is emptied so that the assertion
		// after the side switch shows it refilled from the date.
		main(activity, "_InvoiceDate").setText("2019年3月5日");
		main(activity, "_AccountMonth").setText("");
		main(activity, "_ChoiceType").performClick();
		// Switching to the second side clears the income type and project picks made above, and
		// swaps which company row is shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("3", main(activity, "_AccountMonth").getText().toString());
		assertEquals("销项发票", main(activity, "_ChoiceType").getText().toString());
		assertEquals("", field(activity, "_IncomeTypeCode"));
		assertEquals("", field(activity, "_InvoProjCode"));
		assertEquals("", main(activity, "_IncomeType").getText().toString());
		assertEquals(View.VISIBLE, ((View) main(activity, "_BComp").getParent()).getVisibility());
		assertEquals(View.GONE, ((View) main(activity, "_SComp").getParent()).getVisibility());

		// Plain setText on the date is enough for the account month to follow; an impossible date
		// such as 30 February empties it.
		main(activity, "_InvoiceDate").setText("2019年11月30日");
		assertEquals("11", main(activity, "_AccountMonth").getText().toString());
		main(activity, "_InvoiceDate").setText("2019年02月30日");
		assertEquals("", main(activity, "_AccountMonth").getText().toString());
	}

	@Test
	public void pickersOpenTheListAndTheirAnswersFillTheRows() throws Exception {
		// A seller tax number is given so the company picker's URL carries it as taxno.
		CheckActivity activity = start(intent(result(new String[] {"_SellNumber", SELLER}), null));
		// Without a tax rate, the structure picker only shows a toast and starts nothing.
		main(activity, "_Structure").performClick();
		assertEquals("请先填写税率", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Rate 13 reaches the structure URL as taxrate=0.13, the percentage divided by 100.
		main(activity, "_TaxRateTotal").setText("13");
		// Each row holds the field id, the expected query after the server path, and the expected
		// showName, resultCode and title extras.
		String[][] pickers = {
			{"_Structure", "action=inputtypestructure&pagesize=15&taxrate=0.13&pagenum=", "name", "code", "结构类型"},
			{"_IncomeType", "action=intypeorouttype&pagesize=15&flag=1&pagenum=", "type_name", "invo_type", "进项类型"},
			{"_SComp", "action=contacts&pagesize=15&taxno=" + SELLER + "&pagenum=", "compname", "compno", "往来单位"},
		};
		for (String[] picker : pickers) {
			main(activity, picker[0]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// click.
			Intent select = shadowOf(activity).getNextStartedActivity();
			assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
			assertEquals(server.getURL() + "/rest/api/attachment/baseinfo/Get?" + picker[1], select.getStringExtra("url"));
			assertEquals(picker[2], select.getStringExtra("showName"));
			assertEquals(picker[3], select.getStringExtra("resultCode"));
			assertEquals(picker[4], select.getStringExtra("title"));
			assertEquals(picker[0], select.getStringExtra("id"));
		}

		// Each row holds the answer title, the field that shows the name and the private field
		// that keeps the code. The company titles carry the field id to tell the seller side from
		// the buyer side.
		String[][] answers = {
			{"进项类型", "_IncomeType", "_IncomeTypeCode"}, {"经办人", "_InvoiceMan", "_InvoiceManCode"},
			{"合同", "_InvoicePact", "_InvoicePactCode"}, {"结构类型", "_Structure", "_StructureCode"},
			{"会计期", "_AccountMonth", "_AccountMonthCode"}, {"项目", "_InvoProj", "_InvoProjCode"},
			{"往来单位_SComp", "_SComp", "_SCompNo"}, {"往来单位_BComp", "_BComp", "_BCompNo"},
		};
		for (String[] answer : answers) {
			// Every answer carries taxpayername; the two company answers copy it into _SellName
			// and _RName, which is checked after the loop.
			picked(activity, answer[0], "名" + answer[1], "码" + answer[1], "taxpayername", "纳税人" + answer[1]);
			assertEquals("名" + answer[1], main(activity, answer[1]).getText().toString());
			assertEquals("码" + answer[1], field(activity, answer[2]));
		}
		assertEquals("纳税人_SComp", main(activity, "_SellName").getText().toString());
		assertEquals("纳税人_BComp", main(activity, "_RName").getText().toString());
	}

	@Test
	public void changedSellerTaxNumberLooksUpItsCompany() throws Exception {
		// With an empty result, the company can come only from the lookup on the typed number.
		CheckActivity activity = start(intent(result(new String[0]), null));
		// type fires the focus-loss handling that starts the lookup, and the server maps this
		// number to C002.
		type(main(activity, "_SellNumber"), "91330100MA27XYZ34B");
		Await.until(() -> "C002".equals(fieldOrNull(activity, "_SCompNo")));
		assertEquals("东方设备", main(activity, "_SComp").getText().toString());
		assertEquals("东方设备有限公司", main(activity, "_SellName").getText().toString());

		// A number the server does not know clears the company code and name and shows a toast
		// instead.
		type(main(activity, "_SellNumber"), "91330100MA27XYZ99Z");
		Await.until(() -> "".equals(fieldOrNull(activity, "_SCompNo")));
		assertEquals("", main(activity, "_SComp").getText().toString());
		assertEquals("该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void amountsComputeEachOther() throws Exception {
		// One table row, so detail row 1 exists.
		CheckActivity activity = start(intent(result(new String[0], "钢材"), null));
		// TaxSum is set without focus handling, so typing _Sum alone drives the sums: 100 + 13 =
		// 113.0, and 13 / 100 gives rate 13.
		main(activity, "_TaxSum").setText("13");
		type(main(activity, "_Sum"), "100");
		assertEquals("113.0", main(activity, "_TotalSum").getText().toString());
		assertEquals("13", main(activity, "_TaxRateTotal").getText().toString());

		// Quantity 3 × price 12.5 gives money 37.5.
		detail(activity, 1, "_Qty").setText("3");
		type(detail(activity, 1, "_Price"), "12.5");
		assertEquals("37.5", detail(activity, 1, "_Money").getText().toString());
		// Money 200 at rate 13% gives tax 26.0.
		detail(activity, 1, "_TaxRate").setText("13");
		type(detail(activity, 1, "_Money"), "200");
		assertEquals("26.0", detail(activity, 1, "_Tax").getText().toString());
		// With money emptied, tax 26 at 13% gives money back as 26 / 0.13 = 200.0.
		detail(activity, 1, "_Money").setText("");
		type(detail(activity, 1, "_Tax"), "26");
		assertEquals("200.0", detail(activity, 1, "_Money").getText().toString());
		// With the rate emptied, tax 39 on money 200 is 19.5%, shown as 20.
		detail(activity, 1, "_TaxRate").setText("");
		type(detail(activity, 1, "_Tax"), "39");
		assertEquals("20", detail(activity, 1, "_TaxRate").getText().toString());
	}

	static Button button(View view, String text) {
		// A depth-first search for a button by its text that descends only into LinearLayouts;
		// other containers are not searched, and null means not found.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof LinearLayout) {
			for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
				Button found = button(((LinearLayout) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void addedDetailRowsCanBeDeletedAndSubmitSkipsTheGap() throws Exception {
		// valid() replaces the null result with its balanced one, which has no table rows, so the
		// detail rows here all come from the add button.
		CheckActivity activity = valid(intent(null, InvoiceTest.QR).putExtra("inv_scan_detail", "1"));
		View content = activity.findViewById(R.id.invoiceContent);
		button(content, "增加明细").performClick();
		button(content, "增加明细").performClick();
		// The row's layout is the name field's grandparent, and its own delete button is searched
		// inside it.
		LinearLayout first = (LinearLayout) detail(activity, 1, "_Name").getParent().getParent();
		// Only row 2 is filled, with tax 13 on 100 at 13%; row 1 is removed while still empty.
		detail(activity, 2, "_Name").setText("钢材");
		detail(activity, 2, "_TaxRate").setText("13");
		detail(activity, 2, "_Money").setText("100");
		detail(activity, 2, "_Tax").setText("13");
		button(first, "删除").performClick();
		assertEquals(-1, ((LinearLayout) content).indexOfChild(first));

		// Submit has to skip the missing row 1 key and send row 2 alone.
		activity.findViewById(R.id.submitBtn).performClick();
		Await.until(() -> server.getInvoices().size() == 1);
		JSONObject invoice = new JSONObject(server.getInvoices().get("1"));
		assertEquals(1, invoice.getJSONArray("detail").length());
		assertEquals("钢材", invoice.getJSONArray("detail").getJSONObject(0).getString("name"));
	}

	@Test
	public void submitRefusesEachBrokenRule() throws Exception {
		CheckActivity activity = valid(intent(null, InvoiceTest.QR));
		// Each rule gives a field, a value that breaks it and the expected toast; the old value is
		// restored after each try, so only one rule fails at a time.
		String[][] rules = {
			{"_TotalSum", "114", "金额加税额不等于价税合计，请校验后再提交"},
			{"_InvoiceCode", "330018213", "发票代码格式有问题，请校验后再提交"},
			{"_InvoiceNo", "1234567", "发票号码格式有问题，请校验后再提交"},
			{"_InvoiceDate", "2019年02月29日", "开票日期格式有问题，请校验后再提交"},
			{"_SellNumber", "1234", "销方税号应为9、15、17、18、19、20或21位"},
		};
		for (String[] rule : rules) {
			String kept = main(activity, rule[0]).getText().toString();
			main(activity, rule[0]).setText(rule[1]);
			activity.findViewById(R.id.submitBtn).performClick();
			assertEquals(rule[2], ShadowToast.getTextOfLatestToast());
			main(activity, rule[0]).setText(kept);
		}
		// An income type answer with an empty name and code counts as no choice.
		picked(activity, "进项类型", "", "", "comp_manage", "1");
		activity.findViewById(R.id.submitBtn).performClick();
		assertEquals("请选择进项类型", ShadowToast.getTextOfLatestToast());
		// None of the refused submits reached the server.
		assertTrue(server.getInvoices().isEmpty());
	}

	@Test
	public void validInvoiceIsSavedWithItsPicture() throws Exception {
		CheckActivity activity = valid(intent(null, InvoiceTest.QR));
		activity.findViewById(R.id.submitBtn).performClick();
		// Saving finishes off the main thread; the success dialog's message signals that it is
		// done.
		Await.until(() -> "发票录入成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// Invoices are stored by id as JSON strings, and the first save gets "1".
		JSONObject main = new JSONObject(server.getInvoices().get("1")).getJSONObject("main");
		assertEquals("3300182130", main.getString("invoicecode"));
		// The shown 2019年03月05日 is sent as 2019-03-05, the operatorCode extra as transactor, and
		// rate 13 as 0.13.
		assertEquals("2019-03-05", main.getString("billdate"));
		assertEquals("IN01", main.getString("inputtype"));
		assertEquals("S13A", main.getString("inputtypestructure"));
		assertEquals("C001", main.getString("scompno"));
		assertEquals("op01", main.getString("transactor"));
		assertEquals("001", main.getString("invo_type"));
		assertEquals(1, main.getInt("bill_type"));
		assertEquals(0.13, main.getDouble("taxrate"), 1e-6);
		// The uploaded picture has to match the photo file byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server.getAttachments().get("1"));

		// Confirming the dialog opens MainActivity with CLEAR_TOP for the next invoice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void editedDateAndAmountsAreSavedAsShown() throws Exception {
		CheckActivity activity = valid(intent(null, InvoiceTest.QR));
		// A one-digit month still gives account month 3.
		main(activity, "_InvoiceDate").setText("2019年3月5日");
		assertEquals("3", main(activity, "_AccountMonth").getText().toString());
		// Tax 6 on the QR amount 100 makes rate 6 and clears the structure chosen for 13%, so
		// submit is refused until S06A is picked.
		type(main(activity, "_TaxSum"), "6");
		assertEquals("6", main(activity, "_TaxRateTotal").getText().toString());
		assertEquals("", main(activity, "_Structure").getText().toString());
		activity.findViewById(R.id.submitBtn).performClick();
		assertEquals("请选择结构类型", ShadowToast.getTextOfLatestToast());
		picked(activity, "结构类型", "材料采购", "S06A");
		activity.findViewById(R.id.submitBtn).performClick();
		Await.until(() -> server.getInvoices().size() == 1);

		JSONObject main = new JSONObject(server.getInvoices().get("1")).getJSONObject("main");
		// The one-digit date is saved zero-padded, and the rate as 0.06.
		assertEquals("2019-03-05", main.getString("billdate"));
		assertEquals("3", main.getString("invoicemon"));
		assertEquals(0.06, main.getDouble("taxrate"), 1e-6);
	}

	@Test
	public void unrecognisedInvoiceTakesTypedTaxNumbers() throws Exception {
		// With neither a recognition result nor a QR code, tax numbers come only from typing, and
		// the seller lookup still runs.
		CheckActivity activity = start(intent(null, null));
		type(main(activity, "_RCode"), "91330100MA27XYZ56C");
		type(main(activity, "_SellNumber"), "91330100MA27XYZ34B");
		Await.until(() -> "C002".equals(fieldOrNull(activity, "_SCompNo")));
	}

	@Test
	public void serverFailureShowsSaveFailed() throws Exception {
		// Stopping the server once the form is valid makes the save fail: a toast appears and no
		// success dialog is left showing.
		CheckActivity activity = valid(intent(null, InvoiceTest.QR));
		server.stop();
		activity.findViewById(R.id.submitBtn).performClick();
		Await.until(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void keyboardHalvesThePictureAndZoomsOnTheField() throws Exception {
		// Focusing _InvoiceNo first selects the field that the picture zooms to.
		CheckActivity activity = start(intent(result(new String[0]), null));
		ImageViewTouch picture = activity.findViewById(R.id.invoicePic);
		// The picture's full height before any keyboard change.
		int height = (int) field(activity, "invoiceHeight");
		main(activity, "_InvoiceNo").getOnFocusChangeListener().onFocusChange(main(activity, "_InvoiceNo"), true);
		View root = activity.findViewById(R.id.root_layout);

		// A bottom dropping from 400 to 100 counts as the keyboard opening: the picture gets half
		// its height and a zoom of six times its fitted scale.
		activity.onLayoutChange(root, 0, 0, 320, 100, 0, 0, 320, 400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(height / 2, picture.getLayoutParams().height);
		// The test photo is 400 pixels wide, so the fitted scale is the view width divided by 400,
		// as locationPic computes it.
		float fit = picture.getWidth() / 400f;
		float[] values = new float[9];
		picture.getImageMatrix().getValues(values);
		assertEquals(6 * fit, values[Matrix.MSCALE_X], 1e-4);

		// A bottom back at 400 restores the full height and the plain fitted scale.
		activity.onLayoutChange(root, 0, 0, 320, 400, 0, 0, 320, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(height, picture.getLayoutParams().height);
		picture.getImageMatrix().getValues(values);
		assertEquals(fit, values[Matrix.MSCALE_X], 1e-4);
	}
}
