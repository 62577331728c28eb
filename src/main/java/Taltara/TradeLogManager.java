/*
 * Records shop purchases, second-hand sales and per-player selling preferences in one SQLite file,
 * through a single connection opened in the constructor. init creates the three tables, and a
 * failure there leaves ready false. From then on, every write method does nothing and every read
 * returns its default. Errors are logged and never thrown, so callers cannot tell whether a write
 * succeeded. The two preference setters each read the other column first and then rewrite the
 * whole row, so changing fee mode keeps the buyer threshold and the reverse.
 */
package Taltara;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 交易记录数据库 — shop_trades.db
 * 记录商店正常订单 + 二手交易
 */
public class TradeLogManager {

    private final Main plugin;
    private Connection db;
    /**
     * Only init sets this flag. Every public method except close checks it before touching db.
     */
    private boolean ready = false;

    public TradeLogManager(Main plugin) {
        this.plugin = plugin;
        // Because init runs inside the constructor, the connection is open or the manager is
        // disabled as soon as construction returns.
        init();
    }

    private synchronized void init() {
        try {
            // If the SQLite driver is missing, this throws, the outer catch sets ready to false
            // and the manager stays inert.
            Class.forName("org.sqlite.JDBC");
            File dir = new File(plugin.getDataFolder(), "交易记录");
            dir.mkdirs();
            File dbFile = new File(dir, "shop_trades.db");
            db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = db.createStatement()) {
                // Write-ahead logging lets reads run without waiting on writes to the same file.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("CREATE TABLE IF NOT EXISTS normal_shop_orders (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "buyer TEXT NOT NULL," +
                        "item_name TEXT NOT NULL," +
                        "amount INTEGER NOT NULL," +
                        "unit_price INTEGER NOT NULL," +
                        "total_bonds INTEGER NOT NULL," +
                        "discount_pct INTEGER DEFAULT 0," +
                        "source TEXT DEFAULT 'direct'," +
                        "created_at INTEGER NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS secondhand_orders (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "listing_id INTEGER NOT NULL," +
                        "buyer TEXT NOT NULL," +
                        "seller TEXT NOT NULL," +
                        "item_name TEXT NOT NULL," +
                        "amount INTEGER NOT NULL," +
                        "price INTEGER NOT NULL," +
                        "fee INTEGER DEFAULT 0," +
                        "fee_mode TEXT DEFAULT 'SELLER'," +
                        "buyer_paid INTEGER NOT NULL," +
                        "seller_received INTEGER NOT NULL," +
                        "created_at INTEGER NOT NULL)");
                // 玩家卖货手续费偏好
                st.execute("CREATE TABLE IF NOT EXISTS player_selling_prefs (" +
                        "player_name TEXT PRIMARY KEY," +
                        "fee_mode TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL," +
                        "buyer_credit_min REAL DEFAULT -1)");
                // 历史数据库补列（旧库没有 buyer_credit_min）
                try {
                    // On any table that already has the column, including those just created by
                    // the statement above, this throws and is deliberately swallowed. Only older
                    // tables that lack the column gain it.
                    st.execute("ALTER TABLE player_selling_prefs ADD COLUMN buyer_credit_min REAL DEFAULT -1");
                } catch (Exception ignore) { /* 列已存在，忽略 */ }
            }
            ready = true;
            plugin.getLogger().info("[交易记录] shop_trades.db 初始化完成: " + dbFile.getAbsolutePath());
        } catch (Exception e) {
            ready = false;
            plugin.getLogger().warning("[交易记录] 初始化失败: " + e.getMessage());
        }
    }

    // ===== 正常商店订单 =====

    public void recordNormalOrder(String buyer, String itemName, int amount,
                                   int unitPrice, int totalBonds, int discountPct, String source) {
        if (!ready) return;
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO normal_shop_orders (buyer, item_name, amount, unit_price, " +
                "total_bonds, discount_pct, source, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            // The NOT NULL text columns get "" instead of null, so a null argument does not make
            // the insert fail.
            ps.setString(1, nvl(buyer));
            ps.setString(2, nvl(itemName));
            ps.setInt(3, amount);
            ps.setInt(4, unitPrice);
            ps.setInt(5, totalBonds);
            ps.setInt(6, discountPct);
            ps.setString(7, nvl(source));
            // created_at stores epoch milliseconds, matching the second-hand table and the
            // preference timestamps.
            ps.setLong(8, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 正常订单写入失败: " + e.getMessage());
        }
    }

    // ===== 二手订单 =====

    public void recordSecondHandOrder(long listingId, String buyer, String seller,
                                       String itemName, int amount, int price,
                                       int fee, String feeMode, int buyerPaid, int sellerReceived) {
        if (!ready) return;
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO secondhand_orders (listing_id, buyer, seller, item_name, " +
                "amount, price, fee, fee_mode, buyer_paid, seller_received, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, listingId);
            ps.setString(2, nvl(buyer));
            ps.setString(3, nvl(seller));
            ps.setString(4, nvl(itemName));
            ps.setInt(5, amount);
            ps.setInt(6, price);
            ps.setInt(7, fee);
            // The mode is stored as given. "SELLER" is only the column default, used when the
            // value is omitted, not when an empty string is passed.
            ps.setString(8, nvl(feeMode));
            ps.setInt(9, buyerPaid);
            ps.setInt(10, sellerReceived);
            ps.setLong(11, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 二手订单写入失败: " + e.getMessage());
        }
    }

    // ===== 卖货手续费偏好 =====

    /** 读取玩家保存的手续费模式，返回 null 表示无记录 */
    public String getSellingPref(String player) {
        if (!ready || player == null) return null;
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT fee_mode FROM player_selling_prefs WHERE player_name = ?")) {
            ps.setString(1, player);
            try (ResultSet rs = ps.executeQuery()) {
                // player_name is the primary key, so at most one row can match.
                if (rs.next()) return rs.getString(1);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 读取偏好失败: " + e.getMessage());
        }
        return null;
    }

    /** 写入玩家的手续费模式 */
    public void setSellingPref(String player, String feeMode) {
        if (!ready || player == null || feeMode == null) return;
        try {
            // 保留已有 buyer_credit_min
            double oldMin = getBuyerCreditMin(player);
            // INSERT OR REPLACE swaps out the whole row, so any column not passed in would be
            // lost. That is why the old threshold is read first.
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT OR REPLACE INTO player_selling_prefs (player_name, fee_mode, buyer_credit_min, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, player);
                ps.setString(2, feeMode);
                ps.setDouble(3, oldMin);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 写入偏好失败: " + e.getMessage());
        }
    }

    /** 读取玩家设定的买家门槛，-1 表示未设定 */
    public double getBuyerCreditMin(String player) {
        // A value of -1 also comes back when the manager is disabled or the player is null, so
        // callers cannot tell these cases from a threshold that was never set.
        if (!ready || player == null) return -1.0;
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT buyer_credit_min FROM player_selling_prefs WHERE player_name = ?")) {
            ps.setString(1, player);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 读取买家门槛失败: " + e.getMessage());
        }
        return -1.0;
    }

    /** 写入玩家设定的买家门槛 */
    public void setBuyerCreditMin(String player, double min) {
        if (!ready || player == null) return;
        try {
            // 保留已有的 fee_mode，新行默认 SELLER
            String oldFee = getSellingPref(player);
            // A player with no row gets "SELLER", matching the column default used for
            // secondhand_orders.
            if (oldFee == null) oldFee = "SELLER";
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT OR REPLACE INTO player_selling_prefs (player_name, fee_mode, buyer_credit_min, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, player);
                ps.setString(2, oldFee);
                ps.setDouble(3, min);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[交易记录] 写入买家门槛失败: " + e.getMessage());
        }
    }

    /**
     * Maps null to "" for the NOT NULL text columns.
     */
    private static String nvl(String s) { return s == null ? "" : s; }

    public synchronized void close() {
        // Closing does not reset ready, so calls made after close still try to use the closed
        // connection and only log the resulting errors.
        try { if (db != null) db.close(); } catch (Exception ignored) {}
    }
}
