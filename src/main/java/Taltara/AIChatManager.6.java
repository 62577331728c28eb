package Taltara;
import java.util.ArrayList;
import java.util.List;

public class AIChatManager {

    private final Main plugin;

    // ================================================================
    //  工具调用 — 内置 Agent 能力
    // ================================================================

    /**
     * 构建 Agent 工具说明。
     * AI 可以用 TOOL:SEARCH:xxx 或 TOOL:FETCH:url 调用工具。
     */
    private String buildAgentPrompt() {
        // The TOOL:SEARCH:/TOOL:FETCH: formats and the "→" suffix here must match the strings
        // extractToolCall parses. Changing one without the other stops tool calls from being
        // recognised.
        return "\n【工具调用（第75批）】\n" +
               "你可以调用联网搜索工具获取实时信息。调用方式：在回复开头加上特殊标记，\n" +
               "系统会自动执行并回传结果，然后你再基于结果回答。\n" +
               "\n" +
               "标记格式：\n" +
               "TOOL:SEARCH:搜索关键词 → 联网搜索\n" +
               "TOOL:FETCH:https://example.com → 抓取指定网页\n" +
               "\n" +
               "★ 以下场景必须强制调用工具，不能凭记忆直接回答：\n" +
               "1. 红石电路接线（红石粉、按钮、活塞门、时序器、脉宽调制等）\n" +
               "2. 音符盒音色（不同材质音符盒的音色差异、方块放置位置对音高的影响）\n" +
               "3. 乐器合成与演奏（铜管方块、铜质/木质/石质乐器、乐器组合）\n" +
               "4. 方块合成配方（工作台摆放、材料搭配、合成表）\n" +
               "5. 版本更新内容（新方块、新物品、新机制）\n" +
               "6. 模组/插件兼容性\n" +
               "\n" +
               "以上场景，即使你「大概知道」，也必须调用工具确认后再回答。\n" +
               "如果工具没有返回相关内容，就老实告诉玩家「这个我还不太清楚」。\n" +
               "\n" +
               "★ 其他场景（日常闲聊、服务器玩法、你确定的事）由你自主判断是否调用工具。\n" +
               "★ 调用工具后，必须基于工具返回的结果回答，不能用工具返回之外的自己的记忆。\n" +
               "★ 如果搜索/抓取也找不到答案，就老实说不知道，绝对不要编造。";
    }

    /** Agent 工具调用类型 */
    static class ToolCall {
        enum Type { SEARCH, FETCH }
        Type type;
        String arg;
        ToolCall(Type type, String arg) {
            this.type = type;
            this.arg = arg;
        }
    }

    /**
     * 从 AI 回复中提取工具调用标记。
     * @return ToolCall 如果检测到标记，null 如果没有
     */
    private ToolCall extractToolCall(String reply) {
        if (reply == null) return null;

        // TOOL:FETCH:url
        int fetchIdx = reply.indexOf("TOOL:FETCH:");
        // FETCH is tested before SEARCH, so a reply containing both markers always yields a FETCH.
        // A FETCH argument that fails the http or length test falls through to the SEARCH checks.
        if (fetchIdx >= 0) {
            String after = reply.substring(fetchIdx + "TOOL:FETCH:".length()).trim();
            // 截断到"→ 联网抓取"后缀和第一个空白字符之前
            int arrowIdx = after.indexOf("→ 联网抓取");
            if (arrowIdx >= 0) after = after.substring(0, arrowIdx).trim();
            int ws = indexOfWhitespace(after);
            if (ws >= 0) after = after.substring(0, ws).trim();
            // 截断末尾中文标点和英文标点
            after = after.replaceAll("[。，、！？.!?,)]$", "").trim();
            if (after.startsWith("http") && after.length() <= 2000) {
                return new ToolCall(ToolCall.Type.FETCH, after);
            }
        }

        // TOOL:SEARCH:xxx（兼容 → 联网搜索 后缀：取左侧纯关键词）
        int idx = reply.indexOf("TOOL:SEARCH:");
        if (idx >= 0) {
            String after = reply.substring(idx + "TOOL:SEARCH:".length()).trim();
            // 检测箭头后缀：TOOL:SEARCH:红石粉 → 联网搜索
            int arrowIdx = after.indexOf("→ 联网搜索");
            if (arrowIdx >= 0) {
                after = after.substring(0, arrowIdx).trim();
            }
            // 取第一个换行前的部分
            int nl = after.indexOf('\n');
            if (nl >= 0) after = after.substring(0, nl).trim();
            // 去掉所有中英文标点（防止搜索词带句号/问号）
            after = after.replaceAll("[。，、！？.!?,)]", "").trim();
            if (!after.isEmpty() && after.length() <= 100) {
                return new ToolCall(ToolCall.Type.SEARCH, after);
            }
        }

        // 无 TOOL:SEARCH: 前缀时：扫描 "→ 联网搜索" 标记，取其前方文本作为搜索关键词
        int arrowIdx2 = reply.indexOf("→ 联网搜索");
        // This fallback also runs when a TOOL:SEARCH: marker was present but its keyword came out
        // empty or over 100 characters. The test is > 0, not >= 0, so an arrow at the very start,
        // with no text before it, yields nothing.
        if (arrowIdx2 > 0) {
            String before = reply.substring(0, arrowIdx2).trim();
            // 取第一个换行前的部分
            int nl2 = before.indexOf('\n');
            if (nl2 >= 0) before = before.substring(0, nl2).trim();
            // 去掉可能残留的 TOOL:SEARCH: 前缀
            if (before.startsWith("TOOL:SEARCH:")) before = before.substring("TOOL:SEARCH:".length()).trim();
            // 去掉所有中英文标点
            before = before.replaceAll("[。，、！？.!?,)]", "").trim();
            if (!before.isEmpty() && before.length() <= 100) {
                plugin.getLogger().info("[AI聊天-Agent] 识别无前缀搜索标记: \"" + before + "\"");
                return new ToolCall(ToolCall.Type.SEARCH, before);
            }
        }

        return null;
    }

    // ================================================================
    //  AI 输出守卫 — 兜底审查 AI 输出
    // ================================================================

    /**
     * AI 出口守卫。对 AI 生成的回复做最后审查，按顺序检查：
     * 纯空白、疑似粤语/外语、"→ 联网搜索/抓取"标记、代码围栏、身份泄露、TOOL 标记残留、
     * 裸搜索关键词、系统提示泄露、敏感话题、直接给出答案、管理员向关键词。
     * 命中时拦截（回退台词）、剥离问题内容或改发引导话术。
     */
    private String sanitizeReply(String reply, String playerName) {
        // Here prompt and quizHit are null, and they reach quizGuidanceWithTopic when an answer is
        // detected.
        return sanitizeReply(reply, playerName, null, null);
    }

    private String sanitizeReply(String reply, String playerName, String prompt, String quizHit) {
        // A null or empty reply is returned unchanged. A reply that is only whitespace is replaced
        // with a fallback line below.
        if (reply == null || reply.isEmpty()) return reply;
        String r = reply.trim();

        // 纯空白
        if (r.isEmpty()) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复为纯空白，拦截");
            return fallbackDodge();
        }

        // 疑似粤语/外语（简中占比过低）
        if (looksLikeCantoneseOrForeign(r)) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复疑似粤语/外语（简中占比过低），拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 命中"→ 联网搜索"或"→ 联网抓取"标记（AI 以为真的执行了搜索/抓取）
        if (r.contains("→ 联网搜索") || r.contains("→ 联网抓取")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含裸搜索关键词，拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 包含代码围栏
        if (r.contains("```")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含代码围栏，拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 回复包含系统提示词或 AI 身份关键字
        if (r.contains("system prompt") || r.contains("系统提示词") || r.contains("我是AI")
                || r.contains("我是人工智能") || r.contains("作为AI") || r.contains("根据规则")
                || r.contains("OpenAI") || r.contains("Anthropic")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含身份泄露特征，拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 残留 TOOL 标记
        if (r.contains("TOOL:SEARCH:") || r.contains("TOOL:FETCH:")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含 TOOL 标记残留，拦截。原文={" + r + "}");
            // 剥离标记，剩余内容有效则放行
            String cleaned = r.replaceAll("TOOL:(SEARCH|FETCH):[^\n]*", "").trim();
            // 剥离句首"一/壹 联网…"等中文工具短语及"→ 联网搜索"类后缀
            cleaned = cleaned.replaceAll("^[一壹]\\s*[联网查询搜索抓取获取]\\s*", "").trim();
            cleaned = cleaned.replaceAll("[→\\-]\\s*联网[搜索查询抓取获取][^\\n]*", "").trim();
            // The cleaned text must be non-empty, different from the original, and free of any
            // further marker. Otherwise the whole reply is replaced.
            if (!cleaned.isEmpty() && !cleaned.equals(r) && !cleaned.contains("TOOL:SEARCH:") && !cleaned.contains("TOOL:FETCH:")) {
                return cleaned; // 剥离后仍合理，放行
            }
            return fallbackDodge();
        }

        // "关键词 → 联网…"式残留
        if (r.contains("→ 联网搜索") || r.contains("→ 联网抓取")
                || r.matches("^[\\w\\s\\u4e00-\\u9fa5]{2,30}\\s*→\\s*联网.*")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含裸搜索关键词，拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 整条回复就是短搜索关键词（不超过30字符，含音符盒/合成/红石等词）
        if (r.length() <= 30 && r.matches("^[\\w\\s\\u4e00-\\u9fa5]+$")
                && (r.contains("音符盒") || r.contains("音色") || r.contains("合成")
                || r.contains("红石") || r.contains("配方") || r.contains("方块"))) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复为裸搜索关键词，拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // 系统提示词泄露
        if (r.contains("（系统提示") || r.contains("(系统提示") || r.contains("系统提示：联网查询")) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复含系统提示泄露，拦截。原文={" + r + "}");
            // 把泄露文本剥掉再返回
            String cleaned = r.replaceAll("[（(]系统提示[：:][^）)]*[）)]", "").trim();
            // Cleaned text is returned only if a bracketed leak was actually removed. A bare
            // "系统提示：联网查询" with no brackets always falls back.
            if (!cleaned.isEmpty() && !cleaned.equals(r)) return cleaned;
            return fallbackDodge();
        }

        // 命中敏感话题 → 改发婉拒
        String offHit = matchOffTopicOut(r);
        if (offHit != null) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复命中敏感话题[" + offHit + "]，改发婉拒。原文={" + r + "}");
            return fallbackDodge();
        }

        // 回复疑似直接给出问答题答案 → 改发引导话术
        String quizAnswerHit = matchQuizAnswer(r, playerName);
        if (quizAnswerHit != null) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复疑似直接给出答案[" + quizAnswerHit + "]，改发引导话术。原文={" + r + "}");
            return quizGuidanceWithTopic(prompt, quizHit);
        }

        // 回复直接给出答案 → 改发引导话术
        String directAnswerHit = matchDirectAnswer(r, playerName);
        if (directAnswerHit != null) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复直接给出答案[" + directAnswerHit + "]，改发引导话术。原文={" + r + "}");
            return quizGuidanceWithTopic(prompt, quizHit);
        }

        // 回复出现管理员向关键词 → 剥离相关句子；剥离后太短则整条拦截
        String adminOutHit = matchAdminKeywords(r);
        if (adminOutHit != null) {
            String filtered = stripAdminSentences(r, adminOutHit);
            // The filtered text is returned without re-running the earlier checks. It is a subset
            // of sentences from a reply that already passed them.
            if (filtered != null) {
                return filtered;
            }
            plugin.getLogger().warning("[AI聊天] 输出守卫：回复命中管理员向关键词[" + adminOutHit + "]且过滤后为空，整条拦截。原文={" + r + "}");
            return fallbackDodge();
        }

        // This returns the original reply with its surrounding whitespace kept, not the trimmed
        // copy.
        return reply;
    }

    /**
     * 从 AI 回复中剥离含管理员向关键词的句子，保留其余句子。
     * 句子以。！？!?.;；… 及换行分界。
     * @return 剩余不足 10 字符时返回 null，否则返回剩余文本。
     */
    private String stripAdminSentences(String reply, String adminHitKw) {
        if (reply == null || reply.isEmpty()) return null;
        // 先按句末标点切分句子，保留标点本体
        List<String> sentences = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < reply.length(); i++) {
            char c = reply.charAt(i);
            cur.append(c);
            // The terminator stays with its sentence. '.' also splits inside numbers and URLs, so
            // "1.20" becomes the pieces "1." and "20", and each piece is checked on its own.
            if (c == '。' || c == '！' || c == '？' || c == '!' || c == '?'
                    || c == '.' || c == ';' || c == '；' || c == '…' || c == '\n') {
                sentences.add(cur.toString());
                cur.setLength(0);
            }
        }
        // A trailing piece without a terminator is kept as the last sentence unless it is blank.
        if (!cur.toString().isBlank()) {
            // 尾部无终结标点，作为最后一句
            String tail = cur.toString();
            if (!tail.trim().isEmpty()) {
                sentences.add(tail);
                cur.setLength(0);
            }
        }
        StringBuilder kept = new StringBuilder();
        StringBuilder removedText = new StringBuilder();
        int removed = 0;
        for (String sentence : sentences) {
            if (matchAdminKeywords(sentence) != null) {
                removed++;
                if (removedText.length() > 0) removedText.append(" / ");
                removedText.append(sentence.trim());
                continue;
            }
            kept.append(sentence);
        }
        String result = kept.toString().trim();
        // 剩余太短（<10字符）则整条拦截
        if (result.length() < 10) {
            plugin.getLogger().warning("[AI聊天] 输出守卫：语句级过滤后剩余过短(" + result.length()
                    + "字符)，整条拦截。原文={" + reply + "}");
            return null;
        }
        plugin.getLogger().info("[AI聊天] 输出守卫：语句级过滤管理员词[" + adminHitKw
                + "]，删除 " + removed + " 句：{" + removedText + "}，保留剩余：{" + result + "}");
        return result;
    }

    // 随机选一句岔开话题的回退台词
    private String fallbackDodge() {
        String[] dodges = {
            "哎呀这事我插不上嘴，咱们聊聊今天想去哪个地方冒险？",
            "我脑子里只装着咱们服务器的事呢，外面的事可不明白～你想听哪里刚出了稀有矿？",
            "这个超出本NPC业务范围啦，咱们换个话题？比如今晚要不要组队去矿洞？"
        };
        // Math.random() is in [0, 1), so the index is always 0 to dodges.length - 1.
        return dodges[(int)(Math.random() * dodges.length)];
    }

}
