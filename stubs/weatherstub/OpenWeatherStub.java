// Stand-in for the OpenWeather service that weather2.OpenWeatherProvider talks to (api.openweathermap.org
// and tile.openweathermap.org), which this machine cannot reach. A small HTTP server on the loopback
// address answering the two paths the app builds:
//   /data/2.5/weather?lat=..&lon=..&appid=..&units=metric  current weather worked out for that place and now
//   /map/precipitation/{z}/{x}/{y}.png?appid=..              a 256 x 256 precipitation tile drawn for that tile
// Nothing is canned: temperature comes from latitude, season and solar time, sunrise and sunset from the
// sun's position, the sky from a seed of place and hour, and the tile from a rain field over its area.
// Run: java -cp target/classes weatherstub.OpenWeatherStub [port]   (default port 8089)
// Tests: OpenWeatherStub stub = OpenWeatherStub.start(0); ... stub.getBaseUrl() ...; stub.stop();
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class OpenWeatherStub {
    private static final Pattern TILE_PATH = Pattern.compile("/map/precipitation/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final int TILE_SIZE = 256;

    private final HttpServer server;

    private OpenWeatherStub(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1:port; port 0 picks a free one (see getPort). */
    public static OpenWeatherStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OpenWeatherStub stub = new OpenWeatherStub(server);
        server.createContext("/data/2.5/weather", stub::handleWeather);
        server.createContext("/map/precipitation/", stub::handleTile);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to use in place of https://api.openweathermap.org and https://tile.openweathermap.org. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        OpenWeatherStub stub = start(port);
        System.out.println("OpenWeather stand-in at " + stub.getBaseUrl());
    }

    private void handleWeather(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (isBlank(query.get("appid"))) {
                send(exchange, 401, "application/json", json401());
                return;
            }
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                return;
            }
            if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                return;
            }
            String body = currentWeather(lat, lon, query.get("units"), System.currentTimeMillis() / 1000L);
            send(exchange, 200, "application/json; charset=utf-8", body);
        } finally {
            exchange.close();
        }
    }

    private void handleTile(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (isBlank(query.get("appid"))) {
                send(exchange, 401, "application/json", json401());
                return;
            }
            Matcher m = TILE_PATH.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"not found\"}");
                return;
            }
            int z = Integer.parseInt(m.group(1));
            long x = Long.parseLong(m.group(2));
            long y = Long.parseLong(m.group(3));
            if (z > 22 || x >= (1L << z) || y >= (1L << z)) {
                send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"tile out of range\"}");
                return;
            }
            byte[] png = precipitationTile(z, (int) x, (int) y, System.currentTimeMillis() / 1000L);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } finally {
            exchange.close();
        }
    }

    /** The JSON of /data/2.5/weather for a place at a moment (Unix seconds). */
    static String currentWeather(double lat, double lon, String units, long now) {
        double solarOffset = lon / 15.0 * 3600.0;
        long solarNow = now + Math.round(solarOffset);
        LocalDate solarDay = Instant.ofEpochSecond(solarNow).atZone(ZoneOffset.UTC).toLocalDate();
        int dayOfYear = solarDay.getDayOfYear();

        // Sun: declination and equation of time for the day, then the hour angle of sunrise with the
        // usual -0.833 degrees for refraction and the sun's radius.
        double declination = Math.toRadians(-23.44) * Math.cos(2 * Math.PI / 365.0 * (dayOfYear + 10));
        double b = 2 * Math.PI * (dayOfYear - 81) / 364.0;
        double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double noonUtcHours = 12 - lon / 15.0 - equationOfTime / 60.0;
        double phi = Math.toRadians(Math.max(-89.9, Math.min(89.9, lat)));
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        double halfDayHours;
        if (cosHourAngle <= -1) {
            halfDayHours = 12; // the sun does not set
        } else if (cosHourAngle >= 1) {
            halfDayHours = 0; // the sun does not rise
        } else {
            halfDayHours = Math.toDegrees(Math.acos(cosHourAngle)) / 15.0;
        }
        long midnightUtc = solarDay.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        long sunrise = midnightUtc + Math.round((noonUtcHours - halfDayHours) * 3600);
        long sunset = midnightUtc + Math.round((noonUtcHours + halfDayHours) * 3600);

        // Temperature in Celsius: a yearly mean falling with latitude, a season peaking in late July
        // (late January in the south) and a day peaking at 15:00 solar time.
        double absLat = Math.abs(lat);
        double yearlyMean = 27 - 0.1 * absLat - 0.0045 * absLat * absLat;
        double season = absLat / 90.0 * 15.0 * Math.cos(2 * Math.PI * (dayOfYear - 201) / 365.0) * (lat >= 0 ? 1 : -1);
        double solarHour = Math.floorMod(solarNow, 86400L) / 3600.0;
        double day = 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24.0);
        double temp = yearlyMean + season + day;

        // Sky and wind from a seed of the place (to 0.1 degree) and the hour, so they hold for an hour.
        Random random = new Random(Math.round(lat * 10) * 3_600_000L + Math.round(lon * 10) * 7919L + now / 3600);
        int[] skies = {800, 800, 800, 801, 802, 803, 804, 300, 500, 501, 200, 701};
        int id = skies[random.nextInt(skies.length)];
        if (id >= 500 && id < 600 && temp < 0) {
            id = 600;
        }
        double wind = 1 + random.nextInt(80) / 10.0;
        int humidity = id >= 800 ? 40 + random.nextInt(30) : 75 + random.nextInt(25);

        // Apparent temperature (Steadman) from temperature, humidity and wind.
        double vapour = humidity / 100.0 * 6.105 * Math.exp(17.27 * temp / (237.7 + temp));
        double feelsLike = temp + 0.33 * vapour - 0.70 * wind - 4.0;

        String unitName = units == null ? "standard" : units;
        double windOut = wind;
        switch (unitName) {
            case "metric":
                break;
            case "imperial":
                temp = temp * 9 / 5 + 32;
                feelsLike = feelsLike * 9 / 5 + 32;
                windOut = wind * 2.23694;
                break;
            default:
                temp += 273.15;
                feelsLike += 273.15;
        }
        return String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%d}],"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"humidity\":%d},\"wind\":{\"speed\":%.2f},"
                        + "\"dt\":%d,\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"cod\":200}",
                lon, lat, id, temp, feelsLike, humidity, windOut, now, sunrise, sunset);
    }

    /** A PNG tile: translucent blue where a rain field, drifting with time, is strong over the tile's area. */
    static byte[] precipitationTile(int z, int x, int y, long now) throws IOException {
        double n = 1L << z;
        double t = now / 3600.0 * 0.1;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int py = 0; py < TILE_SIZE; py++) {
            raw.write(0); // filter: none
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / TILE_SIZE) / n))));
            for (int px = 0; px < TILE_SIZE; px++) {
                double lon = (x + (px + 0.5) / TILE_SIZE) / n * 360.0 - 180.0;
                double field = Math.sin(lon * 0.15 + t) * Math.cos(lat * 0.2 - t * 0.7)
                        + 0.5 * Math.sin((lon + lat) * 0.35 + t * 1.3);
                int alpha = field > 0.6 ? (int) Math.min(200, (field - 0.6) * 400) : 0;
                raw.write(0x30);
                raw.write(0x70);
                raw.write(0xFF);
                raw.write(alpha);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, TILE_SIZE);
        writeInt(header, TILE_SIZE);
        header.write(8); // bit depth
        header.write(6); // colour type: RGBA
        header.write(0);
        header.write(0);
        header.write(0);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(png, "IHDR", header.toByteArray());
        writeChunk(png, "IDAT", idat.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String json401() {
        return "{\"cod\":401,\"message\":\"Invalid API key.\"}";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
