package Taltara;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class AIChatManager {

    private final Main plugin;
    /**
     * Concurrent collections, because reloads replace the contents off the main thread.
     */
    private final List<String> quizQuestions = new CopyOnWriteArrayList<>();
    private final Map<String, String> quizAnswerMap = new ConcurrentHashMap<>();
    private BukkitTask quizReloadTask = null;
    /**
     * This stays null until the first load that finds .md files.
     */
    private String lastQuizLoadSignature = null;

    // 命中题库时不给答案，随机返回一条引导思路
    private String quizGuidance() {
        String[] guides = {
                "这题咱们一起拆一拆～你先说说题目在考哪个游戏机制？把相关的细节回忆一下，答案就藏在里面啦。",
                "别急着要答案哦，我先给你个思路：这题考的是某个具体机制，你先把明显不对的选项排除掉，剩下的就好判断了！",
                "这题的核心考点嘛……我先卖个关子～你回想一下游戏里对应的操作和效果，自己推一推，推出来会更有成就感的！",
                "咱们换个方式：我把这题的考点给你讲清楚，具体结论留给你自己想。你猜猜看，这个机制一般在什么时候会触发呢？"
        };
        // Math.random() is below 1, so the index stays between 0 and guides.length - 1.
        return guides[(int) (Math.random() * guides.length)];
    }

    // 尽量从题目中提取考点词，生成带主题的引导；提取不到时退回通用引导
    private String quizGuidanceWithTopic(String playerQuestion, String quizQuestion) {
        // The bank question is preferred. The player's text is used only when no non-empty bank
        // question is given.
        String source = quizQuestion != null && !quizQuestion.isEmpty() ? quizQuestion : playerQuestion;
        String entity = quizKeyPhrase(normalizeQuizText(source));
        if (entity == null || entity.length() < 2) {
            Matcher m = Pattern.compile("[\\u4e00-\\u9fa5]{2,6}").matcher(source);
            String best = null;
            while (m.find()) {
                String kw = m.group();
                // Each bracket in the last test is a set of single characters, so any one of them
                // counts (for example "牛"). The other test drops runs made only of filler
                // characters, such as "这个". The longest run wins, and on a tie the first one found
                // is kept.
                if (!kw.startsWith("什么") && !kw.startsWith("多少") && !kw.startsWith("怎么")
                        && !kw.matches("^[有一这个那是啥生物是]{2,6}$")
                        && kw.matches(".*[生物方块物品机制附魔药水末影烈焰潜影苦力怕僵尸骷髅蜘蛛蜜蜂海豚乌龟猪牛羊鸡马狼猫鹦鹉鲑鱼鳕鱼海晶珍珠黑曜下界末地主城音符红石熔炉工作台盔甲剑镐斧铲弓弩盾酿造种植冶炼合成传送召唤复活掉落血量经验冷却激怒敌对驯服繁殖生成刷出出现触发条件场景关联排除选项答案考点玩法任务活动规则商店交易信誉积分领地保护禁止允许开启关闭设置配置命令指令权限管理员玩家服务器版本更新模组插件兼容].*")
                        && (best == null || kw.length() > best.length())) {
                    best = kw;
                }
            }
            entity = best;
        }
        if (entity != null && entity.length() >= 2) {
            // The topic is capped at 6 characters, the same upper length the fallback pattern
            // allows.
            String topic = entity.length() > 6 ? entity.substring(0, 6) : entity;
            return "这题我带你拆，先别急着下结论～\n① 考点：这道题真正考的是「"
                    + topic
                    + "」背后的机制，不是背答案，而是你能不能从它的触发场景、生效条件、和哪些方块/道具/生物关联里把它定位出来。\n② 方法：先想清楚「"
                    + topic
                    + "」在什么场景下会出现、触发条件是什么；把明显对不上这个场景的项直接划掉；剩下的再逐个验证特征，别靠印象蒙。\n③ 你自己推：顺着这两步，先排除掉不对的，剩下的就是你该选的。推出来比直接记住答案扎实多了，试试看？";
        }
        return quizGuidance();
    }

    private String matchOffTopic(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String kw : OFF_TOPIC_KEYWORDS) {
            // 数字型关键词用词边界单独匹配，避免误杀数字编号
            if (isNumericCode(kw)) continue;
            String lk = kw.toLowerCase(Locale.ROOT);
            if (lower.contains(lk) && !isGameVersionWhitelisted(lower, lk)) return kw;
        }
        // 数字型关键词单独扫描，前一位是数字的跳过
        for (String code : NUMERIC_CODE_KEYWORDS) {
            if (isStandaloneCode(lower, code)) return code;
        }
        return null;
    }

    /**
     * Entries made only of digits are skipped by the substring loop. They match only through
     * NUMERIC_CODE_KEYWORDS, so a new numeric code must be added there to take effect.
     */
    private static final String[] OFF_TOPIC_OUT_KEYWORDS = {
            "404", "403", "429", "500", "http", "json", "xml", "yaml",
            "sql", "java", "php", "python",
            "部署", "运维", "托管", "api", "数据库", "插件配置", "服务器配置", "源码",

            "马云", "马化腾", "雷军", "任正非", "梁文峰",
            "李彦宏", "比尔盖茨", "马斯克", "乔布斯", "阿里巴巴",
            "腾讯", "百度", "字节跳动", "华为", "小米",
            "美团", "deepseek", "openai", "anthropic", "google"
    };

    private String matchOffTopicOut(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String kw : OFF_TOPIC_OUT_KEYWORDS) {
            if (isNumericCode(kw)) continue;
            String lk = kw.toLowerCase(Locale.ROOT);
            if (lower.contains(lk) && !isGameVersionWhitelisted(lower, lk)) return kw;
        }
        for (String code : NUMERIC_CODE_KEYWORDS) {
            if (isStandaloneCode(lower, code)) return code;
        }
        return null;
    }


    private static boolean isGameVersionWhitelisted(String lowerText, String kw) {
        // 只对编程语言名放白，且每处出现都必须紧跟游戏/版本词。
        switch (kw) {
            case "java": case "php": case "python": case "c": case "c++": case "c#":
                // 仅当技术关键词紧邻游戏/版本词（如"版"/"服"/"客户端"）时放白。
                // 代码/编程语境（"写的"/"代码"/"类"）不放白。
                String[] gameSuffix = {"版", "玩家", "进来", "进服", "客户端", "服", "端"};
                String[] codeSuffix = {"代码","写的", "编程", "语言", "开发", "类", "函数", "对象", "程序", "脚本", "编译", "语法"};
                int hits = 0; int idx = 0;
                // Every occurrence must pass. One occurrence that is at the end of the text,
                // followed by a code word, or not followed by a game word rejects the whole text.
                // For example, "java版 java代码" is not whitelisted.
                while ((idx = lowerText.indexOf(kw, idx)) >= 0) {
                    hits++;
                    int after = idx + kw.length();
                    if (after >= lowerText.length()) return false;
                    int p = after;
                    while (p < lowerText.length() && lowerText.charAt(p) == ' ') p++;
                    // 技术词后跟代码语境词 → 不放白
                    boolean isCode = false;
                    for (String cs : codeSuffix) if (lowerText.substring(p).startsWith(cs)) { isCode = true; break; }
                    if (isCode) return false;
                    // 技术词后没有直接跟游戏/版本词 → 不放白
                    boolean isGame = false;
                    for (String gs : gameSuffix) if (lowerText.substring(p).startsWith(gs)) { isGame = true; break; }
                    if (!isGame) return false;
                    // The search resumes after the spaces that were skipped, so the same
                    // occurrence is never counted twice.
                    idx = p + 1;
                }
                // This is true only if the keyword occurs at least once and every occurrence
                // passed.
                return hits > 0;
            default: return false;
        }
    }

    // 每处"基岩"后（允许空格）都必须紧跟"版"才视为游戏版本
    private static boolean isBedrockGameVersion(String lowerText) {
        int hits = 0; int idx = 0;
        while ((idx = lowerText.indexOf("基岩", idx)) >= 0) {
            hits++;
            int after = idx + 2; // "基岩" 是 2 字 CJK
            if (after >= lowerText.length()) return false;
            int p = after;
            while (p < lowerText.length() && lowerText.charAt(p) == ' ') p++;
            if (p >= lowerText.length() || lowerText.charAt(p) != '版') return false;
            idx = p + 1;
        }
        return hits > 0;
    }

    // 独立数字码用词边界匹配，避免 19404 等更长数字被匹配上。
    private static final String[] NUMERIC_CODE_KEYWORDS = {"404","403","429","500"};
    private static boolean isNumericCode(String kw) {
        return kw != null && kw.matches("\\d+");
    }
    private static final String[] TECH_CONTEXT_WORDS = {
            "http", "https", "error", "status", "code", "response",
            "request", "server", "api", "forbidden", "not found",
            "too many", "internal", "状态码", "错误码", "返回码",
            "响应码", "错误", "异常", "报错", "响应", "请求",
            "服务器", "网关", "超时", "重定向"
    };
    // 裸数字码前后 20 个字符内出现技术语境词才判定为技术话题。
    private static boolean isStandaloneCode(String lowerText, String code) {
        int idx = lowerText.indexOf(code);
        while (idx >= 0) {
            // 前一位是数字说明处在更长的数字内，跳过
            char before = idx > 0 ? lowerText.charAt(idx - 1) : 0;
            if (before >= '0' && before <= '9') {
                idx = lowerText.indexOf(code, idx + 1); continue;
            }
            // The window is clamped to the text. For "404" at index 30, it covers indexes 10 to
            // 52. A context word anywhere in that window counts, even if it is next to a different
            // number.
            int winStart = Math.max(0, idx - 20);
            int winEnd = Math.min(lowerText.length(), idx + code.length() + 20);
            String window = lowerText.substring(winStart, winEnd);
            for (String w : TECH_CONTEXT_WORDS) {
                if (window.contains(w)) return true;
            }
            idx = lowerText.indexOf(code, idx + 1);
        }
        return false;
    }

    // 快问快答题目位于同级插件 Sdf1_game 的数据目录下
    private File getQuizQuestionDir() {
        return new File(plugin.getDataFolder().getParentFile(), "Sdf1_game/快问快答/题目");
    }

    // 从 .md 题目文件读取题目与答案，答案可在同一行（表格）或下一行（"答案:"）
    private void loadQuizQuestions() {
        // This runs on the async timer. Readers on other threads can see empty or partly filled
        // collections until the loop finishes, which is why both are concurrent types.
        quizQuestions.clear();
        quizAnswerMap.clear();
        File dir = getQuizQuestionDir();
        if (!dir.isDirectory()) {
            plugin.getLogger().warning("[AI聊天] 快问快答题目目录不存在，题目检测未启用: " + dir.getAbsolutePath());
            return;
        }
        File[] files = dir.listFiles((d, n) -> n.endsWith(".md"));
        if (files != null && files.length != 0) {
            int qCount = 0;
            int aCount = 0;
            for (File f : files) {
                try {
                    List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);
                        String q = parseQuizQuestion(line);
                        if (q != null) {
                            quizQuestions.add(q);
                            qCount++;
                            String a = parseQuizAnswer(line);
                            if (a == null && i + 1 < lines.size()) {
                                a = parseQuizAnswer(lines.get(i + 1));
                            }
                            if (a != null) {
                                // If a question appears twice, the list keeps both copies and the
                                // map keeps the answer read last.
                                quizAnswerMap.put(q, a);
                                aCount++;
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[AI聊天] 读取题目文件失败: " + f.getName() + " " + e.getMessage());
                }
            }
            // 只在首次加载或题目数量/来源变化时打印日志
            String sig = qCount + "/" + aCount + "/" + dir.getAbsolutePath();
            // The signature holds only the counts and the path. A reload that changes file
            // contents but keeps the same counts logs nothing.
            if (lastQuizLoadSignature == null) {
                plugin.getLogger().info("[AI聊天] 快问快答题目已加载 " + qCount + " 条、答案 " + aCount
                        + " 条（来源: " + dir.getAbsolutePath() + "）");
                lastQuizLoadSignature = sig;
            } else if (!lastQuizLoadSignature.equals(sig)) {
                plugin.getLogger().info("[AI聊天] 快问快答题目已更新 " + qCount + " 条、答案 " + aCount
                        + " 条（来源: " + dir.getAbsolutePath() + "）");
                lastQuizLoadSignature = sig;
            }
            return;
        }
        plugin.getLogger().warning("[AI聊天] 快问快答题目目录无 .md 文件: " + dir.getAbsolutePath());
    }

    // 每 6000 tick 异步重载一次题目
    private void startQuizReloadScheduler() {
        // Cancelling first keeps at most one reload timer running when this is called again.
        stopQuizReloadScheduler();
        // 6000 ticks is 300 seconds at 20 ticks per second. The first run is also delayed by 6000
        // ticks.
        quizReloadTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                loadQuizQuestions();
            } catch (Exception e) {
                plugin.getLogger().warning("[AI聊天] 题目重载失败: " + e.getMessage());
            }
        }, 6000L, 6000L);
    }

    private void stopQuizReloadScheduler() {
        if (quizReloadTask != null && !quizReloadTask.isCancelled()) {
            quizReloadTask.cancel();
        }
        quizReloadTask = null;
    }

    // 支持表格行（取第一列）和 "1. 题目" 编号行两种格式
    private String parseQuizQuestion(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("答案:")) return null;
        String q = null;
        if (t.startsWith("|")) {
            // cols[0] is the empty text before the leading "|", so cols[1] is the first table
            // column. The header "问题" and the "---" separator row are rejected.
            String[] cols = t.split("\\|");
            if (cols.length >= 2) {
                q = cols[1].trim();
            }
            if (q == null || q.isEmpty() || q.equals("问题") || q.matches("-+")) return null;
        } else {
            Matcher m = Pattern.compile("^\\d+\\.\\s*(.+)$").matcher(t);
            if (m.matches()) {
                q = m.group(1).trim();
                // This strips a trailing "(n)" tag. For example, "3. 苦力怕怕什么(2)" becomes "苦力怕怕什么".
                q = q.replaceAll("\\(\\d+\\)\\s*$", "").trim();
            }
        }
        if (q != null && !q.isEmpty()) return normalizeQuizText(q);
        return null;
    }

    // 表格行取倒数第三列作为答案，或解析 "答案:" / "答案：" 行
    private String parseQuizAnswer(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return null;
        String a = null;
        if (t.startsWith("|")) {
            String[] cols = t.split("\\|");
            if (cols.length >= 5) {
                // The trailing "|" yields no column, because split drops trailing empty strings.
                // For "| Q | A | 5 | x |", the parts are ["", " Q ", " A ", " 5 ", " x "], and
                // length - 3 picks " A ".
                String cand = cols[cols.length - 3].trim();
                if (!cand.isEmpty() && !cand.matches("\\d+") && !cand.equals("答案")) {
                    a = cand;
                }
            }
        } else if (t.startsWith("答案:") || t.startsWith("答案：")) {
            a = t.replaceFirst("^答案[:：]", "").trim();
        }
        if (a != null && !a.isEmpty()) return normalizeQuizText(a);
        return null;
    }

    // 去掉空白、标点和符号，便于模糊比对
    private String normalizeQuizText(String s) {
        if (s == null) return null;
        // Stored questions and player text both pass through this, so a plain contains check
        // tolerates spacing and punctuation. For example, "苦力怕 怕什么？" becomes "苦力怕怕什么".
        return s.replaceAll("[\\s\\p{P}\\p{S}]", "");
    }

    // 先按完整题目匹配，再按题目关键短语匹配
    private String matchQuizQuestion(String text) {
        if (text == null || quizQuestions.isEmpty()) return null;
        String norm = normalizeQuizText(text);
        // Text made only of spaces and punctuation normalizes to empty. Without this check, it
        // would match any question.
        if (norm.isEmpty()) return null;
        // All full-question matches are tried before any key-phrase match. Within each pass, the
        // earliest question in load order wins.
        for (String q : quizQuestions) {
            if (!q.isEmpty() && norm.contains(q)) return q;
        }
        for (String q : quizQuestions) {
            String key = quizKeyPhrase(q);
            if (key != null && norm.contains(key)) return q;
        }
        return null;
    }

    private static final String[] QUIZ_QUESTION_SUFFIX_MARKERS = {
            "与什么", "和什么", "是什么", "叫什么", "用什么", "怎么", "如何",
            "为什么", "多少", "哪个", "哪些", "哪一种",
            "什么时候", "什么地方", "哪里", "谁", "下列",
            "以下", "哪一项", "哪一个", "是否", "要不要",
            "能不能"
    };

}
