/*
 * Part of the stand-in server (see StubServer): the parking look-ups. /parking/v1/arrearage gives
 * the fees a plate owes; Soap is the illegal-parking web service (SOAP 1.1, doQueryCarparking),
 * which answers with the tickets of the sent plate and car type.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ParkingApi extends Api {
	ParkingApi(Store store) {
		super(store);
	}

	/** Normalizes a plate; 20705 when there is none, 20706 when it is not 6 to 8 letters and digits. */
	static String plate(String plate) throws Failure {
		plate = plate == null ? "" : plate.trim().toUpperCase();
		if (plate.isEmpty()) {
			throw new Failure(400, "20705", "no plate");
		}
		if (!plate.matches("\\S[A-Z0-9]{5,7}")) {
			throw new Failure(400, "20706", "not a plate: " + plate);
		}
		return plate;
	}

	@Override
	JSONObject handle(String path, Map<String, String> params, HttpExchange ex) throws Failure, JSONException {
		if (!path.isEmpty()) {
			return null;
		}
		JSONArray list = store.data.getJSONObject("arrears").optJSONArray(plate(params.get("cph")));
		if (list == null || list.length() == 0) {
			throw new Failure(400, "20708", "no arrears");
		}
		return new JSONObject().put("count", list.length()).put("list", list);
	}

	static class Soap implements HttpHandler {
		static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
		static final String NS = "http://zfj.enforcement.example/";
		private final Store store;

		Soap(Store store) {
			this.store = store;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			int status = 200;
			String body;
			try {
				body = "<ns2:doQueryCarparkingResponse xmlns:ns2=\"" + NS + "\">" + query(ex) + "</ns2:doQueryCarparkingResponse>";
			} catch (Exception e) {
				status = 500;
				body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></soap:Fault>";
			}
			StubServer.LOG.info("SOAP " + ex.getRequestURI() + " -> " + status);
			byte[] reply = ("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
					.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
			ex.sendResponseHeaders(status, reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		}

		/** The page of the plate's tickets as the return element: pageNo, pageSize, total, then one element a ticket. */
		private String query(HttpExchange ex) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(ex.getRequestBody());
			NodeList calls = doc.getElementsByTagNameNS(NS, "doQueryCarparking");
			if (!ex.getRequestMethod().equals("POST") || calls.getLength() != 1) {
				throw new IllegalArgumentException("no doQueryCarparking of " + NS + " in the request");
			}
			Element request = (Element) calls.item(0);
			String plate = plate(text(request, "carNo"));
			String type = text(request, "carType");
			int pageNo = Integer.parseInt(text(request, "pageNo"));
			int pageSize = Integer.parseInt(text(request, "pageSize"));
			JSONArray tickets = store.data.getJSONArray("tickets");
			StringBuilder page = new StringBuilder();
			int total = 0;
			for (int i = 0; i < tickets.length(); i++) {
				JSONObject t = tickets.getJSONObject(i);
				if (t.getString("plate").equals(plate) && t.getString("type").equals(type)
						&& total++ / pageSize == pageNo) {
					page.append("<carparking id=\"").append(i).append('"');
					for (String name : new String[] { "plate", "type", "illegalDate", "address", "status", "dowhere" }) {
						page.append(' ').append(name).append("=\"").append(escape(t.getString(name))).append('"');
					}
					page.append("/>");
				}
			}
			return "<return><pageNo>" + pageNo + "</pageNo><pageSize>" + pageSize + "</pageSize><total>" + total
					+ "</total>" + page + "</return>";
		}

		private static String text(Element parent, String name) {
			NodeList nodes = parent.getElementsByTagName(name);
			if (nodes.getLength() == 0) {
				throw new IllegalArgumentException("no " + name);
			}
			return nodes.item(0).getTextContent();
		}

		private static String escape(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		}
	}
}
