package fyi.coolapps.jarswap;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.List;
import java.util.Locale;

/** HTTP GET as Jarswap/<version>: a short text, or a jar into a folder. */
final class Fetch {

    private final String agent;

    Fetch(String version) {
        agent = "Jarswap/" + version;
    }

    /** The answer at url as text. */
    String text(String url) throws IOException {
        HttpURLConnection c = open(new URL(url));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** Downloads a plugin's jar from an allowed host, within maxBytes, whole or not at all, into folder as name (null: the URL's). */
    File jar(String url, File folder, String name, List<String> hosts, long maxBytes) throws IOException {
        URL at = new URL(url);
        allowed(at, hosts);
        HttpURLConnection c = open(at);
        allowed(c.getURL(), hosts); // where the redirects ended
        String tooLarge = "it is larger than " + (maxBytes >> 20) + " MB";
        if (c.getContentLengthLong() > maxBytes) throw new IOException(tooLarge);
        Files.createDirectories(folder.toPath());
        File part = File.createTempFile("download-", ".part", folder);
        try {
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; out.write(buffer, 0, n)) {
                    if ((total += n) > maxBytes) throw new IOException(tooLarge);
                }
            }
            JarInfo info = JarInfo.read(part); // a plugin's jar, or a plain reason why not
            File target = new File(folder, name != null ? name : Names.safe(c.getURL().getPath().replaceFirst(".*/", ""), info));
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } finally {
            Files.deleteIfExists(part.toPath());
        }
    }

    private HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", agent);
        if (c.getResponseCode() != 200) throw new IOException("the server answered HTTP " + c.getResponseCode());
        return c;
    }

    /** Throws unless url is http or https on one of hosts or under one. */
    private static void allowed(URL url, List<String> hosts) throws IOException {
        String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!protocol.equals("http") && !protocol.equals("https")) throw new IOException("only http and https are fetched");
        String host = url.getHost().toLowerCase(Locale.ROOT);
        for (String h : hosts) {
            String allowed = h.trim().toLowerCase(Locale.ROOT);
            if (!allowed.isEmpty() && (host.equals(allowed) || host.endsWith("." + allowed))) return;
        }
        throw new IOException(host + " is not an allowed host");
    }
}
