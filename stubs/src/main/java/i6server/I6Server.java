// Replacement of the company's i6 server, which can't be had here: a small working server on
// 127.0.0.1 for exactly the calls that the app makes (picker lists, invoice save, invoice picture
// upload, session close). Its lists come from stubs/server-data.json; what the app sends it keeps
// in memory, where a test can read it.
package i6server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class I6Server {
    private static final Charset GB2312 = Charset.forName("GB2312");

    private final HttpServer server;
    private final JSONObject lists;
    private final Map<String, String> invoices = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
    private final List<String> closedSessions = new ArrayList<String>();

    public I6Server(int port, Path dataFile) throws IOException, JSONException {
        lists = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/api/attachment/baseinfo/Get", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> query, byte[] body) throws JSONException {
                return baseInfo(query).toString();
            }
        });
        server.createContext("/rest/api/gfi/invoice/Get", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> query, byte[] body) {
                if ("savefapiaoattach".equals(query.get("action"))) {
                    return saveAttachment(query.get("id"), exchange.getRequestHeaders().getFirst("Content-Type"), body);
                }
                return saveInvoice(parse(new String(body, StandardCharsets.ISO_8859_1), GB2312));
            }
        });
        server.createContext("/plugins/uiauthentication/closed", new Handler() {
            String answer(HttpExchange exchange, Map<String, String> query, byte[] body) {
                synchronized (closedSessions) {
                    closedSessions.add(query.get("username"));
                }
                return "0";
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getURL() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The invoice JSON that the app saved under each id. */
    public synchronized Map<String, String> getInvoices() {
        return new LinkedHashMap<String, String>(invoices);
    }

    /** The picture bytes that the app uploaded for each invoice id. */
    public synchronized Map<String, byte[]> getAttachments() {
        return new LinkedHashMap<String, byte[]>(attachments);
    }

    /** The user names whose sessions the app closed. */
    public List<String> getClosedSessions() {
        synchronized (closedSessions) {
            return new ArrayList<String>(closedSessions);
        }
    }

    private JSONObject baseInfo(Map<String, String> query) throws JSONException {
        String action = query.get("action");
        if ("accountmonth".equals(action)) {
            Calendar month = Calendar.getInstance();
            month.add(Calendar.MONTH, -1);
            JSONObject answer = new JSONObject().put("success", "true");
            for (String key : new String[] {"firstTime", "time", "lastTime"}) {
                answer.put(key, String.valueOf(month.get(Calendar.MONTH) + 1));
                month.add(Calendar.MONTH, 1);
            }
            return answer;
        }
        JSONObject list = action == null ? null : lists.optJSONObject(action);
        if (list == null) {
            return new JSONObject().put("success", "false");
        }
        String filter = query.get("filter");
        JSONArray all = list.getJSONArray("rows");
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            boolean keep = filter == null || row.getString(list.getString("show")).contains(filter);
            for (Map.Entry<String, String> param : query.entrySet()) {
                if (row.has(param.getKey()) && !row.getString(param.getKey()).equals(param.getValue())) {
                    keep = false;
                }
            }
            if (keep) {
                kept.add(row);
            }
        }
        int size = Integer.parseInt(query.get("pagesize"));
        int from = Integer.parseInt(query.get("pagenum")) * size;
        JSONArray rows = new JSONArray();
        for (int i = from; i < Math.min(from + size, kept.size()); i++) {
            rows.put(kept.get(i));
        }
        return new JSONObject().put("success", "true").put("rows", rows);
    }

    private synchronized String saveInvoice(Map<String, String> form) {
        try {
            JSONObject invoice = new JSONObject(form.get("json"));
            if ("getfapiao".equals(form.get("action")) && invoice.optJSONObject("main") != null
                    && invoice.optJSONArray("detail") != null) {
                String id = String.valueOf(invoices.size() + 1);
                invoices.put(id, invoice.toString());
                return "{\"status\":\"success\",\"id\":\"" + id + "\"}";
            }
        } catch (Exception e) {
            // not an invoice: answered as a failure below
        }
        return "{\"status\":\"fail\"}";
    }

    private synchronized String saveAttachment(String id, String contentType, byte[] body) {
        String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = boundary == null ? -1 : text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start);
        if (!invoices.containsKey(id) || end < 0) {
            return "{\"status\":\"fail\"}";
        }
        attachments.put(id, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return "{\"status\":\"success\"}";
    }

    private static Map<String, String> parse(String encoded, Charset charset) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
        return values;
    }

    private abstract static class Handler implements HttpHandler {
        abstract String answer(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] answer;
            int status = 200;
            try {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                answer = answer(exchange, parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8),
                        body.toByteArray()).getBytes(GB2312);
            } catch (Exception e) {
                status = 500;
                answer = String.valueOf(e).getBytes(GB2312);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=gb2312");
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
    }

    /** Starts the server: I6Server PORT [DATA_FILE]. */
    public static void main(String[] args) throws Exception {
        I6Server server = new I6Server(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/server-data.json"));
        System.out.println("i6 server replacement on " + server.getURL());
    }
}
