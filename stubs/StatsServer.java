/*
 * Stand-in for the PC stats server, which can't be had here. It talks to loopback only:
 * - every 2 s it announces "COREMANAGER10_DISCOVERY|<port>" over UDP to <announce>:8888;
 * - on TCP <port> it prints each client's handshake line, then every 500 ms writes one JSON line
 *   of HardwareStats keys with this machine's readings (CPU use, RAM use, the disk use of / as
 *   ssd1Usage, a thermal zone's temperature as cpuTemp where there is one; stats it can't measure
 *   are left out, their show flags false), plus the key=value settings given that are not its own;
 *   isPremium is never sent;
 * - on HTTP <httpPort> it serves the files of the folder <media> by name, for bare media names.
 * Run: java stubs/StatsServer.java [key=value ...]
 * Its own settings: announce=127.0.0.1 port=9000 httpPort=8081 media=.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>(
            Map.of("announce", "127.0.0.1", "port", "9000", "httpPort", "8081", "media", "."));
        Map<String, String> sent = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if (pair.length != 2) throw new IllegalArgumentException("not key=value: " + arg);
            (settings.containsKey(pair[0]) ? settings : sent).put(pair[0], pair[1]);
        }
        sent.remove("isPremium");
        int port = Integer.parseInt(settings.get("port"));
        InetAddress loopback = InetAddress.getLoopbackAddress();

        Path media = Path.of(settings.get("media")).toAbsolutePath().normalize();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(settings.get("httpPort"))), 0);
        http.createContext("/", exchange -> {
            Path name = Path.of(exchange.getRequestURI().getPath()).getFileName();
            Path file = name == null ? media : media.resolve(name);
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
            String type = found ? Files.probeContentType(file) : null;
            if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        InetAddress target = InetAddress.getByName(settings.get("announce"));
        Thread announcer = new Thread(() -> {
            byte[] message = ("COREMANAGER10_DISCOVERY|" + port).getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket udp = new DatagramSocket()) {
                while (true) {
                    udp.send(new DatagramPacket(message, message.length, target, 8888));
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                System.out.println("announcing stopped: " + e);
            }
        });
        announcer.setDaemon(true);
        announcer.start();

        try (ServerSocket server = new ServerSocket(port, 50, loopback)) {
            System.out.println("Stats on TCP " + port + ", media of " + media + " on HTTP " + settings.get("httpPort")
                + ", announced to " + target.getHostAddress() + ":8888");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, sent)).start();
            }
        }
    }

    private static void serve(Socket client, Map<String, String> sent) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            System.out.println("handshake: " + in.readLine());
            OutputStream out = client.getOutputStream();
            long[] cpu = cpuTimes();
            while (true) {
                Thread.sleep(500);
                long[] now = cpuTimes();
                Map<String, Object> stats = readings(cpu, now);
                cpu = now;
                stats.putAll(sent);
                out.write((json(stats) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("client gone: " + e.getMessage());
        }
    }

    /** Total and idle (idle + iowait) jiffies from the first line of /proc/stat. */
    private static long[] cpuTimes() throws Exception {
        String[] fields = Files.readAllLines(Path.of("/proc/stat")).get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length; i++) total += Long.parseLong(fields[i]);
        return new long[] {total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
    }

    private static Map<String, Object> readings(long[] before, long[] now) throws Exception {
        Map<String, Object> stats = new LinkedHashMap<>();
        long total = now[0] - before[0];
        stats.put("cpuUsage", total > 0 ? 100.0 * (total - (now[1] - before[1])) / total : 0.0);
        Map<String, Long> memory = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
            String[] fields = line.split("[:\\s]+");
            memory.put(fields[0], Long.parseLong(fields[1]));
        }
        stats.put("ramUsage", 100.0 * (memory.get("MemTotal") - memory.get("MemAvailable")) / memory.get("MemTotal"));
        File root = new File("/");
        stats.put("ssd1Usage", 100.0 * (root.getTotalSpace() - root.getFreeSpace()) / root.getTotalSpace());
        Path zone = Path.of("/sys/class/thermal/thermal_zone0/temp");
        if (Files.isReadable(zone)) {
            stats.put("cpuTemp", Long.parseLong(Files.readString(zone).trim()) / 1000.0);
        } else {
            stats.put("showCpuTemp", false);
        }
        for (String flag : List.of("showGpuTemp", "showGpuUsage", "showMotherboard", "showSocket", "showFps", "showSsd2")) {
            stats.put(flag, false);
        }
        return stats;
    }

    /** Numbers and booleans, from readings or settings, are written bare; the rest as strings. */
    private static String json(Map<String, Object> stats) {
        StringBuilder line = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : stats.entrySet()) {
            String value = String.valueOf(entry.getValue());
            boolean bare = value.matches("true|false|-?\\d+(\\.\\d+)?([eE]-?\\d+)?");
            if (line.length() > 1) line.append(',');
            line.append('"').append(entry.getKey()).append("\":");
            line.append(bare ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return line.append('}').toString();
    }
}
