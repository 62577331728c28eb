// Stand-in for the AI model provider and the web (search page, pages), not the real services.
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTP on 127.0.0.1: POST .../chat/completions (OpenAI shape), GET /search?q= (search page),
 * any other GET (a page naming its path). Replies are computed from the request.
 */
public class AiEndpoint {
    private static final Pattern RESULTS = Pattern.compile("(?s)【联网(?:搜索|抓取)结果】\\n(.*?)(?:\\n\\n请基于|$)");
    private static final Pattern URL = Pattern.compile("(?i)(?:https?://|(?=www\\.|localhost[:/]|\\d+\\.\\d+\\.\\d+\\.\\d+))[^\\s，。！？]+");
    private static final Pattern SEARCH = Pattern.compile("(?i)搜索|搜一下|查一下|search");

    public static void main(String[] args) throws IOException {
        System.out.println("AI stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    /** Starts the server; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AiEndpoint::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), UTF_8);
        int code = 200;
        String type = "text/html; charset=utf-8";
        String body;
        if ("POST".equals(ex.getRequestMethod())) {
            if (path.endsWith("/chat/completions")) {
                type = "application/json; charset=utf-8";
                body = completion(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject());
            } else {
                code = 404;
                body = "{\"error\":\"no such endpoint: " + path + "\"}";
            }
        } else if (path.equals("/search")) {
            Matcher m = Pattern.compile("(?:^|&)q=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            String q = m.find() ? URLDecoder.decode(m.group(1), UTF_8) : "";
            StringBuilder sb = new StringBuilder("<html><head><title>" + q + " - 搜索</title><style>li{margin:4px}</style></head><body><ol>");
            for (String w : q.trim().split("\\s+")) {
                sb.append("<li><a href=\"/page/").append(w).append("\">").append(w).append(" 的资料</a><p>「")
                        .append(w).append("」相关条目：").append(w).append(" 共 ").append(w.length()).append(" 字。</p></li>");
            }
            body = sb.append("</ol></body></html>").toString();
        } else {
            body = "<html><head><title>" + path + "</title><script>var p='" + path + "';</script></head><body><h1>"
                    + path + "</h1><p>这是页面 " + path + " 的正文。</p></body></html>";
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * A real chat-completions service writes its reply with a model, but here the reply is chosen
     * by pattern rules. The rules read the last user message and all system messages joined
     * together, and the first matching branch fixes a canned reply.
     */
    private static String completion(JsonObject req) {
        String system = "", user = "";
        for (JsonElement e : req.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if ("system".equals(m.get("role").getAsString())) system += m.get("content").getAsString();
            else if ("user".equals(m.get("role").getAsString())) user = m.get("content").getAsString();
        }
        String reply;
        Matcher r = RESULTS.matcher(user);
        Matcher u = URL.matcher(user);
        if (r.find()) {
            reply = "根据查到的资料：" + cut(r.group(1).replaceAll("(?i)https?://\\S+", "").replaceAll("\\s+", " ").trim(), 150);
        } else if (system.contains("TOOL:") && u.find()) {
            reply = "TOOL:FETCH:" + (u.group().toLowerCase().startsWith("http") ? "" : "http://") + u.group();
        } else if (system.contains("TOOL:") && SEARCH.matcher(user).find()) {
            String q = SEARCH.matcher(user).replaceAll(" ").replaceAll("[\\p{P}\\s]+", " ").trim();
            reply = "TOOL:SEARCH:" + cut(q.isEmpty() ? user.trim() : q, 50);
        } else {
            reply = "收到你的问题「" + cut(user.trim().split("\n")[0], 40) + "」，共 " + user.length() + " 字。";
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.add("message", msg);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // This response holds only choices[0].message with role and content. The OpenAI
        // chat-completions API also returns fields such as id, model, finish_reason and usage, so
        // code that reads those fields gets nothing from this stub.
        JsonObject resp = new JsonObject();
        resp.add("choices", choices);
        return resp.toString();
    }

    private static String cut(String s, int n) {
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }
}
