/*
 * Stand-in for the kiosk server, which can't be had here: serves on localhost the magazines held
 * in a folder, in the list format the app's MagazineManager reads.
 *
 * Run: java stubs/server/kioskserver/KioskServer.java stubs/server/data 8765
 *
 * The folder holds magazines/ (the normal list) and test/ (the test list), each with a folder per
 * magazine named by its publish_id: magazine.properties (title, year), cover.jpg, icon_small.png
 * and content/ (index.html and what it uses).
 *   GET /<list>/                          the list: a JSON array of objects keyed publish_id, title,
 *                                         source, year, load_m_time, icon_m_time
 *   GET /<list>/<publish_id>/cover.jpg     (and icon_small.png) the file
 *   GET /<list>/<publish_id>/magazine.zip  content/ zipped, each directory's entry before its files
 * load_m_time is the newest modification time in content/, icon_m_time the newer one of cover
 * and icon, and source the magazine's address on this server.
 */
package kioskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KioskServer {

    private final File root;
    private final HttpServer server;

    public KioskServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new KioskServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Kiosk server stand-in on http://localhost:" + args[1] + "/ serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        if (path.length == 2) {
            body = list(path[1]);
        } else if (path.length == 4) {
            File dir = new File(new File(root, path[1]), path[2]);
            if (path[3].equals("magazine.zip")) {
                body = zip(new File(dir, "content"));
            } else if (path[3].equals("cover.jpg") || path[3].equals("icon_small.png")) {
                File file = new File(dir, path[3]);
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] list(String name) throws IOException {
        File[] magazines = new File(root, name).listFiles(File::isDirectory);
        if (magazines == null) {
            return null;
        }
        Arrays.sort(magazines);
        StringBuilder json = new StringBuilder("[");
        for (File dir : magazines) {
            Properties info = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(new File(dir, "magazine.properties")), StandardCharsets.UTF_8)) {
                info.load(in);
            }
            long iconTime = Math.max(new File(dir, "cover.jpg").lastModified(), new File(dir, "icon_small.png").lastModified());
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"publish_id\":").append(quote(dir.getName()))
                    .append(",\"title\":").append(quote(info.getProperty("title")))
                    .append(",\"source\":").append(quote("http://localhost:" + server.getAddress().getPort() + "/" + name + "/" + dir.getName()))
                    .append(",\"year\":").append(Integer.parseInt(info.getProperty("year").trim()))
                    .append(",\"load_m_time\":").append(newest(new File(dir, "content")))
                    .append(",\"icon_m_time\":").append(iconTime).append("}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static long newest(File file) {
        long time = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                time = Math.max(time, newest(child));
            }
        }
        return time;
    }

    private static byte[] zip(File content) throws IOException {
        if (!content.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, content, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                zip.closeEntry();
                add(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }
}
