/*
 * Base for plugin tests: before each test a new Host is built over a fresh temporary server
 * directory, and Main is loaded from the test classes' code location and enabled; the Host is shut
 * down after each test. Helpers read and write files under plugins/Taltara and fetch Main's
 * private fields by reflection.
 */
package Taltara;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** 每个测试：新的服务器目录，宿主按 plugin.yml 载入 Taltara.Main 并 onEnable。 */
abstract class HostTest {

    @TempDir
    File serverDir;
    Host host;
    Main main;

    /** 载入插件之前放置数据文件 */
    void beforeEnable() throws Exception {}

    @BeforeEach
    void start() throws Exception {
        host = new Host(serverDir);
        // Runs after the Host exists but before the plugin loads, so files a subclass writes here
        // are in place when Main enables.
        beforeEnable();
        main = (Main) host.load(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @AfterEach
    void stop() {
        host.shutdown();
    }

    File data(String path) {
        return new File(serverDir, "plugins/Taltara/" + path);
    }

    void write(String path, String text) throws Exception {
        File f = data(path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
    }

    /** Main 的私有字段（管理器实例） */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        java.lang.reflect.Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(main);
    }

    String read(String path) throws Exception {
        return Files.readString(data(path).toPath(), StandardCharsets.UTF_8);
    }
}
