/*
 * Stand-in for the app store's server, which can't be had here. It answers
 * getDownloadUrl?soft_ids=N with the XML that MyPushIntentService.GetSoftDetails reads, from the
 * catalogue beside it (catalogue.tsv: id, vname, dname, icon URL, download URL; "{host}" in a URL
 * is the host the request was sent to), and serves the files under files/. An unknown id gives
 * an empty softs element. The app keeps its URLs: point the JVM's http.proxyHost/http.proxyPort
 * at this server to reach it.
 */
package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AppStoreServer implements HttpHandler {

    private final File mDir;
    private final Map<String, String[]> mSofts = new HashMap<String, String[]>();
    private final HttpServer mServer;

    /** Starts the server on 127.0.0.1 with a free port, reading the catalogue in dir. */
    public AppStoreServer(File dir) throws IOException {
        mDir = dir;
        for (String line : Files.readAllLines(new File(dir, "catalogue.tsv").toPath())) {
            String[] cols = line.split("\t");
            if (cols.length == 5 && !line.startsWith("#")) {
                mSofts.put(cols[0], cols);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        if (path.endsWith("/getDownloadUrl") && query != null && query.startsWith("soft_ids=")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = softsXml(mSofts.get(query.substring("soft_ids=".length())), host)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0) {
            File file = new File(new File(mDir, "files"), path.substring(7));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }

    private static String softsXml(String[] soft, String host) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><softs>");
        if (soft != null) {
            xml.append("<soft><vname>").append(escape(soft[1]))
                    .append("</vname><icon>").append(escape(soft[3].replace("{host}", host)))
                    .append("</icon><durls>").append(escape(soft[4].replace("{host}", host)))
                    .append("</durls><dname>").append(escape(soft[2])).append("</dname></soft>");
        }
        return xml.append("</softs></result>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
