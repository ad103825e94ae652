/*
 * A small working replacement for the mail API (the hosted service the feedback and support screens
 * mail through). It answers POST /v3/mail/send: 401 without "Authorization: Bearer <its key>", 400
 * without recipient, sender, subject or content, else 202; each accepted mail (its JSON) is kept in
 * memory and, when a file is given, appended to it as one line (JSON Lines).
 * Run by hand: system properties mail.port (8025), mail.key (standin-key), mail.file (target/mails.jsonl).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailApiStandIn {

    private final int mPort;
    private final String mKey;
    private final File mFile;
    private final List<String> mMails = new CopyOnWriteArrayList<>();
    private HttpServer mServer;

    /** @param file where accepted mails are appended, one JSON a line; null keeps them in memory only */
    public MailApiStandIn(int port, String key, File file) {
        mPort = port;
        mKey = key;
        mFile = file;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/v3/mail/send", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The accepted mails, as the JSON bodies they came in. */
    public List<String> getMails() {
        return mMails;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject mail = parse(body);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!("Bearer " + mKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (mail == null || !isComplete(mail)) {
            status = 400;
        } else {
            status = 202;
            String line = mail.toString();
            mMails.add(line);
            if (mFile != null) {
                Files.writeString(mFile.toPath(), line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        System.out.println("mail stand-in: " + status + " " + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static JsonObject parse(String body) {
        try {
            return new Gson().fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Recipient, sender, subject and a content value must all be there and not blank. */
    private static boolean isComplete(JsonObject mail) {
        try {
            JsonObject to = mail.getAsJsonArray("personalizations").get(0).getAsJsonObject()
                    .getAsJsonArray("to").get(0).getAsJsonObject();
            return filled(to.get("email"))
                    && filled(mail.getAsJsonObject("from").get("email"))
                    && filled(mail.get("subject"))
                    && filled(mail.getAsJsonArray("content").get(0).getAsJsonObject().get("value"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean filled(JsonElement value) {
        return value != null && !value.isJsonNull() && !value.getAsString().trim().isEmpty();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("mail.port", 8025);
        String key = System.getProperty("mail.key", "standin-key");
        File file = new File(System.getProperty("mail.file", "target/mails.jsonl"));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        new MailApiStandIn(port, key, file).start();
        System.out.println("mail stand-in on http://127.0.0.1:" + port + "/v3/mail/send, mails go to " + file);
    }
}
