/*
 * Stand-in for the broker's server, which cannot be had: a small HTTP/1.1 server on 127.0.0.1 that
 * answers the app's site mapping, token download, broker info and version check requests, computing
 * each answer from the request, and serves its pages and images. The app reaches it through the
 * domain setting: system property "pchk.domainUrl" = baseUrl(), set before the app's classes load.
 * Plain sockets, not com.sun.net.httpserver: that one answers 400 to the version check, whose query
 * carries raw '{', '|' and '}'.
 */
package brokerserver;

import config.AppConfig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class BrokerServer {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final String SECRET_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private ServerSocket socket;
    /** Known brokers: BIC to broker name. */
    private final Map<String, String> brokers = new ConcurrentHashMap<>();
    /** Registrations: "bic|client_acc|uuid" to {registration id, plain secret, registration time}. */
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    private final AtomicInteger registrationCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    // The keys the broker shares with the app; null: the app's own (AppConfig), read when a token is
    // issued, so that starting the server does not load the app's classes before the domain is set.
    private volatile String decryptionKey, keySuffix;
    private volatile String latestVersion = "0", minimumVersion = "0", lastSecret = "";

    public BrokerServer start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    serve(connection);
                } catch (IOException e) {
                    // Closed by stop(), or the client went away.
                }
            }
        }, "BrokerServer");
        thread.start();
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Makes a BIC known (or renames its broker); its site mapping then answers result_code 0. */
    public void addBroker(String bic, String name) {
        brokers.put(bic, name);
    }

    /** Other keys than the app's (null: the app's). */
    public void setKeys(String decryptionKey, String keySuffix) {
        this.decryptionKey = decryptionKey;
        this.keySuffix = keySuffix;
    }

    /** Versions below minimum must upgrade; versions below latest may. */
    public void setLatestVersion(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /** The Base32 secret of the last token issued, as it appears in the app's otpauth URI. */
    public String lastSecret() {
        return lastSecret;
    }

    /** One request per connection: "METHOD target HTTP/1.1", headers, then the answer. */
    private void serve(Socket connection) throws IOException {
        connection.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        } // the headers are not needed
        String target = request.length > 1 ? request[1] : "/";
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        String status = "200 OK";
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
            if (path.endsWith(".png")) {
                type = "image/png";
                body = image(path);
            } else if (q.containsKey("client_acc") && !path.contains("SoftwareTokenConfirm")) {
                body = token(q).getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("siteMapping") || "getSiteMapping".equals(q.get("action"))) {
                body = siteMapping(q.getOrDefault("site", "")).getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("BrokerInfo")) {
                body = brokerInfo(q).getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("Version")) {
                body = version(q.getOrDefault("versionNo", "")).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "text/html; charset=utf-8";
                body = page(path, q).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception | LinkageError e) {
            status = "500 Internal Server Error";
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = connection.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(request[0])) {
            out.write(body);
        }
        out.flush();
    }

    /** BIC to the broker's registration bases on this server, or result_code 1 for an unknown BIC. */
    private String siteMapping(String bic) {
        if (!brokers.containsKey(bic)) {
            return json("result_code", "1", "result_msg", "Unknown BIC " + bic);
        }
        return json("result_code", "0",
                "prod_url", baseUrl() + "/" + bic + "/mts.web/Web2/front/ST/",
                "uat_url", baseUrl() + "/" + bic + "/uat/mts.web/Web2/front/ST/");
    }

    /**
     * A new registration (or, with retry=true, the same one again): a random secret, encrypted so
     * that the app's RegistrationDialogClickListener gets it back. sw_token decrypts with the
     * decryption key to "registrationId,inner", and inner decrypts with
     * "registrationId client_acc keySuffix" to the plain secret.
     */
    private String token(Map<String, String> q) throws Exception {
        String acc = q.get("client_acc");
        String bic = q.getOrDefault("bic", "").isEmpty() ? q.getOrDefault("site_id", "") : q.get("bic");
        if (!brokers.containsKey(bic)) {
            return json("result_code", "1", "result_msg", "Unknown broker " + bic);
        }
        if (acc.isEmpty()) {
            return json("result_code", "1", "result_msg", "Invalid client account");
        }
        if (expired(q.get("expiry_date"))) {
            return json("result_code", "1", "result_msg", "Registration code expired");
        }
        String key = bic + "|" + acc + "|" + q.get("uuid");
        String[] reg = registrations.get(key);
        if (reg == null || !"true".equals(q.get("retry"))) {
            StringBuilder plain = new StringBuilder();
            random.ints(20, 0, SECRET_CHARS.length()).forEach(i -> plain.append(SECRET_CHARS.charAt(i)));
            reg = new String[] { bic + String.format("%06d", registrationCount.incrementAndGet()),
                    plain.toString(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) };
            registrations.put(key, reg);
        }
        String outerKey = decryptionKey != null ? decryptionKey : AppConfig.decryptionKey;
        String inner = aes(reg[1], reg[0] + " " + acc + " " + (keySuffix != null ? keySuffix : AppConfig.keySuffix));
        lastSecret = base32(reg[1].getBytes(StandardCharsets.UTF_8));
        return json("result_code", "0",
                "sw_token", aes(reg[0] + "," + inner, outerKey),
                "bio_account", aes(acc, outerKey),
                "broker_name", brokers.get(bic),
                "broker_image", Base64.getEncoder().encodeToString(image("/" + bic + ".png")),
                "broker_info_url", baseUrl() + "/mts.web/Web2/front/st/BrokerInfo.aspx?bic=" + bic,
                "broker_info_url2", baseUrl() + "/mts.web/Web2/st_doc/BrokerInfo.aspx?bic=" + bic,
                "registration_id", reg[0],
                "registration_datetime", reg[2]);
    }

    /** The broker's current name and image (Base64 PNG, as the PIN list draws it); "(UAT)" for mode=UAT. */
    private String brokerInfo(Map<String, String> q) throws IOException {
        String bic = q.getOrDefault("bic", "");
        if (!brokers.containsKey(bic)) {
            return json("result_code", "1", "result_msg", "Unknown broker " + bic);
        }
        String name = brokers.get(bic) + ("UAT".equals(q.get("mode")) ? " (UAT)" : "");
        return json("result_code", "0", "broker_name", name,
                "broker_image", Base64.getEncoder().encodeToString(image("/" + bic + ".png")));
    }

    private String version(String versionNo) {
        boolean force = compareVersions(versionNo, minimumVersion) < 0;
        boolean optional = !force && compareVersions(versionNo, latestVersion) < 0;
        return json("download_link", baseUrl() + "/download/app-" + latestVersion + ".apk",
                "is_force_upgrade", force ? "True" : "False",
                "is_optional_upgrade", optional ? "True" : "False");
    }

    /**
     * A small page named after its path. A registration page carries the registration form, where
     * the account is typed; its SoftwareTokenConfirm page shows the account masked as a QR code's
     * masked_cacc, and its form goes to the SoftwareTokenAction URL that the app's registration web
     * view client turns into the token download (client_id is the PIN period in seconds,
     * client_version the masked account that the PIN list shows).
     */
    private String page(String path, Map<String, String> q) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String form = "";
        if (path.contains("RegistrationWebView")) {
            form = "<form action=\"SoftwareTokenConfirm.aspx\">" + hidden("site_id", q.getOrDefault("site", ""))
                    + hidden("client_id", "30") + "<input name=\"client_acc\"><input type=\"submit\"></form>";
        } else if (path.contains("SoftwareTokenConfirm")) {
            String acc = q.getOrDefault("client_acc", "");
            String masked = "****" + acc.substring(Math.max(0, acc.length() - 4));
            form = "<p>Account " + masked + "</p><form action=\"SoftwareTokenAction.aspx\">"
                    + hidden("site_id", q.getOrDefault("site_id", "")) + hidden("client_id", q.getOrDefault("client_id", ""))
                    + hidden("client_acc", acc) + hidden("client_version", masked) + "<input type=\"submit\"></form>";
        }
        return "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + form + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    /** A small square in a colour computed from the file name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = img.getGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 24, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static boolean expired(String expiryDate) {
        try {
            return expiryDate != null && new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(expiryDate).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\D+"), otherParts = other.split("\\D+");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            long part = i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
            long otherPart = i < otherParts.length && !otherParts[i].isEmpty() ? Long.parseLong(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }

    /** AES/ECB/PKCS5Padding with key = first 16 bytes of SHA-256(key UTF-8), as base64 (the app's AesCipher). */
    private static String aes(String plain, String key) throws Exception {
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base32(byte[] data) {
        StringBuilder s = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                s.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            s.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        }
        return s.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String json(String... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            s.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":\"")
                    .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }

    /**
     * By hand: java [-DdecryptionKey=.. -DkeySuffix=..] brokerserver.BrokerServer [port] [BIC=Broker name ...];
     * prints the base URL and serves until killed. Without the two keys, tokens use AppConfig's.
     */
    public static void main(String[] args) throws IOException {
        BrokerServer s = new BrokerServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.setKeys(System.getProperty("decryptionKey"), System.getProperty("keySuffix"));
        for (int i = 1; i < args.length; i++) {
            String[] broker = args[i].split("=", 2);
            s.addBroker(broker[0], broker.length > 1 ? broker[1] : broker[0]);
        }
        System.out.println(s.baseUrl());
    }
}
