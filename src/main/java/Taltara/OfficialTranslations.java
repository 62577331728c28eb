/*
 * Loads a bundled JSON map from item enum name to official Chinese name on first access and builds
 * the inverse map at the same time. Both public lookups go through names(), so the load happens
 * once, whichever lookup is used first. If the resource is missing, both maps stay empty.
 */
package Taltara;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 物品枚举名与 Minecraft 官方简体中文名的对照，数据随插件 jar 打包（official_translations.json），首次使用时读入。
 */
public class OfficialTranslations {
    private static Map<String, String> names;
    /**
     * Inverse map: one Chinese name can belong to several enum names, so each value is a list.
     */
    private static final Map<String, List<String>> reverse = new HashMap<>();

    private static Map<String, String> names() {
        if (names == null) {
            names = new HashMap<>();
            try (InputStream in = OfficialTranslations.class.getClassLoader().getResourceAsStream("official_translations.json")) {
                if (in != null) names = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>(){}.getType());
            } catch (IOException ignored) {}
            names.forEach((en, zh) -> reverse.computeIfAbsent(zh, k -> new ArrayList<>()).add(en));
        }
        return names;
    }

    public static String lookUp(String materialName) {
        return names().get(materialName);
    }

    public static Map<String, List<String>> reverseMap() {
        // Called only to trigger the load, since reverse is filled inside names().
        names();
        return reverse;
    }
}
