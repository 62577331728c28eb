/*
 * Answers AI tool calls by searching or fetching pages over one shared HTTP client. searchEx tries
 * the DeepSeek chat endpoint first when a key is given, then each configured search page in order,
 * and stops at the first channel that yields non-empty text. Each channel turns exceptions,
 * non-200 statuses and blank text into null, which is how searchEx knows to move on. The number of
 * channels tried is returned with the text.
 */
package Taltara;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * AI 工具调用的联网搜索与网页抓取。
 * 通道地址取系统属性：taltara.search.deepseek（DeepSeek API 地址），
 * taltara.search.web（公开搜索页前缀，逗号分隔，后接编码后的关键词）。
 */
public class WebSearchTool {

    /** 搜索结果：result 为空表示无可用内容；attempted 为尝试过的通道数 */
    public static class SearchOutcome {
        public final String result;
        public final int attempted;

        SearchOutcome(String result, int attempted) {
            this.result = result;
            this.attempted = attempted;
        }
    }

    /**
     * Shared by all requests: a 5-second connect timeout, and redirects followed except from HTTPS
     * to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** 有 key 时先走 DeepSeek 通道，再依次走公开搜索页；无 key 只走公开搜索页 */
    public static SearchOutcome searchEx(String query, String apiKey) {
        // Example: with a key and both default pages failing, attempted ends at 3 and result is
        // null; without a key it would end at 2.
        int attempted = 0;
        if (apiKey != null && !apiKey.isEmpty()) {
            attempted++;
            String r = deepseek(query, apiKey);
            if (r != null) return new SearchOutcome(r, attempted);
        }
        // The property is split on commas and each prefix is trimmed. The query is URL-encoded as
        // UTF-8 and appended directly, so each prefix must end right at its query parameter.
        String pages = System.getProperty("taltara.search.web", "https://html.duckduckgo.com/html/?q=,https://www.bing.com/search?q=");
        for (String page : pages.split(",")) {
            attempted++;
            String r = fetchUrl(page.trim() + URLEncoder.encode(query, StandardCharsets.UTF_8), null);
            if (r != null) return new SearchOutcome(r, attempted);
        }
        return new SearchOutcome(null, attempted);
    }

    // DeepSeek 通道：让模型就关键词给出资料要点
    private static String deepseek(String query, String apiKey) {
        try {
            JsonArray messages = new JsonArray();
            messages.add(message("system", "请用简体中文简要列出与用户查询相关的资料要点。"));
            messages.add(message("user", query));
            JsonObject body = new JsonObject();
            body.addProperty("model", "deepseek-chat");
            body.add("messages", messages);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(System.getProperty("taltara.search.deepseek", "https://api.deepseek.com") + "/chat/completions"))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .timeout(Duration.ofSeconds(30))
                    .build();
            HttpResponse<String> resp = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-200 status, a malformed body or blank content all give null, so searchEx falls
            // back to the search pages.
            if (resp.statusCode() != 200) return null;
            String text = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("choices").get(0)
                    .getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
            return text.isBlank() ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /** 抓取网页，返回去掉标签后的正文；失败返回 null */
    public static String fetchUrl(String url, String apiKey) {
        try {
            // Only a 10-second request timeout is set here; the body is decoded using the
            // response's declared charset, with UTF-8 as the default.
            HttpResponse<String> resp = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            // Script and style blocks are removed whole first, case-insensitively and across
            // lines, so their code never reaches the text; then every remaining tag becomes a
            // space. &amp; is decoded last, so &amp;lt; becomes the literal &lt; rather than <,
            // and runs of whitespace collapse to one space.
            String text = resp.body()
                    .replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ")
                    .replaceAll("<[^>]*>", " ")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&")
                    .replaceAll("\\s+", " ").trim();
            // A page that is empty after stripping counts as a failure, just like a bad status.
            return text.isEmpty() ? null : text;
        } catch (Exception e) {
            return null;
        }
    }
}
