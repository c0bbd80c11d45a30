/*
 * Drives the plug-in through StandInServer: each test starts a server with the plugin.yml files,
 * feeds it console lines through run, and checks the text sent back, the messages logged under the
 * "Minecraft" logger and the rows left in MariaDB. The static connection db and the logged list
 * are opened once in connect and shared by all tests. Before each test, clean drops the three
 * tables, deletes the plugins folder and rewrites the library's config, so every start begins from
 * an empty database. The helpers q, entry and loginOf read and plant timelog rows directly, so
 * tests can set fixed times and compare the sums.
 */
package moc.PlaytimeTracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each command and event of the plug-in run as the server stand-in runs it, against MariaDB in
 * the database playtime_test, which the run creates; the working folder (target/server) holds
 * plugins/.
 */
class PlaytimeTrackerTest {
    /**
     * The database name ends the URL; connect adds createDatabaseIfNotExist only for its own
     * connection, while libConfig writes the bare URL, so the plug-in's connection needs connect
     * to have run first.
     */
    static final String DB = "jdbc:mariadb://localhost:3306/playtime_test";
    /**
     * Synchronized because the handler may be called from threads other than the test's; loggedHas
     * still locks it while streaming, since iterating a synchronized list is not locked by itself.
     */
    static final List<String> logged = Collections.synchronizedList(new ArrayList<>());
    static Connection db;
    StandInServer server;
    /**
     * Collects all that the server prints, to the console and to players; run resets it so each
     * call returns only its own lines.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @BeforeAll
    static void connect() throws Exception {
        // Root with an empty password, the same account that libConfig("") hands the plug-in.
        db = DriverManager.getConnection(DB + "?createDatabaseIfNotExist=true", "root", "");
        // Every record's raw message goes into logged, which loggedHas searches by substring.
        Logger.getLogger("Minecraft").addHandler(new Handler() {
            public void publish(LogRecord _r) {
                logged.add(_r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void clean() throws Exception {
        // Dropped rather than emptied, so each start has to create the tables and their columns
        // again.
        for (String t : List.of("PT_player", "PT_timelog", "PT_playerworldstats")) {
            db.createStatement().execute("DROP TABLE IF EXISTS " + t);
        }
        if (new File("plugins").exists()) {
            try (Stream<Path> s = Files.walk(Path.of("plugins"))) {
                // Reverse order puts each file before its folder, because File.delete fails on a
                // folder that still holds entries.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The library's config must exist before any start; its empty password matches the account
        // used in connect.
        libConfig("");
        logged.clear();
    }

    @AfterEach
    void stop() throws Exception {
        // Null when the test stopped the server itself, as
        // disableClosesOpenEntriesAndTheConnection does, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    static void libConfig(String _password) throws IOException {
        Files.createDirectories(Path.of("plugins/MOCDBLib"));
        // The password is single-quoted so YAML reads it as a string whatever it holds.
        Files.writeString(Path.of("plugins/MOCDBLib/config.yml"), "url: " + DB + "\nuser: root\npassword: '" + _password + "'\n");
    }

    void start(List<URL> _pluginymls) throws Exception {
        server = new StandInServer(_pluginymls);
        // Autoflush so printed text reaches sent as soon as it is written.
        server.out = new PrintStream(sent, true);
        server.start();
    }

    void start() throws Exception {
        // The list holds the library's plugin.yml and the plug-in's; enableRefuses picks the two
        // apart.
        start(StandInServer.pluginFiles());
    }

    void restart() throws Exception {
        // Same folders and database, so only what the plug-in stored survives into the new server.
        server.stop();
        start();
    }

    /** What the console lines sent to the console and to players. */
    String run(String... _lines) {
        sent.reset();
        for (String l : _lines) {
            server.run(l);
        }
        return sent.toString();
    }

    /**
     * Binds _args in order to the ? marks and returns the first column of the first row, or null
     * when no row matches.
     */
    static Object q(String _sql, Object... _args) throws Exception {
        PreparedStatement ps = db.prepareStatement(_sql);
        for (int i = 0; i < _args.length; i++) {
            ps.setObject(i + 1, _args[i]);
        }
        ResultSet rs = ps.executeQuery();
        return rs.next() ? rs.getObject(1) : null;
    }

    static boolean hasColumn(String _table, String _column) throws Exception {
        // Looks in information_schema for the connection's current database only, so tables of the
        // same name elsewhere do not count.
        return q("SELECT 1 FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?", _table, _column) != null;
    }

    static String text(URL _u) throws IOException {
        try (InputStream in = _u.openStream()) {
            // Read whole so the library's plugin.yml can be copied with its version line changed.
            return new String(in.readAllBytes());
        }
    }

    static boolean loggedHas(String _s) {
        synchronized (logged) {
            return logged.stream().anyMatch(l -> l.contains(_s));
        }
    }

    /** The id of the player's open timelog entry. */
    static int loginOf(String _player) throws Exception {
        // With no open entry q returns null, and unboxing that to int throws NullPointerException.
        return (Integer) q("SELECT id FROM PT_timelog WHERE player=? AND logouttime IS NULL", _player);
    }

    static void assertHas(String _out, String... _parts) {
        for (String p : _parts) {
            assertTrue(_out.contains(p), () -> "no '" + p + "' in:\n" + _out);
        }
    }

    @Test
    void enableWritesConfigCreatesTablesAndAddsDroppedColumnBack() throws Exception {
        start();
        assertTrue(loggedHas("has been enabled! v1.0"));
        assertEquals("# true writes debug lines to the server log\ndebug: false\n",
                Files.readString(Path.of("plugins/MOCPlaytimeTracker/config.yml")));
        // Three listeners registered means the plug-in enabled fully.
        assertEquals(3, server.listeners.size());
        String[] tables = {PlaytimeTracker.DB_PLAYERNAME, PlaytimeTracker.DB_WORLDLOGNAME, PlaytimeTracker.DB_WORLDSTATSNAME};
        String[][][] cols = {PlaytimeTracker.DB_PLAYERCOLS, PlaytimeTracker.DB_WORLDLOGCOLS, PlaytimeTracker.DB_WORLDSTATSCOLS};
        for (int t = 0; t < tables.length; t++) {
            for (String[] c : cols[t]) {
                assertTrue(hasColumn(tables[t], c[0]), c[0]);
            }
        }
        server.stop();
        // Dropping a column while the server is stopped makes the next enable find it missing and
        // add it back.
        db.createStatement().execute("ALTER TABLE PT_timelog DROP COLUMN counted");
        Files.writeString(Path.of("plugins/MOCPlaytimeTracker/config.yml"), "debug: true\n");
        start();
        assertTrue(loggedHas("column 'counted' in table 'PT_timelog' does not exists, so creating."));
        assertTrue(hasColumn("PT_timelog", "counted"));
        // This line is logged only when debug is on, so it shows that the rewritten config was
        // read.
        assertTrue(loggedHas("Loading all players from database."), "debug: true is read");
    }

    void assertRefused(String _why) {
        // Checks the reason, that enable was refused and no listener registered, then clears
        // logged so the next refusal in the same test is judged alone.
        assertTrue(loggedHas(_why), _why);
        assertTrue(loggedHas("is not enabled!"));
        assertFalse(loggedHas("has been enabled!"));
        assertTrue(server.listeners.isEmpty());
        logged.clear();
    }

    @Test
    void enableRefuses(@TempDir Path _dir) throws Exception {
        List<URL> all = StandInServer.pluginFiles();
        // The library's plugin.yml is the one whose path holds bukkit-standin; the other URL is
        // the plug-in's.
        URL lib = all.stream().filter(u -> u.getPath().contains("bukkit-standin")).findFirst().orElseThrow();
        URL plugin = all.stream().filter(u -> u != lib).findFirst().orElseThrow();

        // Without the library in the list, enable must refuse.
        start(List.of(plugin));
        assertRefused("Failed to find MOCDBLib");
        // "7" is below 8 and "x8" is not a number; both must give the same refusal.
        for (String version : List.of("7", "x8")) {
            Path yml = _dir.resolve(version + "/plugin.yml");
            Files.createDirectories(yml.getParent());
            Files.writeString(yml, text(lib).replace("version: 8", "version: " + version));
            // The library is listed first, but with the edited version.
            start(List.of(yml.toUri().toURL(), plugin));
            assertRefused("Requires MOCDBLib.jar of at least version 8");
        }
        // A folder under the old name alone makes enable refuse; it is deleted afterwards so the
        // next case is not refused for it too.
        Files.createDirectories(Path.of("plugins/PlaytimeTracker"));
        start();
        assertRefused("rename the directory in 'plugins' from 'PlaytimeTracker' to 'MOCPlaytimeTracker'");
        Files.delete(Path.of("plugins/PlaytimeTracker"));
        // With a wrong password getMineCraftDB logs "could not connect" and returns null.
        libConfig("wrong");
        start();
        assertRefused("could not connect");
    }

    @Test
    void disableClosesOpenEntriesAndTheConnection() throws Exception {
        start();
        run("join Ann");
        server.stop();
        // Nulled so stop in @AfterEach does not stop this server again.
        server = null;
        assertNotNull(q("SELECT logouttime FROM PT_timelog WHERE player=?", "Ann"));
        // sqlSafeQuery returns null when the query fails, so null shows that disable closed the
        // connection.
        assertNull(PlaytimeTracker.pt.dbconnector.sqlSafeQuery("SELECT 1"));
    }

    @Test
    void joinOpensAnEntryKeptAsTheLogin() throws Exception {
        start();
        run("join Ann");
        int id = loginOf("Ann");
        // Called directly so the player row is in the table now instead of after a periodic write.
        PlaytimeTracker.pt.writeDirtyPlayers();
        assertEquals(id, q("SELECT curlogin_id FROM PT_player WHERE name=?", "Ann"));
    }

    @Test
    void quitAndKickCloseTheEntry() throws Exception {
        start();
        // debugon comes before the kick so the kick's debug line is logged.
        run("join Ann", "join Bob", "playtime debugon", "quit Ann", "kick Bob");
        assertNotNull(q("SELECT logouttime FROM PT_timelog WHERE player=?", "Ann"));
        assertNotNull(q("SELECT logouttime FROM PT_timelog WHERE player=?", "Bob"));
        assertTrue(loggedHas("player Kicked: Bob"));
    }

    @Test
    void moveAddsTheDistanceToThatWorld() throws Exception {
        start();
        // The expected 17 is 5 from the origin to (3,4,0), by 3-4-5, plus 12 along z; distance is
        // kept per world, so world has none.
        run("join Ann nether", "move Ann 3 4 0", "move Ann 3 4 12");
        assertHas(run("playtime stats Ann nether"), "moved=17.00");
        assertHas(run("playtime stats Ann world"), "No data for world 'world' for 'Ann'");
    }

    @Test
    void placeAndBreakAreCounted() throws Exception {
        start();
        // "as Ann" runs the command as the player; stats without a name show the sender's own.
        assertHas(run("join Ann", "place Ann", "place Ann", "break Ann", "as Ann playtime stats"), "blocks( placed=2, destroyed=1)");
    }

    @Test
    void deathIsCounted() throws Exception {
        start();
        // The old "user" form must still answer, printing DEPRECATED with the stats.
        assertHas(run("join Ann", "die Ann", "as Ann playtime user"), "DEPRECATED", "died=1 ");
    }

    /**
     * Cancels every damage event, to show that a hit which is cancelled counts no kill.
     */
    public static class CancelDamage implements Listener {
        @EventHandler
        public void onDamage(EntityDamageEvent _e) {
            _e.setCancelled(true);
        }
    }

    @Test
    void onlyAKillingHitCountsAKill() throws Exception {
        start();
        // A mix of hits that do and do not kill, so only killing ones may add to the counts
        // checked below.
        run("join Ann", "join Bob", "hit Ann Bob 25", "hit Ann animal 5 5", "hit Ann squid 5 9", "hit Ann mob 20 25",
                "hit Ann mob 20 5", "hit Ann mob 0 5", "hit Ann Bob 19");
        // Put at index 0 so it runs ahead of the plug-in's listeners, which then see a cancelled
        // event.
        server.listeners.add(0, new CancelDamage());
        run("hit Ann mob 5 10");
        assertHas(run("playtime stats Ann world"), "killed( pvp=1, hostiles=1, friendly=2 )");
        // Bob's one death comes from the killing hit by Ann.
        assertHas(run("playtime stats Bob world"), "died=1 ");
    }

    @Test
    void periodicWriteIsLoadedBackAfterARestart() throws Exception {
        start();
        run("join Ann", "move Ann 0 0 12.75", "place Ann", "die Ann");
        // The stats are written by a periodic task, so the table is polled every half second for
        // up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        // 12.75 is exact in binary, so equals against the stored DOUBLE is reliable.
        while (!Double.valueOf(12.75).equals(q("SELECT moved FROM PT_playerworldstats WHERE player=?", "Ann"))) {
            assertTrue(System.currentTimeMillis() < end, "the writer did not run");
            Thread.sleep(500);
        }
        assertEquals(1, q("SELECT bplace FROM PT_playerworldstats WHERE player=?", "Ann"));
        // After the restart these values can only come from the table.
        restart();
        assertHas(run("playtime stats Ann world"), "died=1 ", "placed=1,", "moved=12.75");
    }

    @Test
    void sumShowsTheTotal() throws Exception {
        start();
        // A fresh login shows zero days, hours and minutes and 0 or 1 s, allowing for the clock to
        // tick during the run.
        assertTrue(run("join Ann", "as Ann playtime").matches("\\[to Ann] &eAnn +&f: +0 d +0 hrs +0 m +[01] s\n"));
        assertHas(run("playtime sum Ann"), "&eAnn ");
        assertHas(run("playtime sum Nobody"), "Unknown player");
    }

    @Test
    void timeIsCountedOnce() throws Exception {
        start();
        run("join Ann");
        int closed = entry("Ann", "2026-01-01 10:00:00", "2026-01-01 11:00:00");
        int stale = entry("Ann", "2026-01-02 10:00:00", null);
        // The closed hour is counted and marked; the open entry that is not the login is deleted.
        // Summing again still gives 1 hour, so counted entries are not added twice.
        assertTime(run("playtime sum Ann"), 1, 0);
        assertEquals(1, q("SELECT counted FROM PT_timelog WHERE id=?", closed));
        assertNull(q("SELECT id FROM PT_timelog WHERE id=?", stale), "an open entry that is not the login is deleted");
        assertTime(run("playtime sum Ann"), 1, 0);

        int login = loginOf("Ann");
        // Moving the login back 30 minutes makes the running session add 30 minutes while it stays
        // uncounted.
        PreparedStatement ps = db.prepareStatement("UPDATE PT_timelog SET logintime=logintime - INTERVAL 30 MINUTE WHERE id=?");
        ps.setInt(1, login);
        ps.execute();
        assertTime(run("playtime sum Ann"), 1, 30);
        assertTime(run("playtime sum Ann"), 1, 30);
        assertEquals(0, q("SELECT counted FROM PT_timelog WHERE id=?", login), "the running session is not stored");
        // Quitting closes and counts the login, and the total stays at 1:30 with no double count.
        assertTime(run("quit Ann", "playtime sum Ann"), 1, 30);
        assertEquals(1, q("SELECT counted FROM PT_timelog WHERE id=?", login));
        // recountall must rebuild the same total from all entries.
        assertTime(run("playtime recountall", "playtime sum Ann"), 1, 30);
        assertTime(run("playtime sum Ann"), 1, 30);
    }

    /**
     * Plants a timelog row; a null logout leaves it open. Returns the generated id.
     */
    static int entry(String _player, String _login, String _logout) throws Exception {
        PreparedStatement ps = db.prepareStatement("INSERT INTO PT_timelog (player, logintime, logouttime) VALUES (?,?,?)",
                PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1, _player);
        ps.setString(2, _login);
        ps.setString(3, _logout);
        ps.execute();
        ResultSet rs = ps.getGeneratedKeys();
        rs.next();
        return rs.getInt(1);
    }

    static void assertTime(String _out, int _hours, int _minutes) {
        // (?s) lets .* cross the newlines of earlier lines, so only the last line must match;
        // seconds are a single digit.
        assertTrue(_out.matches("(?s).*: +0 d +" + _hours + " hrs +" + _minutes + " m +[0-9] s\n"), _out);
    }

    @Test
    void lastonShowsTheLatestEntry() throws Exception {
        start();
        assertHas(run("join Ann", "playtime laston Ann"), "&6Ann last on&f: ", " &6still on");
        assertHas(run("quit Ann", "playtime laston Ann"), " &6off: &f");
        assertHas(run("playtime laston Nobody"), "Unknown for Nobody");
    }

    @Test
    void fullShowsLastonAndSum() throws Exception {
        start();
        assertTrue(run("join Ann", "as Ann playtime full").matches("\\[to Ann] &6Ann last on.* &6still on\n\\[to Ann] &eAnn .* s\n"));
    }

    @Test
    void lastonallShowsEachPlayersLatestLogin() throws Exception {
        start();
        // Three closed entries for Ann; lastonall must show only the latest, and Bob's open one as
        // still on, one line each.
        for (String day : List.of("2026-01-01", "2026-01-03", "2026-01-04")) {
            entry("Ann", day + " 10:00:00", day + " 11:00:00");
        }
        entry("Bob", "2026-01-02 10:00:00", null);
        String out = run("playtime lastonall");
        assertHas(out, "&6Ann last on&f: 2026-01-04 10:00:00 &6off: &f2026-01-04 11:00:00\n", "&6Bob last on&f: 2026-01-02 10:00:00 &6still on\n");
        assertEquals(2, out.lines().count());
    }

    @Test
    void sumallShowsEveryLoadedPlayer() throws Exception {
        start();
        // Bob has quit but is still listed, so sumall covers players loaded since start, not just
        // those online.
        String out = run("join Ann", "join Bob", "quit Bob", "playtime sumall");
        assertEquals(2, out.lines().count());
        assertHas(out, "&eAnn ", "&eBob ");
    }

    @Test
    void topRanksByTheCriteria() throws Exception {
        start();
        // Ann places 2 and Bob 1 in world, Cid 3 in nether; Ann dies twice, Bob once.
        run("join Ann", "join Bob", "join Cid nether", "place Ann", "place Ann", "place Bob", "place Cid", "place Cid", "place Cid",
                "die Ann", "die Ann", "die Bob");
        // Count 2 cuts the list after Cid and Ann; without a world the places of all worlds add
        // up.
        assertEquals("&6Top 2&f: &cplace\n&6==============================\n1) &eCid &fplace : 3.0\n2) &eAnn &fplace : 2.0\n",
                run("playtime top place 2"));
        assertHas(run("playtime top die"), "1) &eAnn &fdie : 2.0\n2) &eBob &fdie : 1.0\n");
        // Limited to world, Cid's places in nether drop out, so Ann and Bob lead.
        assertHas(run("playtime top place 5 world"), "&cplace world", "1) &eAnn &fplace : 2.0\n2) &eBob &fplace : 1.0\n3) &eCid");
        assertHas(run("playtime top nothing"), "ERROR: Unknown criteria 'nothing'");
        // A count that is not a number gives this error text.
        assertHas(run("playtime top place x"), "ERROR: Unknown criteria 'string for a number'");
        // Bob's minute is counted by sum before Ann's hour is planted; top with no criteria ranks
        // by online time.
        entry("Bob", "2026-01-01 10:00:00", "2026-01-01 10:01:00");
        run("playtime sum Bob");
        entry("Ann", "2026-01-01 10:00:00", "2026-01-01 11:00:00");
        assertHas(run("playtime top"), "&conline\n", "1) &eAnn ", "2) &eBob ", "3) &eCid ");
    }

    @Test
    void debugLinesGoOnAndOff() throws Exception {
        start();
        run("playtime debugon", "join Ann");
        assertTrue(loggedHas("player joined: Ann"));
        run("playtime debugoff", "join Bob");
        assertFalse(loggedHas("player joined: Bob"));
    }

    @Test
    void helpSendsTheUsage() throws Exception {
        start();
        assertHas(run("playtime help"), "/playtime top [criteria] [count] [world]");
    }

    @Test
    void anotherPluginAsksForTheTimeOnline() throws Exception {
        start();
        run("join Ann", "place Ann");
        // A five-second closed entry plus the seconds since the join give 5 or 6 s.
        entry("Ann", "2026-01-01 10:00:00", "2026-01-01 10:00:05");
        PlaytimeTracker pt = (PlaytimeTracker) server.getPluginManager().getPlugin("MOCPlaytimeTracker");
        // The time comes back in milliseconds.
        long seconds = pt.getTotalTimeOnline("Ann") / 1000;
        assertTrue(seconds == 5 || seconds == 6, "" + seconds);
        // -1 for a player never seen.
        assertEquals(-1, pt.getTotalTimeOnline("Nobody"));
    }

    @Test
    void permissions() throws Exception {
        start();
        run("join Ann", "join Bob");
        // Bob is not op, so he may not read another player's sum or laston.
        assertHas(run("as Bob playtime sum Ann"), "You don't have permission");
        assertHas(run("as Bob playtime laston Ann"), "You don't have permission");
        assertFalse(run("as Bob playtime stats Ann world").contains("Ann:world"));
        assertHas(run("as Bob playtime debugon"), "You don't have permissions for that");
        assertHas(run("as Bob playtime recountall"), "You don't have permissions for that");
        // Making Bob op lets the same command through.
        assertHas(run("op Bob", "as Bob playtime sum Ann"), "&eAnn ");
    }
}
