// Stands in for the subtitle site that Subtitle.zimuku reads: it serves the search page, the
// subtitle-list page, the download page and the download itself on 127.0.0.1, generated from a
// folder it is given. Each subfolder is a title; its files are the subtitles (plain files or
// archives) offered for it. Download counts come from the title's downloads.properties
// (file name = count, missing means 0) and are shown as the site does, "1.5万" from 10000 on; a
// value that is no number, such as "-", is shown as given.
package subtitlesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleSite {
    public static final String COUNTS = "downloads.properties";
    private static final Pattern SUBS = Pattern.compile("/subs/(\\d+)\\.html");
    private static final Pattern DLD = Pattern.compile("/dld/(\\d+)\\.html");
    private static final Pattern DOWNLOAD = Pattern.compile("/download/(\\d+)");

    private final File folder;
    private final HttpServer server;
    public final String url;

    public SubtitleSite(File folder) throws IOException {
        this.folder = folder;
        // Unlike the real site, this listens only on the loopback address; port 0 lets the system
        // pick a free port, which url then records, so each instance gets its own address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Titles and files are numbered from 1 in name order; a file's id counts over all titles.
    private static List<File> sorted(File dir, boolean dirs) {
        File[] list = dir.listFiles(f -> dirs ? f.isDirectory() : f.isFile() && !f.getName().equals(COUNTS));
        List<File> result = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        result.sort(null);
        return result;
    }

    private List<File> files() {
        List<File> result = new ArrayList<>();
        for (File title : sorted(folder, true)) {
            result.addAll(sorted(title, false));
        }
        return result;
    }

    private static String count(File file) throws IOException {
        Properties counts = new Properties();
        File source = new File(file.getParentFile(), COUNTS);
        if (source.exists()) {
            try (FileReader reader = new FileReader(source, StandardCharsets.UTF_8)) {
                counts.load(reader);
            }
        }
        String value = counts.getProperty(file.getName(), "0").trim();
        if (!value.matches("\\d+")) return value;
        long n = Long.parseLong(value);
        return n >= 10000 ? String.format(Locale.ROOT, "%.1f万", n / 10000.0) : String.valueOf(n);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher subs = SUBS.matcher(path), dld = DLD.matcher(path), download = DOWNLOAD.matcher(path);
        List<File> titles = sorted(folder, true), files = files();
        StringBuilder html = new StringBuilder("<html><body>");
        if (path.equals("/search")) {
            String query = exchange.getRequestURI().getRawQuery();
            String q = query != null && query.startsWith("q=")
                    ? URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT) : "";
            for (int i = 0; i < titles.size(); i++) {
                String name = titles.get(i).getName();
                if (!name.toLowerCase(Locale.ROOT).contains(q)) continue;
                html.append("<div class=\"item prel clearfix\"><div class=\"title\"><p class=\"tt clearfix\">")
                        .append("<a href=\"/subs/").append(i + 1).append(".html\"><b>").append(name)
                        .append("</b></a></p></div></div>");
            }
        } else if (subs.matches() && found(subs, titles)) {
            File title = titles.get(Integer.parseInt(subs.group(1)) - 1);
            html.append("<table><thead><tr><th>字幕</th><th>下载</th></tr></thead><tbody>");
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (!file.getParentFile().equals(title)) continue;
                html.append("<tr><td class=\"first\"><a href=\"/detail/").append(i + 1).append(".html\">")
                        .append(file.getName()).append("</a></td><td class=\"tac\">").append(count(file))
                        .append("</td></tr>");
            }
            html.append("</tbody></table>");
        } else if (dld.matches() && found(dld, files)) {
            html.append("<div class=\"down\"><ul><li><a href=\"/download/").append(dld.group(1))
                    .append("\" rel=\"nofollow\">下载</a></li></ul></div>");
        } else if (download.matches() && found(download, files)) {
            File file = files.get(Integer.parseInt(download.group(1)) - 1);
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + file.getName() + "\"");
            answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        html.append("</body></html>");
        answer(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean found(Matcher id, List<File> list) {
        int n = Integer.parseInt(id.group(1));
        return n >= 1 && n <= list.size();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
