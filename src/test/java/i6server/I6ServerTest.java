/*
 * Calls I6Server over plain HTTP and decodes each answer as GB2312, the charset the server encodes
 * with. The tests check list paging, the text filter and matching rows by query fields. They also
 * check that an unknown list, an invoice without main and detail, and an upload for an unknown id
 * are all refused and nothing is stored.
 */
package i6server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the server replacement that the app's screens don't reach. */
public class I6ServerTest {
	private static final Charset GB2312 = Charset.forName("GB2312");
	private I6Server server;

	@Before
	public void start() throws Exception {
		server = new I6Server(0, Paths.get("stubs/server-data.json"));
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * With a body the request is a POST carrying the given content type; without one it is a GET.
	 * getInputStream throws on a 500 answer, so an error inside a handler fails the test.
	 */
	private String call(String pathAndQuery, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getURL() + pathAndQuery).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		in.transferTo(answer);
		return new String(answer.toByteArray(), GB2312);
	}

	private JSONArray rows(String query) throws Exception {
		// Always sends pagesize 15, so pagenum counts pages of 15 rows: page 1 begins at row 15.
		return new JSONObject(call("/rest/api/attachment/baseinfo/Get?pagesize=15&" + query, null, null)).getJSONArray("rows");
	}

	@Test
	public void listsPageFilterAndKeepRowsWhoseFieldsMatch() throws Exception {
		assertEquals(15, rows("action=operator&pagenum=0").length());
		JSONArray second = rows("action=operator&pagenum=1");
		assertEquals(3, second.length());
		assertEquals("操作员16", second.getJSONObject(0).getString("cname"));
		// The filter is URL-encoded as UTF-8, the charset the server decodes queries with.
		assertEquals(9, rows("action=operator&pagenum=0&filter=" + URLEncoder.encode("操作员1", "UTF-8")).length());
		// A query parameter that is also a row field must equal that field. Here taxrate keeps 2
		// rows, flag keeps 2, and the tax number finds a single company.
		assertEquals(2, rows("action=inputtypestructure&pagenum=0&taxrate=0.13").length());
		assertEquals(2, rows("action=intypeorouttype&pagenum=0&flag=0").length());
		JSONArray company = rows("action=contacts&pagenum=0&taxno=91330100MA27XYZ34B");
		assertEquals(1, company.length());
		assertEquals("东方设备", company.getJSONObject(0).getString("compname"));
	}

	@Test
	public void unknownListsInvoicesAndIdsAreRefused() throws Exception {
		assertEquals("false", new JSONObject(call("/rest/api/attachment/baseinfo/Get?action=nothing&pagesize=15&pagenum=0", null, null)).getString("success"));
		String form = "application/x-www-form-urlencoded";
		// The json value is an empty object, with no main or detail, so the save answers fail.
		assertEquals("fail", new JSONObject(call("/rest/api/gfi/invoice/Get", form, "action=getfapiao&json=%7B%7D".getBytes())).getString("status"));
		// The multipart body is well formed, but no invoice was saved under id 9, so the upload is
		// refused.
		String multipart = "--+++++\r\nContent-Disposition: form-data; name=\"file\";filename=\"a.jpg\"\r\n\r\nJPEG\r\n--+++++--\r\n";
		assertEquals("fail", new JSONObject(call("/rest/api/gfi/invoice/Get?action=savefapiaoattach&id=9", "multipart/form-data;boundary=+++++", multipart.getBytes())).getString("status"));
		assertTrue(server.getInvoices().isEmpty() && server.getAttachments().isEmpty());
	}
}
