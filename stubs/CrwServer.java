// Stand-in for the centre and the CRW analysis server, which cannot be had here. Run it from the
// checkout's root with `java stubs/CrwServer.java`; it listens on 127.0.0.1 at the ports and paths
// that cen.crwurl, crwurl.url and crwurl.func name in src/main/resources/application.properties.
// - Device look-up: answers {"id":"..."} for the posted scheme and dev from stubs/devices.properties
//   (key "scheme.dev"), or {} for a device it does not have.
// - Analysis: decodes the posted hex packet. "@FTPV2@OBIS@MT@PT@STR@DATA[@OBJ1]" gives its parts
//   and TYPE=<OBIS>; the fixed prefix 40465450 gives PACKET=<the rest> and no TYPE; no packet gives {}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrwServer {

    static final Properties devices = new Properties();

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        settings.load(new FileInputStream("src/main/resources/application.properties"));
        devices.load(new FileInputStream("stubs/devices.properties"));
        URI centre = URI.create(settings.getProperty("cen.crwurl"));
        URI crw = URI.create(settings.getProperty("crwurl.url") + "/" + settings.getProperty("crwurl.func"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", crw.getPort()), 0);
        server.createContext(crw.getPath(), exchange -> answer(exchange, analyse(read(exchange))));
        if (centre.getPort() != crw.getPort()) {
            server.start();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", centre.getPort()), 0);
        }
        server.createContext(centre.getPath(), exchange -> answer(exchange, lookUp(read(exchange))));
        server.start();
        System.out.println("centre at " + centre + ", CRW at " + crw);
    }

    static String lookUp(Map<String, String> request) {
        String id = devices.getProperty(request.get("scheme") + "." + request.get("dev"));
        return id == null ? "{}" : "{\"id\":\"" + id + "\"}";
    }

    static String analyse(Map<String, String> request) {
        String packet = request.get("packet");
        if (packet == null) {
            return "{}";
        }
        // "40465450" is the hex of "@FTP", so the FTPV2 form ("@FTPV2@" is 40465450563240) goes first
        if (!packet.startsWith("40465450563240")) {
            return packet.startsWith("40465450") ? "{\"result\":\"PACKET=" + packet.substring(8) + "\"}" : "{}";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < packet.length(); i += 2) {
            text.append((char) Integer.parseInt(packet.substring(i, i + 2), 16));
        }
        String[] names = {"OBIS", "MT", "PT", "STR", "DATA", "OBJ1"};
        String[] parts = text.substring(7).split("@");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length && i < names.length; i++) {
            result.append(names[i]).append('=').append(parts[i]).append('|');
        }
        return "{\"result\":\"" + result + "TYPE=" + parts[0] + "\"}";
    }

    static Map<String, String> read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestURI() + " " + body);
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
