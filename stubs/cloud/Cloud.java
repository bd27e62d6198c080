// Stand-in for the DDPS cloud service and the machines it speaks for (the gateways, the ESP device
// and a local mesh node); they are not rebuilt. A plain program that speaks the app's protocol on
// 127.0.0.1:9603 and computes every answer from its own state, loaded from a data file.
//
//   java stubs/cloud/Cloud.java [data file, default stubs/cloud/cloud.txt] [seconds between ticks, default 10]
//
// Every tick each paired gateway sends KEEPALIVE and DATA;ALIVE to every signed-in app.
// Typed commands (standard input):
//   qty <dev> <EQ.n|LE.n|GE.n>      change a device's quantity and push DATA;ALIVE
//   order <dev>                     raise an order: ACTION;ORDER
//   offline <dev>                   the device stops reporting: its time stops
//   event <gw> <status> <nickname>  send an EVENT
//   drop                            drop every app's connection
//   mesh <name> <ip> <port>         a mesh node (name JALDANIX_MESH<mac>) answers on the app's UDP port 9610 here
// The ESP device listens on UDP 127.0.0.1:7001 and joins only a network and password of its data.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Cloud {
    static class Device { String gw, mac, name, qty; int th; boolean order, offline; long lut; }
    static class Gateway { String mac, ccid, name; boolean paired; long lut; List<Device> devices = new ArrayList<>(); }
    static class App { Socket socket; OutputStream out; String mac; }

    static final Map<String, Gateway> gateways = new LinkedHashMap<>();
    static final List<App> apps = new ArrayList<>();
    static final List<String[]> networks = new ArrayList<>();   // ssid, password, device bssid
    static int sid = 0;

    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : "stubs/cloud/cloud.txt";
        int tick = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        load(Paths.get(data));
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 9603));
        System.out.println("cloud: listening on 127.0.0.1:9603, " + gateways.size() + " gateways");
        daemon(() -> { while (true) { sleep(tick * 1000L); tick(); } });
        daemon(Cloud::espDevice);
        daemon(Cloud::console);
        while (true) {
            Socket socket = server.accept();
            App app = new App();
            app.socket = socket;
            app.out = socket.getOutputStream();
            synchronized (Cloud.class) { apps.add(app); }
            System.out.println("cloud: app connected from " + socket.getRemoteSocketAddress());
            daemon(() -> serve(app));
        }
    }

    static void load(Path file) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 7);
            if (f[0].equals("gateway")) {        // gateway <mac> <ccid> <paired yes|no> <name>
                Gateway g = new Gateway();
                g.mac = f[1]; g.ccid = f[2]; g.paired = f[3].equals("yes"); g.name = f[4]; g.lut = now;
                gateways.put(g.mac, g);
            } else if (f[0].equals("device")) {  // device <gw> <mac> <qty> <threshold> <order yes|no> <name>
                Device d = new Device();
                d.gw = f[1]; d.mac = f[2]; d.qty = f[3]; d.th = Integer.parseInt(f[4]);
                d.order = f[5].equals("yes"); d.name = f[6]; d.lut = now;
                gateways.get(d.gw).devices.add(d);
            } else if (f[0].equals("wifi")) {    // wifi <ssid> <password> <device bssid>
                networks.add(new String[] { f[1], f[2], f[3] });
            }
        }
    }

    static void serve(App app) {
        try {
            InputStream in = app.socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                // messages have no terminator: each one runs up to the next "DPS;"
                for (String message : new String(buffer, 0, n, StandardCharsets.UTF_8).split("(?=DPS;)"))
                    if (!message.isEmpty())
                        handle(app, message);
        } catch (IOException e) {
            // connection closed
        }
        synchronized (Cloud.class) { apps.remove(app); }
        System.out.println("cloud: app " + app.mac + " disconnected");
    }

    static synchronized void handle(App app, String message) {
        System.out.println("app> " + message);
        String[] f = message.split(";", -1);
        String kind = f.length > 2 ? f[1] + ";" + f[2] : "";
        String mac = f.length > 3 ? f[3] : "";
        if (kind.equals("SIGNIN;APP")) {
            if (mac.matches("[0-9A-Fa-f]{12}")) {
                app.mac = mac;
                send(app, "DPS;SIGNIN;APP;" + mac + ";" + pairingList());
            } else {
                send(app, "SIGNNG;" + mac);
            }
        } else if (app.mac == null) {
            System.out.println("cloud: not signed in, ignored");
        } else if (kind.equals("QUERY;PAIRED")) {
            send(app, "DPS;DATA;PAIRED;" + mac + ";" + pairingList());
        } else if (kind.equals("QUERY;QTY")) {
            Gateway g = gateways.get(f[4]);
            if (g != null)
                send(app, qty(mac, g));
        } else if (kind.equals("CONFIG;DEVICE")) {
            Map<String, String> v = new HashMap<>();
            for (String pair : f[4].split("~")) {
                String[] kv = pair.split("=", 2);
                v.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            Device d = device(v.get("MACDEV"));
            String result = "NG";
            if (d != null) {
                d.name = v.getOrDefault("NAME", d.name);
                try { d.th = Integer.parseInt(v.get("TH")); } catch (Exception e) { }
                result = "OK";
            }
            for (App a : signedIn())
                send(a, "DPS;DATA;CONFIG_DEVICE;" + a.mac + ";MACGW=" + v.get("MACGW") + "~MACDEV=" + v.get("MACDEV")
                        + "~NAME=" + v.get("NAME") + "~TH=" + v.get("TH") + "~RESULT=" + result);
        } else if (kind.equals("CONTROL;DISMISS_ORDER")) {
            String[] gwDev = f[4].split(",");
            Device d = gwDev.length > 1 ? device(gwDev[1]) : null;
            if (d != null)
                d.order = false;
        } else if (kind.equals("ACTION;PAIRING_ADD3")) {
            String digits = f.length > 4 ? f[4] : "";
            Gateway found = null;
            for (Gateway g : gateways.values())
                if (!digits.isEmpty() && g.ccid.endsWith(digits))
                    found = g;
            if (found != null) {
                found.paired = true;
                found.lut = System.currentTimeMillis();
                send(app, "DPS;DATA;PAIRING_ADD3;" + mac + ";" + found.mac + "~OK");
            } else {
                send(app, "DPS;DATA;PAIRING_ADD3;" + mac + ";~NG");
            }
            StringJoiner paired = new StringJoiner(",");
            for (Gateway g : gateways.values())
                if (g.paired)
                    paired.add(g.mac);
            send(app, "QUERY_PAIRING_LIST;" + mac + ";" + paired);
        } else {
            System.out.println("cloud: unknown message, ignored");
        }
    }

    static String pairingList() {
        StringJoiner list = new StringJoiner(",");
        for (Gateway g : gateways.values())
            if (g.paired)
                list.add(g.mac + "=DDPS-GW~1.0~" + g.name + "~" + g.ccid + "~" + g.lut);
        return list.toString();
    }

    static String qty(String mac, Gateway g) {
        StringBuilder s = new StringBuilder("DPS;DATA;QTY;" + mac + ";" + g.mac);
        for (Device d : g.devices)
            s.append(",").append(d.mac).append("=").append(d.name).append("~").append(d.order ? "RQ" : "OK")
                    .append("~").append(d.qty).append("~").append(d.th).append("~").append(d.lut);
        return s.toString();
    }

    static String alive(String mac, Gateway g) {
        StringBuilder s = new StringBuilder("DPS;DATA;ALIVE;" + mac + ";" + g.mac);
        if (g.devices.isEmpty())
            s.append(",NODEV=NOQTY~").append(g.lut);
        for (Device d : g.devices)
            s.append(",").append(d.mac).append("=").append(d.qty).append("~").append(d.lut);
        return s.toString();
    }

    static synchronized void tick() {
        long now = System.currentTimeMillis();
        for (Gateway g : gateways.values()) {
            if (!g.paired)
                continue;
            g.lut = now;
            for (Device d : g.devices)
                if (!d.offline)
                    d.lut = now;
            for (App a : signedIn()) {
                send(a, "KEEPALIVE;" + g.name + ";" + g.mac + ";" + (++sid) + ";" + now);
                send(a, alive(a.mac, g));
            }
        }
    }

    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null)
                command(line.trim().split("\\s+"));
        } catch (IOException e) {
            // no console
        }
    }

    static synchronized void command(String[] c) {
        Device d = c.length > 1 ? device(c[1]) : null;
        if (c[0].equals("qty") && d != null && c.length > 2) {
            d.qty = c[2];
            if (!d.offline)
                d.lut = System.currentTimeMillis();
            for (App a : signedIn())
                send(a, alive(a.mac, gateways.get(d.gw)));
        } else if (c[0].equals("order") && d != null) {
            d.order = true;
            for (App a : signedIn())
                send(a, "DPS;ACTION;ORDER;" + a.mac + ";" + d.gw + "," + d.mac + "=RQ");
        } else if (c[0].equals("offline") && d != null) {
            d.offline = true;
            System.out.println("cloud: " + d.mac + " stopped reporting at " + d.lut);
        } else if (c[0].equals("event") && c.length > 3) {
            for (App a : signedIn())
                send(a, "EVENT;" + c[1] + ";" + (++sid) + ";" + a.mac + ";" + c[2] + ";" + c[3] + ";" + System.currentTimeMillis());
        } else if (c[0].equals("drop")) {
            for (App a : new ArrayList<>(apps))
                try { a.socket.close(); } catch (IOException e) { }
        } else if (c[0].equals("mesh") && c.length > 3) {
            byte[] answer = ("JALDANIX_MESH;CQ;" + c[1] + ";" + c[2] + ";" + c[3]).getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), 9610));
            } catch (IOException e) {
                System.out.println("cloud: " + e.getMessage());
            }
        } else {
            System.out.println("cloud: commands: qty <dev> <qty>, order <dev>, offline <dev>, event <gw> <status> <nickname>, drop, mesh <name> <ip> <port>");
        }
    }

    /** The ESP device: answers a smart-config request for a network and password it knows with its BSSID. */
    static void espDevice() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.getInteger("esptouch.port", 7001)))) {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                int len = buffer[0] & 0xff;
                if (in.getLength() < 1 + len + 6)
                    continue;
                String ssid = new String(buffer, 1, len, StandardCharsets.UTF_8);
                String password = new String(buffer, 1 + len + 6, in.getLength() - 1 - len - 6, StandardCharsets.UTF_8);
                for (String[] net : networks) {
                    if (net[0].equals(ssid) && net[1].equals(password)) {
                        byte[] answer = new byte[10];
                        String[] hex = net[2].split(":");
                        for (int i = 0; i < 6; i++)
                            answer[i] = (byte) Integer.parseInt(hex[i], 16);
                        System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 6, 4);
                        socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                        System.out.println("esp: joined " + ssid + " as " + net[2]);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("esp: " + e.getMessage());
        }
    }

    static Device device(String mac) {
        for (Gateway g : gateways.values())
            for (Device d : g.devices)
                if (d.mac.equals(mac))
                    return d;
        return null;
    }

    static List<App> signedIn() {
        List<App> list = new ArrayList<>();
        for (App a : apps)
            if (a.mac != null)
                list.add(a);
        return list;
    }

    static void send(App app, String line) {
        System.out.println("cloud> " + line);
        try {
            app.out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            app.out.flush();
        } catch (IOException e) {
            System.out.println("cloud: send failed, " + e.getMessage());
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
