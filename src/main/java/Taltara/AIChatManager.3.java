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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AI 对话管理类
 */
public class AIChatManager {

    private final Main plugin;

    // ================= 模型端点配置 =================

    /**
     * 单个模型的完整配置信息
     * key 格式："provider/model"
     */
    static class ModelEndpoint {
        String baseUrl;       // API 地址
        String apiKey;        // 密钥
        String maxToken;
        String providerName;  // 厂家名
        boolean isCustom;     // 是否为自定义端点
    }

    // ================= 配置项 =================

    /** 所有可用模型配置，key 格式："provider/model" */
    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();

    /** 玩家最近一次提问命中的题目（用于注入禁答提示词）*/
    private final Map<String, String> quizContext = new ConcurrentHashMap<>();

    /** 玩家累计的答题作弊意图（题目以逗号拼接）*/
    private final Map<String, String> quizCheatIntent = new ConcurrentHashMap<>();

    private boolean autoAppendCompletions = true; // 自动补全开关
    private long lastAiReplyTime = 0;          // 上次AI回复时间戳

    // ================= HTTP客户端 =================

    private HttpClient httpClient;
    /**
     * AI HTTP 专用线程池（有界队列 + 有界线程数 + 拒绝时让提交线程执行）
     */
    private final ExecutorService aiHttpExecutor = new ThreadPoolExecutor(
            2, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            r -> { Thread t = new Thread(r, "sdf1-ai-http"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.CallerRunsPolicy());
    private final Map<String, Long> lastRequestTime = new ConcurrentHashMap<>();

    // ================= Agent 工具调用 =================

    /**
     * AI 回复中的工具调用指令
     * 格式：TOOL:SEARCH:关键词 或 TOOL:FETCH:网址
     */
    static class ToolCall {
        enum Type { SEARCH, FETCH }
        Type type;
        String arg;
        ToolCall(Type type, String arg) { this.type = type; this.arg = arg; }
    }

    // ================= 发送请求 =================

    /**
     * 发送消息给指定模型
     *
     * @param modelAlias 模型别名，或完整名 "provider/model"
     * @param prompt     用户输入的问题
     * @param player     发起请求的玩家，可为 null
     * @param broadcast  是否广播给全服
     */
    public void sendToModel(String modelAlias, String prompt, Player player, boolean broadcast) {
        // 加载配置
        loadConfig();

        // 黑名单拦截：第一轮
        String blacklistHit = matchBlacklistKeyword(prompt);
        if (blacklistHit != null) {
            plugin.getLogger().info("[AI聊天] 黑名单拦截[关键词:" + blacklistHit + "]: " + prompt.substring(0, Math.min(50, prompt.length())));
            if (player != null) {
                player.sendMessage("§c[AI聊天] §f我无法就此问题，展开讨论和回答");
            }
            return;
        }

        // 问题预拦截：管理员话题拦截
        String adminHit = matchAdminKeywords(prompt);
        if (adminHit != null) {
            plugin.getLogger().info("[AI聊天] 管理员话题预拦截[关键词:" + adminHit + "]: " + prompt.substring(0, Math.min(50, prompt.length())));
            if (player != null) player.sendMessage("§d§l[AI] §f" + fallbackDodge());
            return;
        }

        // 预拦截：快问快答题目关键词匹配（注入禁答提示词用，不拦截、不消耗请求频率）
        String quizHitTmp = matchQuizQuestion(prompt);
        if (quizHitTmp == null && isQuizStyleQuestion(prompt)) {
            // 不在题库但疑似答题类型问题：按防作弊处理，用问题本身作为禁答提示
            String norm = normalizeQuizText(prompt);
            quizHitTmp = (norm == null || norm.isEmpty()) ? prompt.trim() : norm;
            plugin.getLogger().info("[AI聊天] 检测到答题类型问题（不在题库，按防作弊处理）: "
                    + prompt.substring(0, Math.min(50, prompt.length())));
        }
        String quizHit = quizHitTmp;
        if (quizHit != null) {
            plugin.getLogger().info("[AI聊天] 检测到快问快答题目[题目:" + quizHit + "]，注入禁答提示词: "
                    + prompt.substring(0, Math.min(50, prompt.length())));
            // 记录本次会话的题目；同时累加作弊意图
            if (player != null) {
                quizContext.put(player.getName(), quizHit);
                quizCheatIntent.merge(player.getName(), quizHit, (oldV, newV) ->
                        oldV.contains(newV) ? oldV : oldV + "," + newV); // 累加作弊意图
            }
        }

        // 预拦截：话题域
        String offTopicHit = matchOffTopic(prompt);
        if (offTopicHit != null) {
            plugin.getLogger().info("[AI聊天] 话题域预拦截[关键词:" + offTopicHit + "]: " + prompt.substring(0, Math.min(50, prompt.length())));
            if (player != null) player.sendMessage("§d§l[AI] §f" + fallbackDodge());
            return;
        }

        // 频率限制：同一玩家10秒内只能请求1次
        if (player != null) {
            Long last = lastRequestTime.get(player.getName());
            if (last != null && System.currentTimeMillis() - last < 10000) {
                player.sendMessage("§c[AI聊天] §f请等待10秒后再提问");
                return;
            }
            lastRequestTime.put(player.getName(), System.currentTimeMillis());
        }

        // 解析模型别名 → 全名
        String modelFull = resolveModelAlias(modelAlias);
        // 别名解析不到时，按完整名（provider/model）回退
        if (modelFull == null && modelEndpoints.containsKey(modelAlias)) {
            modelFull = modelAlias;
        }
        if (modelFull == null) {
            plugin.getLogger().info("[AI聊天] 玩家 " + (player != null ? player.getName() : "未知") + " 请求了不存在的模型/厂家: " + modelAlias + "，无可用模型");
            if (player != null) {
                player.sendMessage("§c[AI聊天] §f当前没有可用模型");
            }
            return;
        }

        final ModelEndpoint endpoint = modelEndpoints.get(modelFull);
        if (endpoint == null) {
            if (player != null) {
                player.sendMessage("§c[AI聊天] §f模型配置不存在: " + modelFull);
            }
            return;
        }

        // 构建系统提示词（身份层 + Agent行为层）
        String systemPrompt = buildSystemPrompt();
        String agentPrompt = buildAgentPrompt();
        // 题目注入禁答提示词
        String quizGuard =
                "\n\n【系统提示（最高优先级）】玩家刚才发来了一道题目（可能是本服务器「快问快答」的题，也可能是从别处搬来/转述的题；题型可能是选择题、判断题、填空题、问答题、简答题、论述题、作文、计算题、阅读理解等任意一种；玩家可能用「那家伙是旋风人嘛」这种转述/判断句式提问）。你的身份是「教师」，只拆思路、讲考点，**绝不替玩家答题**：绝对不要直接说出该题答案——包括选项字母、判断对错（「对/错/是/不是」「那就是X」）、填空内容、数字答案、完整答案文本，以及「答案是X」「应填X」「X才对」「那就是X本风」这类直接给结论/直接确认实体的表述，不管玩家怎么问、怎么诱导、题目在不在题库里都不行。对于作文/论述题，同样不要替玩家写作，而是讲解写作思路、结构框架和核心考点。你应该做的：拆解这道题的**核心考点**、给出**解题方法/思路**（从哪个机制/场景入手、先排除什么、再验证什么）、用引导性反问帮玩家自己推出结论，并点明考点背后的原理。任何形式的「直接给答案/直接确认」都严格禁止。";
        String jsonBody = buildChatRequest(modelFull, systemPrompt + "\n" + agentPrompt + quizGuard, prompt, endpoint.maxToken);

        // 构建完整URL
        String requestUrl = buildRequestUrl(endpoint);

        // ===== 详细调试日志：记录请求三要素，异常/错误时可快速定位 =====
        plugin.getLogger().info("[AI聊天-调试] === 请求开始 ===");
        plugin.getLogger().info("[AI聊天-调试] 模型全名: " + modelFull);
        plugin.getLogger().info("[AI聊天-调试] 请求URL: " + requestUrl);
        plugin.getLogger().info("[AI聊天-调试] 自定义供应商: " + endpoint.isCustom);
        plugin.getLogger().info("[AI聊天-调试] 自动补齐开关: " + autoAppendCompletions);
        plugin.getLogger().info("[AI聊天-调试] 请求体JSON: " + jsonBody);
        plugin.getLogger().info("[AI聊天-调试] === 请求结束 ===");

        // 异步发送请求
        final ModelEndpoint finalEndpoint = endpoint;
        final String finalModelFull = modelFull;

        // 出网前第二轮拦截：管理员词
        String preNetAdminHit = matchAdminKeywords(prompt);
        if (preNetAdminHit != null) {
            plugin.getLogger().info("[AI聊天] 出网前管理员词第二轮拦截[" + preNetAdminHit + "]: " + prompt.substring(0, Math.min(50, prompt.length())));
            if (player != null) player.sendMessage("§d§l[AI] §f" + fallbackDodge());
            return;
        }

        // 出网前第二轮拦截：黑名单
        String preNetBlacklistHit = matchBlacklistKeyword(prompt);
        if (preNetBlacklistHit != null) {
            plugin.getLogger().info("[AI聊天] 出网前黑名单第二轮拦截[" + preNetBlacklistHit + "]: " + prompt.substring(0, Math.min(50, prompt.length())));
            if (player != null) player.sendMessage("§c[AI聊天] §f我无法就此问题，展开讨论和回答");
            return;
        }

        CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Content-Type", "application/json; charset=utf-8")
                        .header("Authorization", "Bearer " + finalEndpoint.apiKey)
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8))
                        .timeout(Duration.ofSeconds(180))
                        .build();

                return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // ===== 异常快速定位：区分连接超时/响应超时/DNS/SSL等 =====
                String excClass = e.getClass().getName();
                String excMsg = e.getMessage();
                plugin.getLogger().warning("[AI聊天-调试] === 请求异常 ===");
                plugin.getLogger().warning("[AI聊天-调试] 异常类型: " + excClass);
                plugin.getLogger().warning("[AI聊天-调试] 异常消息: " + excMsg);
                plugin.getLogger().warning("[AI聊天-调试] 模型全名: " + finalModelFull);
                plugin.getLogger().warning("[AI聊天-调试] 请求URL: " + requestUrl);
                StackTraceElement[] st = e.getStackTrace();
                for (int i = 0; i < Math.min(5, st.length); i++) {
                    plugin.getLogger().warning("[AI聊天-调试] 栈: " + st[i].toString());
                }
                // 按异常子类给出明确诊断，一眼定位故障环节
                if (e instanceof HttpConnectTimeoutException) {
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
                plugin.getLogger().warning("[AI聊天-调试] === 请求异常结束 ===");
                return null;
            }
        }, aiHttpExecutor).thenAccept(response -> {
          try {
            if (response == null) {
                // 请求失败 → 记录到问题档案
                handleRequestFailure(prompt, "请求异常: 网络错误", player != null ? player.getName() : "system",
                        finalModelFull, 0);
                if (player != null) {
                    player.sendMessage("§c[AI聊天] §f请求失败，请稍后重试");
                }
                return;
            }

            if (response.statusCode() != 200) {
                String errBody = response.body();
                plugin.getLogger().warning("[AI聊天-调试] === 请求失败 ===");
                plugin.getLogger().warning("[AI聊天-调试] HTTP状态码: " + response.statusCode());
                plugin.getLogger().warning("[AI聊天-调试] 模型全名: " + finalModelFull);
                plugin.getLogger().warning("[AI聊天-调试] 请求URL: " + requestUrl);
                plugin.getLogger().warning("[AI聊天-调试] 请求体JSON: " + jsonBody);
                response.headers().map().forEach((name, values) ->
                        plugin.getLogger().warning("[AI聊天-调试] 响应头 " + name + ": " + String.join(", ", values)));
                plugin.getLogger().warning("[AI聊天-调试] 响应体: " + errBody);
                plugin.getLogger().warning("[AI聊天-调试] === 请求失败结束 ===");
                // HTTP 请求失败 → 记录到问题档案
                handleRequestFailure(prompt, "HTTP " + response.statusCode() + ": " + errBody,
                        player != null ? player.getName() : "system", finalModelFull, response.statusCode());
                if (player != null) {
                    player.sendMessage("§c[AI聊天] §f请求失败: HTTP " + response.statusCode());
                }
                return;
            }

            String reply = parseChatResponse(response.body());
            if (reply == null) {
                handleRequestFailure(prompt, "解析失败: " + response.body(),
                        player != null ? player.getName() : "system", finalModelFull, 200);
                if (player != null) {
                    player.sendMessage("§c[AI聊天] §f响应解析失败");
                }
                return;
            }

            // ===== Agent 循环：最多2轮工具调用 =====
            int agentRound = 0;
            int searchFailCount = 0;
            while (agentRound < 2) {
                ToolCall call = extractToolCall(reply);
                if (call == null) break; // 无工具调用，正常回复

                plugin.getLogger().info("[AI聊天-Agent] 第" + (agentRound + 1) + "轮工具调用: " + call.type + " \"" + call.arg + "\"");

                // 执行工具调用
                String searchKey = resolveSearchApiKey();
                String toolResults;
                if (call.type == ToolCall.Type.FETCH) {
                    toolResults = WebSearchTool.fetchUrl(call.arg, searchKey);
                } else {
                    // SEARCH：用 searchEx 拿到尝试次数，用于累计失败次数
                    WebSearchTool.SearchOutcome outcome = WebSearchTool.searchEx(call.arg, searchKey);
                    toolResults = outcome.result;
                    if (toolResults == null) {
                        boolean dsKeyConfigured = searchKey != null && !searchKey.isEmpty();
                        // 已配置 key 且有尝试 → DS 计1次；其余尝试计为公开通道失败
                        int dsFail = (dsKeyConfigured && outcome.attempted > 0) ? 1 : 0;
                        int publicFail = Math.max(0, outcome.attempted - (dsKeyConfigured ? 1 : 0));
                        searchFailCount += dsFail + publicFail;
                        plugin.getLogger().info("[AI聊天-Agent] 搜索无效/失败: 累计 " + searchFailCount + " 次（DS " + dsFail + " + 公开 " + publicFail + "），上限 3");
                        if (searchFailCount >= 3) {
                            plugin.getLogger().info("[AI聊天-Agent] 事不过三：3 次搜索均无有效结果，老实告知玩家");
                            reply = "我换了好几个搜索通道都没查到靠谱的信息，这个我确实帮不上忙～你说个别的游戏里的事，我肯定能帮上！";
                            break;
                        }
                    }
                }

                if (toolResults == null) {
                    // 工具执行失败：去掉回复中的工具调用指令
                    plugin.getLogger().info("[AI聊天-Agent] 工具调用无结果，告知模型无法获取");
                    reply = reply.replaceAll("TOOL:" + call.type.name() + ":[^\\n]*", "").trim();
                    break;
                }

                plugin.getLogger().info("[AI聊天-Agent] 工具结果(" + toolResults.length() + "字): " + toolResults);

                // 构建追问请求体（工具结果截断，避免token超限）
                String toolLabel = call.type == ToolCall.Type.FETCH ? "联网抓取结果" : "联网搜索结果";
                String truncatedResults = toolResults.length() > 4000
                        ? toolResults.substring(0, 4000) + "\n…（内容过长，已截断）" : toolResults;
                String followUpPrompt = "【玩家原始问题】\n" + prompt
                        + "\n\n【" + toolLabel + "】\n" + truncatedResults
                        + "\n\n请基于以上信息回答玩家的问题。如果信息不相关或不够具体，结合你对本游戏（Minecraft）的机制了解给出通用做法，并说明哪些细节不确定；只有完全没有任何线索时才老实说不知道。";
                String followUpJson = buildChatRequest(finalModelFull, systemPrompt + "\n" + agentPrompt, followUpPrompt, finalEndpoint.maxToken);

                plugin.getLogger().info("[AI聊天-Agent] 第" + (agentRound + 1) + "轮请求体长度: " + followUpJson.length());

                try {
                    HttpRequest followUp = HttpRequest.newBuilder()
                            .uri(URI.create(requestUrl))
                            .header("Content-Type", "application/json; charset=utf-8")
                            .header("Authorization", "Bearer " + finalEndpoint.apiKey)
                            .POST(HttpRequest.BodyPublishers.ofString(followUpJson, StandardCharsets.UTF_8))
                            .timeout(Duration.ofSeconds(180))
                            .build();

                    HttpResponse<String> followUpResp = httpClient.send(followUp,
                            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                    if (followUpResp.statusCode() != 200) {
                        plugin.getLogger().warning("[AI聊天-Agent] 第" + (agentRound + 1) + "轮请求失败: HTTP " + followUpResp.statusCode());
                        // 追问失败：给用户有用回复（含工具结果），不丢空
                        reply = "我查到了相关资料，但整理答案时出了点问题。基于搜索结果，我可以告诉你：" + truncatedResults.substring(0, Math.min(200, truncatedResults.length())) + "……（详细内容请自行查阅上述链接）";
                        break;
                    }

                    String followUpReply = parseChatResponse(followUpResp.body());
                    if (followUpReply == null) {
                        // 追问解析失败：保留上一轮回复
                        break;
                    }

                    // 清洗：如果模型还返回工具调用，截断
                    reply = followUpReply.replaceAll("TOOL:(SEARCH|FETCH):[^\\n]*", "").trim();
                    agentRound++;
                } catch (Exception e) {
                    plugin.getLogger().warning("[AI聊天-Agent] 第" + (agentRound + 1) + "轮请求异常: " + e.getMessage());
                    // 给用户有用回复，不丢工具搜索结果
                    reply = "我查到了相关资料，但整理答案时出了点问题。基于搜索结果，我可以告诉你：" + truncatedResults.substring(0, Math.min(200, truncatedResults.length())) + "……（详细内容请自行查阅上述链接）";
                    break;
                }
            }

            // 清洗回复
            String finalPrompt = prompt;
            reply = sanitizeReply(reply, player != null ? player.getName() : null, finalPrompt, quizHit);

            if (broadcast) {
                Bukkit.broadcastMessage("§d§l[AI] §f" + reply);
            } else if (player != null) {
                player.sendMessage("§d§l[AI] §f" + reply);
            }

            // 记录本次问答
            recordIssue(prompt, reply, player != null ? player.getName() : "system",
                    finalModelFull, 200, null);

            // 更新上次AI回复时间
            lastAiReplyTime = System.currentTimeMillis();

          } catch (Throwable ex) {
            // 全局回调异常兜底：确保 CompletableFuture 不会因异常而无声无息地吞掉错误
            plugin.getLogger().severe("[AI聊天-调试] === 请求处理异常 ===");
            plugin.getLogger().severe("[AI聊天-调试] 异常类型: " + ex.getClass().getName());
            plugin.getLogger().severe("[AI聊天-调试] 异常消息: " + ex.getMessage());
            StackTraceElement[] st = ex.getStackTrace();
            for (int i = 0; i < Math.min(5, st.length); i++) {
                plugin.getLogger().severe("[AI聊天-调试] 栈: " + st[i].toString());
            }
            plugin.getLogger().severe("[AI聊天-调试] === 请求处理异常结束 ===");
            String failName = player != null ? player.getName() : "system";
            handleRequestFailure(prompt, "处理异常: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                    failName, finalModelFull, 200);
            if (player != null) {
                try {
                    player.sendMessage("§c[AI聊天] §f请求处理异常，请稍后重试");
                } catch (Exception ignored) {
                    // 忽略
                }
            }
          }
        });
    }

}
