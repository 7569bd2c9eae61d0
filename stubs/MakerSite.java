import java.io.File;
import java.net.*;
import java.nio.file.*;

import com.sun.net.httpserver.HttpServer;

/** Stand-in for the maker's site, on loopback only: the newest of FOLDER's jarswap-*.jar, FOLDER's files, and telemetry reports added to FOLDER/telemetry.log. Run: java stubs/MakerSite.java PORT FOLDER */
public class MakerSite {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]).getAbsoluteFile();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        String base = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            byte[] body = new byte[0];
            int status = 404;
            String[] names = folder.list();
            if (get && path.equals("/jarswap/latest")) {
                String newest = null;
                for (String name : names == null ? new String[0] : names) {
                    String v = name.matches("jarswap-.+\\.jar") ? name.substring(8, name.length() - 4) : null;
                    if (v != null && (newest == null || compare(v, newest) > 0)) newest = v;
                }
                if (newest != null) body = (newest + "\n" + base + "/files/jarswap-" + newest + ".jar\n").getBytes();
            } else if (get && path.startsWith("/files/") && new File(folder, new File(path).getName()).isFile()) {
                body = Files.readAllBytes(new File(folder, new File(path).getName()).toPath());
            } else if (path.equals("/jarswap/telemetry")) {
                String json = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").trim();
                status = json.matches("\\{[^\n]*\\}") ? 204 : 400;
                if (status == 204) Files.write(new File(folder, "telemetry.log").toPath(), (json + "\n").getBytes("UTF-8"),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            if (body.length > 0) status = 200;
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.out.println("MakerSite at " + base + "/ serving " + folder);
    }

    /** Compares two versions number by number. */
    static int compare(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long m = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long n = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (m != n) return Long.compare(m, n);
        }
        return 0;
    }
}
