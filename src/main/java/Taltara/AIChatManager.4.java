package Taltara;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import java.util.Map;

public class AIChatManager {

    /**
     * 格式化 Persona JSON 为易读的文本描述
     */
    private String formatPersonaObject(JsonObject obj, String indent) {
        StringBuilder sb = new StringBuilder();

        // Entries are written in the object's iteration order, each starting with "key: " at the
        // current indent.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            JsonElement val = entry.getValue();

            sb.append(indent).append(key).append(": ");

            if (val.isJsonObject()) {
                // 嵌套对象，递归格式化
                sb.append("\n");
                sb.append(formatPersonaObject(val.getAsJsonObject(), indent + "  "));
            } else if (val.isJsonArray()) {
                sb.append("\n");
                JsonArray arr = val.getAsJsonArray();
                // Object elements get a bare "-" line and indent four spaces deeper; nested arrays
                // and null elements produce no output.
                for (JsonElement el : arr) {
                    if (el.isJsonObject()) {
                        sb.append(indent).append("  - \n");
                        sb.append(formatPersonaObject(el.getAsJsonObject(), indent + "    "));
                    } else if (el.isJsonPrimitive()) {
                        sb.append(indent).append("  - ").append(el.getAsString()).append("\n");
                    }
                }
            } else if (val.isJsonPrimitive()) {
                sb.append(val.getAsString()).append("\n");
            } else {
                // A JsonNull value leaves the key with an empty value.
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 从 persona JSON 对象中提取输出/语言字段
     */
    private String findOutputLanguage(JsonObject obj) {
        if (obj == null) return null;
        // Keys are tried in this order. The first one holding a primitive wins, and a
        // non-primitive value falls through to the next key.
        String[] keys = new String[]{"out", "输出", "输出言语", "输出语言", "output", "exit"};
        for (String k : keys) {
            if (obj.has(k)) {
                JsonElement el = obj.get(k);
                if (el != null && el.isJsonPrimitive()) {
                    return el.getAsString();
                }
            }
        }
        return null;
    }

    /**
     * 规范化语言名
     */
    private String normalizeLanguage(String raw) {
        if (raw == null) return "简体中文";
        // Lowercasing and dropping "_" and "-" make "zh_CN", "ZH-CN" and "zhcn" all match "zhcn".
        String v = raw.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "");
        switch (v) {
            case "chinese":
            case "cn":
            case "zhcn":
            case "zh":
            case "中国":
            case "china":
            case "简中":
            case "简体中文":
                return "简体中文";
            default:
                // Unrecognised names keep their original case.
                return raw.trim();
        }
    }

    /**
     * 判断文本是否像粤语或外语
     */
    private boolean looksLikeCantoneseOrForeign(String text) {
        if (text == null || text.isEmpty()) return false;
        String cantonese = "\u4fc2\u54a9\u7540\u4f62\u5605\u55ba\u4e5c\u5572\u5481\u5566\u5570\u35ce\u5497\u569f";
        int cantoneseCount = 0;
        int cjkCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fff') cjkCount++;
            if (cantonese.indexOf(c) >= 0) cantoneseCount++;
        }
        // Needs at least three marker characters making up more than 5% of the CJK count: 3 of 59
        // passes, 3 of 60 does not.
        if (cantoneseCount >= 3 && cjkCount > 0) {
            if ((double) cantoneseCount / (double) cjkCount > 0.05) return true;
        }
        // Text longer than five characters with none in U+4E00–U+9FFF counts as foreign, even if
        // it is only digits or punctuation.
        if (cjkCount == 0 && text.length() > 5) return true;
        return false;
    }

}
