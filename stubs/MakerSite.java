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
            File file = new File(folder, new File(path).getName());
            if (get && path.equals("/jarswap/latest")) {
                String newest = null;
                for (String name : folder.list()) {
                    String v = name.matches("jarswap-.+\\.jar") ? name.substring(8, name.length() - 4) : null;
                    if (v != null && (newest == null || order(v).compareTo(order(newest)) > 0)) newest = v;
                }
                if (newest != null) body = (newest + "\n" + base + "/files/jarswap-" + newest + ".jar\n").getBytes();
            } else if (get && path.startsWith("/files/") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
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

    /** The version as text that sorts number by number. */
    static String order(String version) {
        StringBuilder order = new StringBuilder();
        for (String n : version.split("[^0-9]+")) order.append(String.format("%12s", n));
        return order.toString();
    }
}
