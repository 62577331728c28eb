package Taltara;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.bukkit.Bukkit;

/**
 * AI聊天管理器
 * 支持多模型配置
 */
public class AIChatManager {

    private final Main plugin;

    static class ModelEndpoint {
        String baseUrl;   // 基础地址
        String apiKey;    // API密钥
        String maxToken;  // 上下文长度
        String providerName; // 服务商名称
        boolean isCustom;    // 是否为自定义模型
    }

    // 模型映射: 模型全名 -> ModelEndpoint
    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();
    // 默认模型全名
    private String defaultModelFull = "";
    // 自动互动参数
    private int minIntervalMin = 1, maxIntervalMin = 10;
    private boolean autoSpeakEnabled = true;
    private int interactionMetric = 1;
    private long lastAiReplyTime = 0;
    private final AtomicBoolean autoChatRunning = new AtomicBoolean(false);
    private HttpClient httpClient;

    // AI HTTP 专用线程池（容量受控）
    private final ExecutorService aiHttpExecutor = new ThreadPoolExecutor(
            2, 4, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(32),
            r -> { Thread t = new Thread(r, "sdf1-ai-http"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.CallerRunsPolicy());

    // 🔥 状态转换检测变量：只在状态转换时打印日志，避免刷屏
    private boolean prevOnlineSufficient = true;   // 上次在线玩家是否充足
    /**
     * Cleared only by a successful broadcast, which is when the recovery message is logged.
     */
    private boolean prevAutoChatFailed = false;    // 上次自动互动是否失败
    private boolean prevDefaultModelEmpty = false; // 上次默认模型是否为空（未配置）
    private boolean prevEndpointNull = false;      // 上次是否找不到模型端点

    private void checkAutoChat() {
        // 加锁，避免上一次检查未结束时重叠执行
        if (!autoChatRunning.compareAndSet(false, true)) return;
        try {
            // Checked again after loadConfig(true), because the reload may turn the switch off.
            if (!autoSpeakEnabled) return;

            // ✅ 每次自动互动时重新加载配置，确保改持续间隔后立即生效
            loadConfig(true);

            // ✅ 重新检查开关（loadConfig可能改了autoSpeakEnabled）
            if (!autoSpeakEnabled) return;

            // Clamps the configured bounds. A minimum of 0 becomes 1, and a maximum below the
            // minimum becomes the minimum.
            int minI = Math.max(1, minIntervalMin);
            int maxI = Math.max(minI, maxIntervalMin);
            // Picks a whole number of minutes in [minI, maxI], inclusive. With 1 and 10 that is 1
            // to 10 minutes. A new value is drawn on every check, so the threshold changes from
            // one check to the next.
            int nextInterval = minI + (int) (Math.random() * (maxI - minI + 1));
            long intervalMs = nextInterval * 60L * 1000L;

            // lastAiReplyTime starts at 0, so the first check after startup always passes this
            // gate.
            if (System.currentTimeMillis() - lastAiReplyTime < intervalMs) return;

            // 🔥 检查 defaultModelFull（状态转换调试）
            if (defaultModelFull.isEmpty()) {
                // The prev* flags make each skip reason log once when it starts and once when it
                // clears, rather than on every check.
                if (!prevDefaultModelEmpty) {
                    plugin.getLogger().info("[AI聊天-调试] 自动互动跳过: defaultModelFull为空");
                }
                prevDefaultModelEmpty = true;
                return;
            } else if (prevDefaultModelEmpty) {
                plugin.getLogger().info("[AI聊天-调试] 自动互动: defaultModelFull='" + defaultModelFull + "' 已就绪");
            }
            prevDefaultModelEmpty = false;

            // 在线人数判断
            int onlineCount = Bukkit.getOnlinePlayers().size();
            if (onlineCount < interactionMetric) {
                if (prevOnlineSufficient) {
                    plugin.getLogger().info("[AI聊天] 在线玩家 " + onlineCount + " < 互动指标 " + interactionMetric + "，停止自动互动");
                }
                prevOnlineSufficient = false;
                return;
            } else if (!prevOnlineSufficient) {
                plugin.getLogger().info("[AI聊天] 在线玩家 " + onlineCount + " ≥ 互动指标 " + interactionMetric + "，恢复自动互动");
            }
            prevOnlineSufficient = true;

            // The lookup needs an exact match on the full model name. A default missing from
            // modelEndpoints skips the round.
            ModelEndpoint endpoint = modelEndpoints.get(defaultModelFull);
            if (endpoint == null) {
                if (!prevEndpointNull) {
                    plugin.getLogger().warning("[AI聊天-调试] 自动互动跳过: defaultModelFull='" + defaultModelFull + "' 在 modelEndpoints 中找不到");
                    plugin.getLogger().warning("[AI聊天-调试] 可用模型: " + modelEndpoints.keySet());
                }
                prevEndpointNull = true;
                return;
            }
            prevEndpointNull = false;

            // 从聊天缓冲区读取最近聊天记录
            String recentChat = compressChatBuffer(endpoint.maxToken);

            String prompt;
            // An empty chat buffer switches to the quiet-server prompt, which asks for a topic
            // without any chat context.
            if (recentChat.isEmpty()) {
                // 服务器安静，引导主动聊天
                prompt = "服务器目前有些安静。请自然地抛出一个开放性话题或问题，引导玩家参与讨论，带动服务器的活跃气氛。"
                        + "不要直接点名任何玩家，而是抛出一个大家都能参与的话题。";
            } else {
                prompt = "以下是服务器最近的聊天记录:\n" + recentChat
                        + "\n\n请根据聊天内容，自然地抛出一个话题或问题，引导大家参与讨论，带动服务器的活跃气氛。"
                        + "不要直接点名任何玩家，而是抛出一个开放性的话题让大家都能参与。";
            }

            // The timestamp is set before sending, so a failed or slow request still waits a full
            // interval before the next try. Line 226 sets it again on success, so the interval
            // counts from the broadcast.
            lastAiReplyTime = System.currentTimeMillis();
            // 直接用 AI 训练知识 + 服务器人设 + Minecraft 主题抛话题，不默认联网
            String systemPrompt = buildSystemPrompt() + "\n" + buildAgentPrompt()
                    + "\n\n【自动抛题引导】\n"
                    + "你是主动抛话题带动气氛的角色。请优先基于你的训练知识、服务器人设和 Minecraft 主题直接抛出有趣的话题，\n"
                    + "不需要调用联网搜索工具。只有在玩家讨论的内容确实超出你的知识范围时，才考虑调用工具查询。\n"
                    + "直接抛题能节省时间和费用，让互动更自然流畅。\n"
                    + "★ 抛题避答案（最高优先级）：你抛出的问题必须是「开放性提问」，只描述现象/场景/争议，\n"
                    + "  绝不替玩家说出答案或结论。具体禁止：① 不提任何附魔名/药水名/方块名/物品名作为「答案」\n"
                    + "  （例：不能说「潮涌」「引雷」「激流」这些词来暗示答案）；② 不给数字/数量/百分比结论；\n"
                    + "  ③ 不做对错判断（「应该是…」「其实是…」「答案就是…」一律禁止）；④ 不提选项字母（A/B/C/D）。\n"
                    + "  正确示范：「你们觉得在哪种天气里，水里战斗会更有优势？为什么？」（只问现象，不点答案）。\n"
                    + "  错误示范：「三叉戟泡水是不是因为有潮涌？」（把答案词「潮涌」说了出来）。\n"
                    + "  拿不准某个词算不算答案词时，宁可绕开不提，只问「为什么会这样/你们怎么看」。";

            String jsonBody = buildChatRequest(defaultModelFull, systemPrompt, prompt, endpoint.maxToken);

            // 🔥 在异步执行器的 lambda 外预先拼好 URL
            final String requestUrl = buildRequestUrl(endpoint);
            // The request and its handling run on aiHttpExecutor. Once its four threads and 32
            // queue slots are full, CallerRunsPolicy runs the task on the thread calling
            // checkAutoChat, which can then block for up to the 180-second timeout.
            CompletableFuture.supplyAsync(() -> {
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(requestUrl))
                            .header("Content-Type", "application/json; charset=utf-8")
                            .header("Authorization", "Bearer " + endpoint.apiKey)
                            // 请求体保持 UTF-8 编码
                            .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8))
                            .timeout(Duration.ofSeconds(180))
                            .build();
                    // Any exception yields null, which the callback below treats as a network
                    // failure.
                    return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // 🔥 完整诊断日志：打印异常类型、消息、模型信息、URL，方便定位根因
                    plugin.getLogger().warning("[AI聊天-调试] === 自动互动请求异常 ===");
                    plugin.getLogger().warning("[AI聊天-调试] 异常类型: " + e.getClass().getName());
                    plugin.getLogger().warning("[AI聊天-调试] 异常消息: " + e.getMessage());
                    plugin.getLogger().warning("[AI聊天-调试] 模型全名: " + defaultModelFull);
                    plugin.getLogger().warning("[AI聊天-调试] 请求URL: " + requestUrl);
                    StackTraceElement[] st = e.getStackTrace();
                    // At most five stack frames are logged, to keep each failure report short.
                    for (int i = 0; i < Math.min(5, st.length); i++) {
                        plugin.getLogger().warning("[AI聊天-调试] 栈: " + st[i].toString());
                    }
                    // 针对典型网络异常给出分级的诊断提示
                    if (e instanceof HttpConnectTimeoutException) {
                        // HttpConnectTimeoutException extends HttpTimeoutException, so this branch
                        // must stay ahead of the general timeout branch or connect timeouts would
                        // be reported as response timeouts.
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: 连接超时——请求未发出，目标地址不可达或DNS解析慢");
                    } else if (e instanceof HttpTimeoutException) {
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: 响应超时——请求已发出，上游180秒内未返回（可能限流/处理慢/挂死）");
                    } else if (e instanceof ConnectException) {
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: 连接被拒——目标端口未监听或防火墙拦截");
                    } else if (e instanceof UnknownHostException) {
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: DNS解析失败——域名不存在或DNS配置问题");
                    } else if (e instanceof SSLException) {
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: SSL/TLS握手失败——证书问题或协议不匹配");
                    } else {
                        plugin.getLogger().warning("[AI聊天-调试] 诊断: 其他异常——详见上方类型和消息");
                    }
                    plugin.getLogger().warning("[AI聊天-调试] === 自动互动请求异常结束 ===");
                    return null;
                }
            }, aiHttpExecutor).thenAccept(response -> {
                if (response == null) {
                    plugin.getLogger().warning("[AI聊天-调试] 自动互动请求失败: 网络异常/超时");
                    plugin.getLogger().warning("[AI聊天-调试] 模型全名: " + defaultModelFull);
                    plugin.getLogger().warning("[AI聊天-调试] 请求URL: " + requestUrl);
                    plugin.getLogger().warning("[AI聊天-调试] 请求体JSON: " + jsonBody);
                    // The recorded prompt is cut to at most its first 100 characters. Shorter
                    // prompts are kept whole.
                    handleRequestFailure("[自动] " + prompt.substring(0, Math.min(100, prompt.length())), "自动互动失败: 请求异常", "system", defaultModelFull, 0);
                    prevAutoChatFailed = true;
                    return;
                }
                // Only status 200 counts as success. Any other code, including other 2xx codes, is
                // logged and recorded as a failure.
                if (response.statusCode() != 200) {
                    String errBody = response.body();
                    plugin.getLogger().warning("[AI聊天-调试] === 自动互动请求失败 ===");
                    plugin.getLogger().warning("[AI聊天-调试] HTTP状态码: " + response.statusCode());
                    plugin.getLogger().warning("[AI聊天-调试] 模型全名: " + defaultModelFull);
                    plugin.getLogger().warning("[AI聊天-调试] 请求URL: " + requestUrl);
                    plugin.getLogger().warning("[AI聊天-调试] 请求体JSON: " + jsonBody);
                    // 🔥 打印完整响应头和响应体，方便定位网络配置和API错误
                    response.headers().map().forEach((name, values) ->
                        plugin.getLogger().warning("[AI聊天-调试] 响应头 " + name + ": " + String.join(", ", values)));
                    plugin.getLogger().warning("[AI聊天-调试] 响应体: " + errBody);
                    plugin.getLogger().warning("[AI聊天-调试] === 自动互动请求失败结束 ===");
                    handleRequestFailure("[自动] " + prompt.substring(0, Math.min(100, prompt.length())), "自动互动失败: HTTP " + response.statusCode(), "system", defaultModelFull, response.statusCode());
                    prevAutoChatFailed = true;
                    return;
                }
                String reply = parseChatResponse(response.body());

                // A null parse result is recorded as a failure with status 200, because the HTTP
                // exchange itself succeeded.
                if (reply != null) {
                    reply = sanitizeReply(reply, null);
                    Bukkit.broadcastMessage("§d§l[AI] §f" + reply);
                    recordIssue("[自动] " + prompt.substring(0, Math.min(100, prompt.length())), reply, "system", defaultModelFull, 200, null);
                    lastAiReplyTime = System.currentTimeMillis();
                    if (prevAutoChatFailed) {
                        plugin.getLogger().info("[AI聊天] 自动互动恢复正常");
                        prevAutoChatFailed = false;
                    }
                } else {
                    plugin.getLogger().warning("[AI聊天] 自动互动响应解析失败");
                    handleRequestFailure("[自动] " + prompt.substring(0, Math.min(100, prompt.length())), "自动互动失败: 响应解析失败", "system", defaultModelFull, 200);
                    prevAutoChatFailed = true;
                }
            });
        } finally {
            // The guard is released as soon as the request is handed off, not when the response
            // arrives. Overlap protection covers only the synchronous checks, so a later check can
            // start a new request while an earlier one is still in flight.
            autoChatRunning.set(false);
        }
    }

}
