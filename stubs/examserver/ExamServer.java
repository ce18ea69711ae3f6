// Stand-in for the exam server, which can't be had here: it answers the app's five "DatApp" calls
// and serves a plain grey-blue placeholder for each candidate's photo, from a small data file
// (stubs/exam-data.json). Registrations and marks are kept while it runs.
package examserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ExamServer {

    static class Center { int id; String centerName; }

    static class Device { int id; String key; String examiner; int centerId; boolean approved; int pin; int counter; int position; }

    static class Candidate { int id; int refNo; String name; String id1; String id2; String examCenter; String photo; int seconds; Double mark; }

    static class Data { int maxMark; List<Center> centers; List<Device> devices; List<Candidate> candidates; }

    /** The bodies that the app posts, under the app's own field names. */
    static class Registration { String Key; String Examiner; String ExamCenterId; }

    static class MarkEntry { String Key; String ExaminerId; int ApplicationId; Double Mark; }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;
    private final byte[] placeholderPhoto;

    public ExamServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
            data = gson.fromJson(reader, Data.class);
        }
        BufferedImage placeholder = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = placeholder.createGraphics();
        graphics.setColor(new Color(0x78909C));
        graphics.fillRect(0, 0, 120, 150);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(placeholder, "png", png);
        placeholderPhoto = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/DatApp/", this::api);
        server.createContext("/photos/", this::photo);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ExamServer server = new ExamServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/exam-data.json");
        System.out.println("Exam server stand-in at http://localhost:" + server.port() + "/");
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Object answer;
        switch (exchange.getRequestURI().getPath().substring("/api/DatApp/".length())) {
            case "ExamCenters": answer = data.centers; break;
            case "DiviceRegistration": answer = register(gson.fromJson(body, Registration.class)); break;
            case "DeviceVerification": answer = verify(query.get("Key"), query.get("PassCode")); break;
            case "SearchCandidate": answer = search(query.get("Key"), query.get("RefNo")); break;
            case "MarkEntry": answer = enterMark(gson.fromJson(body, MarkEntry.class)); break;
            default: answer = null;
        }
        byte[] json = gson.toJson(answer == null ? Collections.singletonMap("message", "Refused") : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, answer == null ? 400 : 200, json);
    }

    private void photo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean known = data.candidates.stream().anyMatch(candidate -> path.equals("/" + candidate.photo));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, known ? 200 : 404, known ? placeholderPhoto : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private Device device(String key) {
        return data.devices.stream().filter(device -> device.key.equals(key)).findFirst().orElse(null);
    }

    private Object register(Registration registration) {
        if (device(registration.Key) != null) {
            return Collections.singletonMap("message", "This device is already registered");
        }
        Device device = new Device();
        device.id = data.devices.stream().mapToInt(known -> known.id).max().orElse(0) + 1;
        device.key = registration.Key;
        device.examiner = registration.Examiner;
        device.centerId = Integer.parseInt(registration.ExamCenterId);
        data.devices.add(device);
        return Collections.singletonMap("message",
                registration.Examiner + " registered at " + centerName(device.centerId) + ", waiting for approval");
    }

    private String centerName(int id) {
        return data.centers.stream().filter(center -> center.id == id).findFirst().map(center -> center.centerName).orElse("");
    }

    private Object verify(String key, String passCode) {
        Device device = device(key);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", device == null ? 0 : device.id);
        if (device == null) {
            answer.put("errorMessage", 1);
        } else if (!device.approved) {
            answer.put("errorMessage", 2);
        } else if (!String.valueOf(device.pin).equals(passCode)) {
            answer.put("errorMessage", 3);
        } else {
            answer.put("errorMessage", 0);
            answer.put("counter", device.counter);
            answer.put("position", device.position);
            answer.put("examCenter", centerName(device.centerId));
            answer.put("examiner", device.examiner);
            answer.put("maxMark", data.maxMark);
        }
        return answer;
    }

    private Object search(String key, String refNo) {
        Device device = device(key);
        if (device == null) {
            return Collections.singletonMap("errorMessage", "This device is not registered");
        } else if (!device.approved) {
            return Collections.singletonMap("errorMessage", "This device is not approved");
        }
        Candidate found = data.candidates.stream().filter(candidate -> String.valueOf(candidate.refNo).equals(refNo))
                .findFirst().orElse(null);
        return found != null ? found : Collections.singletonMap("errorMessage", "No candidate has reference number " + refNo);
    }

    /** Keeps the mark, or answers null (refused) for an unknown or unapproved device, an unknown candidate or a mark out of range. */
    private Object enterMark(MarkEntry entry) {
        Device device = device(entry.Key);
        Candidate candidate = data.candidates.stream().filter(known -> known.id == entry.ApplicationId)
                .findFirst().orElse(null);
        if (device == null || !device.approved || !String.valueOf(device.id).equals(entry.ExaminerId)
                || candidate == null || entry.Mark == null || entry.Mark < 0 || entry.Mark > data.maxMark) {
            return null;
        }
        candidate.mark = entry.Mark;
        return Collections.singletonMap("message", "Mark saved");
    }
}
