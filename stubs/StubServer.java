/*
 * Stand-in, for runs on this machine, for the servers that ClockLike talks to: the weather
 * service's XML mode (current weather and daily forecast, temperatures in kelvin) and the news
 * feeds' web servers. Answers on 127.0.0.1 at the given port:
 *   GET .../weather?lat=&lon=&mode=xml&appid=          current weather of the place nearest to lat/lon
 *   GET .../forecast/daily?lat=&lon=&cnt=&mode=xml&appid=   its first cnt days
 *   GET /feeds/NAME                                    the file stubs/feeds/NAME
 * The places and their days are in stubs/weather.csv. Run from the project's root:
 *   java stubs/StubServer.java 8089
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    private static final Path STUBS = Paths.get("stubs");
    // place,country,lat,lon,day,temp,min,max,humidity,pressure,precipitation,windDeg,windSpeed,icon
    private static final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(STUBS.resolve("weather.csv"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split(","));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        System.out.println("GET " + exchange.getRequestURI());
        byte[] body;
        String type = "application/xml; charset=utf-8";
        int status = 200;
        try {
            // Any path ending in /weather or /forecast/daily is answered. appid, mode and units
            // are never read: every key passes, and the reply is always XML with kelvin
            // temperatures. The real weather service refuses a missing or unknown appid with 401
            // and gives JSON unless mode=xml is asked.
            if (path.endsWith("/weather")) {
                body = current(nearest(query)).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/forecast/daily")) {
                int count = Integer.parseInt(query.getOrDefault("cnt", "7"));
                body = forecast(nearest(query), count).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/feeds/")) {
                Path file = STUBS.resolve("feeds").resolve(Paths.get(path.substring(7)).getFileName());
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (IOException | RuntimeException e) {
            // a missing feed file, or lat/lon/cnt that are not numbers
            status = e instanceof IOException ? 404 : 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The rows (days) of the place nearest to the query's lat/lon. */
    private static List<String[]> nearest(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] row : rows) {
            double dLat = Double.parseDouble(row[2]) - lat;
            double dLon = (Double.parseDouble(row[3]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = row[0];
            }
        }
        List<String[]> days = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals(best)) {
                days.add(row);
            }
        }
        return days;
    }

    private static String current(List<String[]> days) {
        String[] d = days.get(0);
        // lastupdate is always the moment of the request here, while the real service gives the
        // time its data were last updated.
        String now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><current>"
                + "<city id=\"0\" name=\"" + d[0] + "\"><coord lon=\"" + d[3] + "\" lat=\"" + d[2] + "\"></coord>"
                + "<country>" + d[1] + "</country></city>"
                + "<temperature value=\"" + d[5] + "\" min=\"" + d[6] + "\" max=\"" + d[7] + "\" unit=\"kelvin\"></temperature>"
                + "<humidity value=\"" + d[8] + "\" unit=\"%\"></humidity>"
                + "<pressure value=\"" + d[9] + "\" unit=\"hPa\"></pressure>"
                + "<wind><speed value=\"" + d[12] + "\" unit=\"m/s\"></speed><direction value=\"" + d[11] + "\"></direction></wind>"
                + "<weather icon=\"" + d[13] + "\"></weather>"
                + "<lastupdate value=\"" + now + "\"></lastupdate></current>";
    }

    private static String forecast(List<String[]> days, int count) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><weatherdata>");
        String[] first = days.get(0);
        xml.append("<location><name>").append(first[0]).append("</name><country>").append(first[1])
                .append("</country><location latitude=\"").append(first[2]).append("\" longitude=\"").append(first[3])
                .append("\"></location></location><forecast>");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (String[] d : days.subList(0, Math.min(count, days.size()))) {
            xml.append("<time day=\"").append(today.plusDays(Integer.parseInt(d[4]))).append("\">")
                    .append("<symbol var=\"").append(d[13]).append("\"></symbol>")
                    .append("<precipitation value=\"").append(d[10]).append("\"></precipitation>")
                    .append("<windDirection deg=\"").append(d[11]).append("\"></windDirection>")
                    .append("<windSpeed mps=\"").append(d[12]).append("\"></windSpeed>")
                    .append("<temperature day=\"").append(d[5]).append("\" min=\"").append(d[6]).append("\" max=\"").append(d[7]).append("\"></temperature>")
                    .append("<pressure value=\"").append(d[9]).append("\"></pressure>")
                    .append("<humidity value=\"").append(d[8]).append("\"></humidity>")
                    .append("</time>");
        }
        return xml.append("</forecast></weatherdata>").toString();
    }
}
