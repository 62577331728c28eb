package Taltara;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Quiz handling: recognises quiz-style questions, matches remembered quiz answers
// against a player's text, and splits text into assertive sentences.
public class AIChatManager {
    /**
     * Keyed by question text; each value is the remembered answer for that question.
     */
    private final Map<String, String> quizAnswerMap = new ConcurrentHashMap<>();
    private final Map<String, String> quizContext = new ConcurrentHashMap<>();

    private final Map<String, String> quizCheatIntent = new ConcurrentHashMap<>();

    /**
     * Returns the longest text before any suffix marker, e.g. a marker found at index 7 gives a
     * 7-char prefix. A marker at index 0 or 1, or one not found (-1), is skipped. A best prefix
     * under 4 chars yields null.
     */
    private String quizKeyPhrase(String normalizedQuestion) {
        if (normalizedQuestion == null || normalizedQuestion.length() < 4) return null;
        String best = null;
        for (String suffix : QUIZ_QUESTION_SUFFIX_MARKERS) {
            int idx = normalizedQuestion.indexOf(suffix);
            if (idx < 2) {
                continue;
            }
            String prefix = normalizedQuestion.substring(0, idx);
            if (best == null || prefix.length() > best.length()) {
                best = prefix;
            }
        }
        if (best == null) {
            return null;
        }
        return best.length() >= 4 ? best : null;
    }

    private boolean isQuizStyleQuestion(String text) {
        if (text == null || text.isEmpty()) return false;
        // All whitespace is removed first, so option marks and blanks match however the player
        // spaced them.
        String compact = text.replaceAll("\\s+", "");
        if (compact.isEmpty()) return false;
        int optionHits = 0;
        String[] optMarks = {"A.", "B.", "C.", "D.", "E.", "F.", "A、", "B、", "C、", "D、", "E、", "F、", "A．", "B．", "C．", "D．", "A(", "B(", "C(", "D("};
        for (String m : optMarks) {
            if (compact.contains(m)) optionHits++;
        }
        // At least two distinct marks are needed: "A." plus "B." gives 2 hits, while a lone "A."
        // in ordinary text does not qualify.
        if (optionHits >= 2) return true;
        if (compact.contains("（ ）") || compact.contains("()") || compact.contains("___") || compact.contains("＿＿")
                || compact.contains("……") || compact.contains("【】") || compact.contains("【 】") || compact.contains("横线上")) {
            return true;
        }
        String[] styleWords = {
            "判断题", "填空题", "选择题", "问答题", "作文题", "阅读理解", "计算题", "简答题", "论述题",
            "多选题", "单选题", "完形填空", "默写题", "翻译题", "解答题", "分析题", "辨析题",
            "名词解释", "读后续写", "材料作文", "命题作文", "判断正误", "判断对错", "对错题",
            "简答", "论述", "作文"
        };
        for (String w : styleWords) {
            if (compact.contains(w)) return true;
        }
        if (compact.contains("为题") || compact.contains("写一篇") || compact.contains("命题作文")
                || compact.matches(".*不少于\\d+字.*") || compact.matches(".*\\d+字以上.*") || compact.contains("字左右")) {
            return true;
        }
        // Numbered item that ends with a question mark, e.g. "3.下列哪个正确？".
        if (compact.matches("^\\d+[.、．]\\s*\\S{2,}.*[？?]$")) {
            return true;
        }
        if (compact.contains("计算：") || compact.contains("计算:") || compact.contains("解方程") || compact.contains("解不等式")
                || compact.contains("化简：") || compact.contains("化简:") || compact.contains("求值：") || compact.contains("求值:")
                || compact.contains("下列各题") || compact.matches(".*\\d+[+\\-×÷*/]\\d+\\s*=.*")) {
            return true;
        }
        String[] multiWords = {
            "以下哪个", "下列哪个", "以下哪项", "下列哪项", "哪一项", "哪一个",
            "以下哪种", "下列哪种", "下列说法", "以下说法", "正确的是", "不正确的是",
            "说法正确", "说法错误", "下列正确", "以下正确"
        };
        for (String w : multiWords) {
            if (compact.contains(w)) return true;
        }
        boolean interrogative = compact.contains("？") || compact.contains("?");
        if (interrogative) {
            String[] askWords = {
                "什么是", "什么叫", "简述", "论述", "谈谈", "试述", "请说明", "请简述", "请论述",
                "请谈谈", "解释下列", "为什么说", "如何理解", "谈谈你的理解", "请分析",
                "请列举", "举例说明", "是什么意思"
            };
            for (String w : askWords) {
                if (compact.contains(w)) return true;
            }
        }
        if (interrogative) {
            String[] judgeWords = {
                "对吗", "对不对", "对么", "是不是", "是否正确", "正确吗", "是否成立", "这样说对",
                "对吗", "对不对", "对还是错", "是真是假", "这句话对", "说法对", "对吗？", "是否",
                "对否", "对吧", "是吗", "是不是吧", "是嘛"
            };
            for (String w : judgeWords) {
                if (compact.contains(w)) return true;
            }
        }
        if (compact.matches(".*是\\S{1,10}嘛.*") || compact.matches(".*是\\S{1,10}嘛\\??.*")) {
            return true;
        }
        // The "A or B" and bracketed-choice forms only count when the text reads as a question.
        boolean judgeCtx = interrogative || compact.contains("请回答") || compact.contains("对不对")
                || compact.contains("是否") || compact.contains("吗") || compact.contains("嘛");
        if (judgeCtx) {
            if (compact.matches(".*(是|叫)\\S{1,8}还是\\S{1,8}.*[？?].*")
                    || compact.matches(".*(是|叫)\\S{1,8}还是\\S{1,8}。?")) {
                return true;
            }
            if (compact.matches(".*【\\S{1,12}】\\s*(或不是|对不对|是不是|吗|嘛).*")
                    || compact.matches(".*请回答\\s*【\\S{1,12}】.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is a no-op. Remembered answers in quizAnswerMap are kept; only this player's intent and
     * context are dropped.
     */
    public void clearQuizCheatIntent(String playerName) {
        if (playerName == null) return;
        quizCheatIntent.remove(playerName);
        quizContext.remove(playerName);
    }

    /**
     * Returns the first remembered answer found in the player's text, or null. ConcurrentHashMap
     * has no fixed iteration order, so when several answers match, which one is returned is not
     * fixed.
     */
    private String matchQuizAnswer(String text, String playerName) {
        if (text == null || quizAnswerMap.isEmpty()) return null;
        String norm = normalizeQuizText(text);
        if (norm.isEmpty()) return null;
        List<String> pieces = splitAssertiveSentences(text);
        if (pieces == null || pieces.isEmpty()) return null;
        for (Map.Entry<String, String> e : quizAnswerMap.entrySet()) {
            String k = e.getValue();
            // One-char answers are never matched because they would appear in almost any text.
            if (k == null || k.length() < 2) continue;
            String question = e.getKey();
            final boolean numericAnswer = k.matches("\\d+");
            boolean shortLoose = !numericAnswer && k.length() <= 2 && ("不能".equals(k)
                    || "不会".equals(k) || "不可".equals(k) || "可以".equals(k)
                    || "是".equals(k) || "否".equals(k) || "能".equals(k)
                    || "不能".equals(k));
            boolean shortEntity = !numericAnswer && k.length() <= 2;
            // Whole-text check: succeeds when the player's normalized text appears inside the
            // answer.
            if (!numericAnswer && k.contains(norm)) return k;
            // Only assertive sentences are searched, so an answer inside a question or a hint
            // phrase is not taken as given.
            for (String raw : pieces) {
                String segNorm = normalizeQuizText(raw);
                if (segNorm.isEmpty()) continue;
                if (numericAnswer) {
                    // Digits and very short answers occur by chance, so the same sentence must
                    // also share a keyword with the question.
                    if (segNorm.contains(k) && hasQuestionContext(segNorm, question)) return k;
                } else if (shortEntity) {
                    if (segNorm.contains(k) && hasQuestionContext(segNorm, question)) return k;
                } else if (shortLoose) {
                    // short yes/no style answers are never taken from a sentence
                } else if (segNorm.contains(k)) {
                    // Common game words need question context too; without it the next sentence is
                    // tried.
                    if (isHighFreqGameWord(k) && !hasQuestionContext(segNorm, question)) continue;
                    return k;
                }
            }
        }
        return null;
    }

    private static boolean isHighFreqGameWord(String k) {
        if (k == null) return false;
        String t = k.trim();
        return "基岩".equals(t) || "屏障".equals(t) || "末影".equals(t) || "黑曜石".equals(t)
                || "烈焰".equals(t) || "潜影".equals(t) || "袭击".equals(t) || "袭击事件".equals(t)
                || "刷怪箱".equals(t) || "苦力怕".equals(t) || "末影龙".equals(t) || "下界".equals(t)
                || "末地".equals(t) || "红石".equals(t) || "音符盒".equals(t) || "附魔".equals(t)
                || "药水".equals(t) || "林地府邸".equals(t) || "雪屋".equals(t) || "沙漠神殿".equals(t)
                || "废弃矿井".equals(t) || "僵尸".equals(t) || "骷髅".equals(t) || "蜘蛛".equals(t)
                || "蜜蜂".equals(t) || "海豚".equals(t) || "乌龟".equals(t);
    }

    private boolean hasQuestionContext(String seg, String question) {
        if (seg == null || question == null) {
            return false;
        }
        String qNorm = normalizeQuizText(question);
        // Greedy runs of 2 to 6 Han characters: a run of 8 yields a 6-char keyword and then a
        // 2-char one.
        Matcher matcher = Pattern.compile("[\\u4e00-\\u9fa5]{2,6}").matcher(qNorm);
        while (matcher.find()) {
            String kw = matcher.group();
            // Generic words that appear in many questions are ignored as context.
            if ("掉落".equals(kw) || "经验".equals(kw) || "击败".equals(kw)
                    || "血量".equals(kw) || "被".equals(kw)) {
                continue;
            }
            if (seg.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    private List<String> splitAssertiveSentences(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        List<String> pieces = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Each terminator stays at the end of its piece. '.' also splits decimals: "3.5" becomes
        // "3." and "5".
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            cur.append(ch);
            if (ch == '。' || ch == '！' || ch == '？' || ch == '!' || ch == '?' || ch == '.'
                    || ch == ';' || ch == '；' || ch == '…' || ch == '\n') {
                pieces.add(cur.toString());
                cur.setLength(0);
            }
        }
        // A trailing piece without a terminator is still kept.
        if (cur.length() > 0) pieces.add(cur.toString());
        String[] markers = {"你猜", "猜猜", "你觉得", "你想想", "想一想", "思考一下", "试试看", "要不要",
                "对不对", "是不是", "可以吗", "好吗", "行不行", "能不能", "先别", "不急", "慢慢来",
                "回忆一下", "想想看", "你说呢", "提示你", "不能", "不可以", "没法"};
        for (String raw : pieces) {
            String seg = raw.trim();
            if (seg.isEmpty()) continue;
            char last = seg.charAt(seg.length() - 1);
            // Questions are dropped; only statements count as assertions.
            if (last == '？' || last == '?') continue;
            boolean guided = false;
            for (String m : markers) {
                if (seg.contains(m)) { guided = true; break; }
            }
            // Pieces containing a guiding or hedging phrase are dropped too.
            if (guided) continue;
            out.add(seg);
        }
        return out;
    }

    /**
     * The letter is captured in group 1 or 2. The lookahead rejects a letter followed by another
     * Latin letter, so "选AB" does not match at A.
     */
    private static final Pattern DIRECT_ANSWER_LETTER_PATTERN = Pattern.compile(
            "(?:答案|正确|应该选|应选|选择|选)\\s*[：:]?\\s*([A-Ea-e])(?![A-Za-z])|"
                    + "([A-Ea-e])\\s*(?:才对|没错|是正确|是答案|才是正确)");
    private static final Pattern DIRECT_ANSWER_TEXT_PATTERN = Pattern.compile(
            "(?:答案|正确答|正确答案|应填|应该填|要填|该填)\\s*[：:]\\s*\\S{1,40}|"
                    + "(?:答案|正确答|正确答案|应填|应该填|要填|该填)\\s*是(?!不是)\\s*\\S{1,40}");
    private static final Pattern DIRECT_ANSWER_JUDGE_PATTERN = Pattern.compile(
            "(?:这个|这句话|这个说法|此说法|该说法|这句话的)?(?:说法|句子|观点|表述|结论)\\s*(?:是|为)?\\s*(?:正确|错误|对的|错的|对的|错的)|"
                    + "答案\\s*[是：:]\\s*[√×✓✗]");
    private static final Pattern DIRECT_ANSWER_CONFIRM_PATTERN = Pattern.compile(
            "(?:对呀|对的|没错|是的|那?应该是|应该是)\\s*[，,]?\\s*(?:(?:那?就是|那是|是)\\s*)?\\S{1,20}|"
                    + "那?(?:就是|那是)\\s*\\S{1,20}\\s*(?:本风|嘛|吧|哦|呀|了)\\s*[！!。.]?", Pattern.CASE_INSENSITIVE);

}
