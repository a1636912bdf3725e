// Stand-in for the fleet server (JsonLoader.UrlBase) and its portal (DeviceDetailActivity.URL_BASE),
// which can't be had here. It serves every path the app calls, on 127.0.0.1, from fleet.json beside
// this file: users with their groups, devices and alerts, whose times are minutes before the start.
// Start it with: java fleet.FleetServer PORT (see README).
package fleet;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FleetServer {
    static class Data { List<User> users; List<Group> groups; List<Device> devices; List<Alert> alerts; }
    static class User { String user, pass, name; List<String> groups; }
    static class Group { String id, name; }
    static class Device { String id, name, group, vin; long minutesAgo; boolean status; }
    static class Alert { String id, device, type; boolean on; long minutesAgo; }

    /** Thrown to answer with an HTTP error status. */
    static class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final long started = System.currentTimeMillis();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final HttpServer http;

    public FleetServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                FleetServer.class.getResourceAsStream("fleet.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in fleet server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = "application/json; charset=utf-8";
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("AppMan/_InfoWindows")) {
                type = "text/html; charset=utf-8";
                body = infoWindow(user(exchange.getRequestHeaders().getFirst("Token")), q.get("unidad"));
            } else if (path.equals("AuthenticationApi/Get")) {
                body = gson.toJson(logIn(q.get("user"), q.get("pass")));
            } else {
                body = gson.toJson(answer(path, user(q.get("token")), q));
            }
        } catch (Refused e) {
            status = e.status;
            body = "{\"Message\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private Map<String, Object> logIn(String name, String pass) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (User u : data.users) {
            if (u.user.equals(name) && u.pass.equals(pass)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                reply.put("UserName", u.name);
                reply.put("Grupo", String.join(",", u.groups));
                reply.put("Token", token);
                reply.put("Error", "");
                return reply;
            }
        }
        reply.put("Error", "Usuario o contraseña incorrectos");
        return reply;
    }

    private User user(String token) throws Refused {
        User u = token == null ? null : tokens.get(token);
        if (u == null) throw new Refused(401, "Token no válido");
        return u;
    }

    private Object answer(String path, User user, Map<String, String> q) throws Refused {
        switch (path) {
            case "GroupApi/Load":
                return data.groups.stream().filter(g -> user.groups.contains(g.id))
                        .map(g -> option(g.id, g.name)).collect(Collectors.toList());
            case "DevicesApi/LoadList":
                List<String> groups = list(q.get("grupos"));
                return devices(user).stream().filter(d -> groups.contains(d.group))
                        .map(d -> option(d.id, d.name)).collect(Collectors.toList());
            case "DevicesApi/GetDevices":
                return devices(user).stream().map(this::device).collect(Collectors.toList());
            case "AlertsApi/Get":
                return alerts(user).stream().map(this::alert).collect(Collectors.toList());
            case "AlertsApi/GetAlertsByFilter":
                return filter(user, q);
            default:
                throw new Refused(404, "No existe " + path);
        }
    }

    private Map<String, Object> filter(User user, Map<String, String> q) throws Refused {
        List<String> devices = list(q.get("devices"));
        List<String> types = list(q.get("alerts"));
        long from = time(q.get("fechaIn")), to = time(q.get("fechaFin"));
        List<Alert> found = alerts(user).stream()
                .filter(a -> devices.isEmpty() || devices.contains(a.device))
                .filter(a -> types.contains(a.type))
                .filter(a -> at(a.minutesAgo) >= from && at(a.minutesAgo) <= to)
                .collect(Collectors.toList());
        Map<String, Integer> perType = new TreeMap<>();
        for (Alert a : found) perType.merge(a.type, 1, Integer::sum);
        List<Map<String, Object>> summary = new ArrayList<>();
        perType.forEach((t, n) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("TipoAlerta", t);
            row.put("TotalAlertas", n);
            summary.add(row);
        });
        String list = gson.toJson(found.stream().map(this::alert).collect(Collectors.toList()));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("total", found.size());
        reply.put("activas", found.stream().filter(a -> a.on).count());
        reply.put("list", Base64.getEncoder().encodeToString(list.getBytes(StandardCharsets.UTF_8)));
        reply.put("lstSumarizado", summary);
        return reply;
    }

    private String infoWindow(User user, String unit) throws Refused {
        for (Device d : devices(user)) {
            if (d.id.equals(unit)) {
                return "<html><body><h1>" + d.name + "</h1><p>VIN: " + d.vin + "</p><p>Última conexión: "
                        + format("dd/MM/yyyy HH:mm", at(d.minutesAgo)) + "</p></body></html>";
            }
        }
        throw new Refused(404, "Unidad desconocida");
    }

    private List<Device> devices(User user) {
        return data.devices.stream().filter(d -> user.groups.contains(d.group)).collect(Collectors.toList());
    }

    private List<Alert> alerts(User user) {
        List<String> ids = devices(user).stream().map(d -> d.id).collect(Collectors.toList());
        return data.alerts.stream().filter(a -> ids.contains(a.device)).collect(Collectors.toList());
    }

    private Device device(String id) {
        return data.devices.stream().filter(d -> d.id.equals(id)).findFirst().get();
    }

    private static Map<String, String> option(String value, String text) {
        Map<String, String> o = new LinkedHashMap<>();
        o.put("Value", value);
        o.put("Text", text);
        return o;
    }

    private Map<String, String> device(Device d) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> o = new LinkedHashMap<>();
        o.put("DeviceId", d.id);
        o.put("DeviceName", d.name);
        o.put("VIN", d.vin);
        o.put("LastConection", utc.format(new Date(at(d.minutesAgo))));
        o.put("Status", String.valueOf(d.status));
        return o;
    }

    private Map<String, String> alert(Alert a) {
        Map<String, String> o = new LinkedHashMap<>();
        o.put("Id", a.id);
        o.put("VehiculoId", a.device);
        o.put("Vehiculo", device(a.device).name);
        o.put("TipoAlerta", a.type);
        o.put("Alerta", a.on ? "1" : "0");
        o.put("FechaRegistroStr", format("dd/MM/yyyy HH:mm", at(a.minutesAgo)));
        o.put("FechaTableroHistorial", format("dd-MM-yyyy HH:mm:ss", at(a.minutesAgo)));
        return o;
    }

    private long at(long minutesAgo) {
        return started - minutesAgo * 60_000;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static long time(String value) throws Refused {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(value).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Refused(400, "Fecha no válida: " + value);
        }
    }

    private static List<String> list(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<>() : Arrays.asList(joined.split(","));
    }
}
