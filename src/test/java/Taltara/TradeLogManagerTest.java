/*
 * Exercises TradeLogManager inside the HostTest plugin harness. Orders and preferences are written
 * through the manager's methods. They are checked either through its getters or by reading its
 * SQLite file in the plugin data folder over JDBC. Tests that read the file directly shut the host
 * down first.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TradeLogManagerTest extends HostTest {

    /**
     * Looks the manager up again on each call, so the third test sees the instance created by its
     * own start().
     */
    TradeLogManager tl() throws Exception { return field("tradeLogManager"); }

    Connection db() throws Exception {
        // Opens a new connection on every call, and callers close it with try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + data("交易记录/shop_trades.db").getAbsolutePath());
    }

    /**
     * Flattens every row of a query into one string so whole tables can be compared with a single
     * List equality.
     */
    static List<String> rows(Connection c, String sql) throws Exception {
        List<String> r = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                // Puts a bar before every column but the first, so columns Steve, 钻石, 3 become
                // "Steve|钻石|3". StringBuilder writes a SQL NULL from getString as the word null.
                for (int i = 1; i <= n; i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                r.add(sb.toString());
            }
        }
        return r;
    }

    @Test
    void ordersRecordedAndClosed() throws Exception {
        TradeLogManager t = tl();
        t.recordNormalOrder("Steve", "钻石", 3, 10, 27, 10, "menu");
        t.recordNormalOrder(null, "面包", 1, 2, 2, 0, null);
        t.recordSecondHandOrder(7, "Steve", "Alex", "铁锭", 5, 100, 5, "BUYER", 105, 100);
        host.shutdown(); // onDisable → close()：WAL 并回主库
        assertFalse(data("交易记录/shop_trades.db-wal").exists());
        try (Connection c = db()) {
            // The second row expects empty text where buyer and source were passed as null, so a
            // stored SQL NULL would fail here.
            assertEquals(List.of("Steve|钻石|3|10|27|10|menu", "|面包|1|2|2|0|"),
                    rows(c, "SELECT buyer, item_name, amount, unit_price, total_bonds, discount_pct, source FROM normal_shop_orders ORDER BY id"));
            assertEquals(List.of("7|Steve|Alex|铁锭|5|100|5|BUYER|105|100"),
                    rows(c, "SELECT listing_id, buyer, seller, item_name, amount, price, fee, fee_mode, buyer_paid, seller_received FROM secondhand_orders"));
        }
    }

    @Test
    void prefsKeepEachOther() throws Exception {
        TradeLogManager t = tl();
        assertNull(t.getSellingPref("Steve"));
        // -1.0 is what the getter returns for a player who has no row at all.
        assertEquals(-1.0, t.getBuyerCreditMin("Steve"));
        t.setBuyerCreditMin("Steve", 3.5); // 新行默认 SELLER
        assertEquals("SELLER", t.getSellingPref("Steve"));
        t.setSellingPref("Steve", "BUYER");
        assertEquals("BUYER", t.getSellingPref("Steve"));
        // Changing the fee preference must leave the earlier credit threshold on the same row
        // untouched.
        assertEquals(3.5, t.getBuyerCreditMin("Steve"));
        t.setSellingPref("Alex", "BUYER"); // 新行门槛未设定
        assertEquals(-1.0, t.getBuyerCreditMin("Alex"));
    }

    @Test
    void oldDatabaseGetsCreditColumn() throws Exception {
        // Shuts the host down before deleting the files, so the database and its -wal and -shm
        // side files are not in use.
        host.shutdown();
        for (String s : new String[]{"", "-wal", "-shm"}) data("交易记录/shop_trades.db" + s).delete();
        try (Connection c = db()) {
            // Builds the table without any credit column, so start() has to add that column to an
            // existing database.
            c.createStatement().execute("CREATE TABLE player_selling_prefs (player_name TEXT PRIMARY KEY, fee_mode TEXT NOT NULL, updated_at INTEGER NOT NULL)");
            c.createStatement().execute("INSERT INTO player_selling_prefs VALUES ('Old', 'BUYER', 1)");
        }
        start();
        TradeLogManager t = tl();
        assertEquals("BUYER", t.getSellingPref("Old"));
        // A row that existed before the column was added reads back as unset.
        assertEquals(-1.0, t.getBuyerCreditMin("Old"));
        t.setBuyerCreditMin("Old", 2.0);
        assertEquals(2.0, t.getBuyerCreditMin("Old"));
        assertEquals("BUYER", t.getSellingPref("Old"));
    }
}
