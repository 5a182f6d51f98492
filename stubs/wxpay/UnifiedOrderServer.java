// Stand-in for WeChat Pay's unified-order server, a billing service that isn't here: a small HTTP
// server on loopback. It checks an order's fields and MD5 signature and answers with a prepay id made
// from the order, or with an error. Nothing gets paid.
package wxpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class UnifiedOrderServer implements HttpHandler {
    static final String[] REQUIRED = {"appid", "mch_id", "nonce_str", "sign", "body", "out_trade_no", "total_fee", "notify_url", "trade_type"};
    final String appId, mchId, apiKey;
    final HttpServer server;

    public UnifiedOrderServer(String appId, String mchId, String apiKey) throws IOException {
        this.appId = appId;
        this.mchId = mchId;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pay/unifiedorder", this);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/pay/unifiedorder";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> order = new TreeMap<String, String>();
        String error = null;
        String prepayId = null;
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) order.put(node.getNodeName(), node.getTextContent());
            }
            for (String field : REQUIRED) {
                if (order.get(field) == null || order.get(field).isEmpty()) error = "missing " + field;
            }
            if (error == null && !appId.equals(order.get("appid"))) error = "appid does not match";
            else if (error == null && !mchId.equals(order.get("mch_id"))) error = "mch_id does not match";
            else if (error == null && !"APP".equals(order.get("trade_type"))) error = "trade_type must be APP";
            else if (error == null && Integer.parseInt(order.get("total_fee")) <= 0) error = "total_fee must be positive";
            else if (error == null && !order.get("sign").equals(sign(order, apiKey))) error = "signature error";
            else if (error == null) prepayId = "wx" + md5(order.get("out_trade_no") + order.get("total_fee") + mchId).substring(0, 28).toLowerCase();
        } catch (Exception e) {
            error = "malformed order: " + e;
        }
        // The success answer carries no sign, nonce_str, appid or mch_id, unlike WeChat Pay's
        // signed response.
        String answer = error != null
                ? "<return_code>FAIL</return_code><return_msg>" + error + "</return_msg>"
                : "<return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><trade_type>APP</trade_type>"
                + "<prepay_id>" + prepayId + "</prepay_id>";
        byte[] bytes = ("<xml>" + answer + "</xml>").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** WeChat Pay's MD5 signature: the sorted non-empty fields but sign, then the merchant key. */
    static String sign(Map<String, String> fields, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return md5(sb.append("key=").append(key).toString());
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032X", new BigInteger(1, digest));
    }
}
