// Stand-in for the delivery head ("Zustellkopf"), a server that can't be had here. It answers
// GET <path>?<params> from the entries of a directory file: an entry matches when every parameter
// with a non-empty value ("private" aside) equals the entry's attribute of that name.
// Start: java stubs/zkopf/ZkopfServer.java stubs/zkopf/directory.xml 8081
package zkopf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZkopfServer {

    private final List<Element> entries = new ArrayList<>();

    private final HttpServer server;

    public ZkopfServer(File directory, int port) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(directory)
                .getElementsByTagName("Entry");
        for (int i = 0; i < list.getLength(); i++) {
            entries.add((Element) list.item(i));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean privateDelivery = "true".equals(params.remove("private"));

        List<Element> hits = new ArrayList<>();
        for (Element entry : entries) {
            boolean match = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getValue().isEmpty() && !param.getValue().equals(entry.getAttribute(param.getKey()))) {
                    match = false;
                }
            }
            if (match) {
                hits.add(entry);
            }
        }

        StringBuilder out = new StringBuilder("<StdAnswer xmlns=\"urn:valrito:zkopf\">\n");
        if (hits.size() != 1) {
            out.append("  <Error>").append(hits.isEmpty() ? "404" : "403").append("</Error>\n");
        } else {
            out.append("  <Success>\n");
            append(out, "    ", "gvZbPK", hits.get(0).getAttribute("gvZbPK"));
            NodeList servers = hits.get(0).getElementsByTagName("Server");
            for (int i = 0; i < servers.getLength(); i++) {
                Element server = (Element) servers.item(i);
                if (privateDelivery && server.getElementsByTagName("edID").getLength() == 0) {
                    continue;
                }
                out.append("    <Server>\n");
                for (Node field = server.getFirstChild(); field != null; field = field.getNextSibling()) {
                    if (field.getNodeType() == Node.ELEMENT_NODE) {
                        append(out, "      ", field.getNodeName(), field.getTextContent().trim());
                    }
                }
                out.append("    </Server>\n");
            }
            out.append("  </Success>\n");
        }
        out.append("</StdAnswer>\n");
        System.out.println("GET " + params + " private=" + privateDelivery + " -> "
                + (hits.size() == 1 ? hits.get(0).getAttribute("gvZbPK") : hits.size() + " hits"));

        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static void append(StringBuilder out, String indent, String name, String text) {
        out.append(indent).append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(name).append(">\n");
    }

    public static void main(String[] args) throws Exception {
        new ZkopfServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Delivery head stand-in listening on port " + args[1]);
    }
}
