/*
 * Implements a Bukkit plugin that records how long each player is online and keeps per-world
 * counters, storing both through a connection from the MOCDBLib plugin in three tables: players, a
 * login/logout time log, and per-world stats. onEnable must run first: it sets the shared logger,
 * creates or extends the tables, registers the listeners, starts a repeating flush of changed
 * players and preloads every player found in the stats table into the name-keyed loggedinplayers
 * map. loginPlayer inserts a time log row and stores its generated id on the player, and
 * logoutPlayer stamps that row's logout time and resets the id to -1. _getTotalTimeOnline sums
 * closed rows not yet counted, marks them counted and folds them into the player's cached online
 * time, and the /playtime command handler reads all of this back. The static pt, log and
 * indebugmode fields are shared by the instance methods, the scheduled task and the static log
 * helpers.
 */
package moc.PlaytimeTracker;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import moc.MOCDBLib.DBConnector;
import moc.MOCDBLib.MOCDBLib;
import moc.MOCDBLib.MySQLLib;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The PlaytimeTracker plugin currently tracks how long a player has been
 * on your server.
 */

public class PlaytimeTracker extends JavaPlugin {
    /**
     * Orders rows whose element 0 is a boxed Double from largest to smallest by negating
     * Double.compare. For example, 5.0 against 3.0 gives 1, which becomes -1, so 5.0 sorts first.
     * Any other type in element 0 throws ClassCastException.
     */
    public class CustomComparator implements Comparator<ArrayList> {
        public int compare(ArrayList o1, ArrayList o2) {
            double p1 = (Double)o1.get(0);
            double p2 = (Double)o2.get(0);
            return (-1*Double.compare(p1, p2));
        }
    }
    
    /**
     * Constant names double as column names through toString(). onEnable walks values() and
     * DB_PLAYERCOLS with the same index, so the constants must stay in the same order and number
     * as the rows of that array.
     */
    public enum DB_PLAYER { 
        id,
        name,
        timesum,
        curlogin_id,
    }
    
    /**
     * Order must match DB_WORLDLOGCOLS row for row, because onEnable uses one loop index for both.
     * id is last, and onEnable gives it special handling when adding it to an existing table.
     */
    public enum DB_WORLDLOG {
        player,
        logintime,
        logouttime,
        counted,
        id,
    }
    
    /**
     * Order must match DB_WORLDSTATSCOLS row for row, for the same shared-index loop in onEnable.
     */
    public enum DB_WORLDSTATS {
        player,
        world,
        died,
        pk, hk, fk,
        bplace, bdestroy,
        moved,
    }
    
    

    /**
     * SQL column type fragments that createTableIfNotExistsString and createColumnInTable pair
     * with column names when building table definitions.
     */
    protected static String DB_INIT_VARCHAR = "varchar(50) NOT NULL";
    protected static String DB_INIT_INTEGER = "integer DEFAULT 0";
    protected static String DB_INIT_DOUBLE  = "double DEFAULT 0.0";
    protected static String DB_INIT_TIME    = "TIMESTAMP NULL default NULL";
    protected static String DB_INIT_BOOL    = "int(1) default 0"; // 0 is false, otherwise it's true.
    protected static String DB_INIT_KEY     = "int(10) NOT NULL AUTO_INCREMENT";
    protected static String DB_INIT_LONG    = "BIGINT DEFAULT 0";
    
    public static String DB_WORLDSTATSNAME         = "PT_playerworldstats";
    /**
     * Composite key of player and world, so the stats table holds one row per player per world.
     */
    public static String DB_WORLDSTATSKEYS   = DB_WORLDSTATS.player+","+DB_WORLDSTATS.world;
    public static String [][]DB_WORLDSTATSCOLS = {
        {DB_WORLDSTATS.player.toString(),DB_INIT_VARCHAR},
        {DB_WORLDSTATS.world.toString(),DB_INIT_VARCHAR},
        {DB_WORLDSTATS.died.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.pk.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.hk.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.fk.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.bplace.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.bdestroy.toString(),DB_INIT_INTEGER},
        {DB_WORLDSTATS.moved.toString(),DB_INIT_DOUBLE},
    };
    
    public static String DB_PLAYERNAME = "PT_player";
    public static String DB_PLAYERKEYS = "id";
    /**
     * curlogin_id defaults to -1, the same value logoutPlayer treats as "no open time log row".
     */
    public static String[][] DB_PLAYERCOLS = {
        {DB_PLAYER.id.toString(),DB_INIT_KEY},
        {DB_PLAYER.name.toString(),DB_INIT_VARCHAR},
        {DB_PLAYER.timesum.toString(),DB_INIT_INTEGER},
        {DB_PLAYER.curlogin_id.toString(),"integer DEFAULT "+(-1)},
    };
    
    public static String DB_WORLDLOGNAME = "PT_timelog";
    /**
     * id is the auto-increment key of the time log, and loginPlayer reads it back as the generated
     * key after each insert.
     */
    public static String DB_WORLDLOGKEYS = DB_WORLDLOG.id.toString();
    /**
     * Each row is one session: login time, a logout time that stays NULL while the session is
     * open, and a counted flag that _getTotalTimeOnline sets once the duration is in the player's
     * total.
     */
    public static String[][] DB_WORLDLOGCOLS = {
        {DB_WORLDLOG.player.toString(), DB_INIT_VARCHAR},
        {DB_WORLDLOG.logintime.toString(), DB_INIT_TIME},
        {DB_WORLDLOG.logouttime.toString(), DB_INIT_TIME},
        {DB_WORLDLOG.counted.toString(), DB_INIT_BOOL},
        {DB_WORLDLOG.id.toString(), DB_INIT_KEY},
    };

    
    /**
     * Static so the static DLOG can read it. It is loaded from the "debug" config key at enable
     * and flipped by the debugon/debugoff subcommands, and those changes are not written back to
     * the config.
     */
    protected static Boolean indebugmode = false;

    protected Timer t;

    /**
     * Players loaded so far, keyed by player name.
     */
    protected Hashtable<String,PlaytimePlayerStat> loggedinplayers;

	/** 
	 * Reference to mainserver for logging
	 */
	public static Logger log = null;

    /** 
     * Player listener
    **/
    private PlaytimeTrackerPlayerListener playerListener;
    
    /**
     * Entity listener
     */
    private PlaytimeTrackerEntityListener entityListener;
    
    /**
     * Block listener
     */
    private PlaytimeTrackerBlockListener blockListener;


    /** 
     * Database connector
     */
    public DBConnector dbconnector;

    /**
     * Minimum required MOCDBLib version.
     */
    protected int mocdblibreqver = 8;
    
    /** 
     * MOCDBLib object
     */
    protected MOCDBLib dbplugin;
    
    /**
     * Reference to ourself.
     */
    protected static PlaytimeTracker pt;

    /*============================================================================
     * Startup/Shutdown Section
     *===========================================================================*/
     
    /** 
     * Plugin enable event.
     */
    public void onEnable() {
        // Each later stage runs only while this is still true, so one failed check skips table
        // setup, listeners, the flush task and preloading.
        boolean isgood = true;
        PluginManager pm = this.getServer().getPluginManager();

        dbplugin = (MOCDBLib)pm.getPlugin("MOCDBLib");
        // The scheduled flush task reaches the plugin through this static reference, so it is set
        // before that task can run.
        pt = this;

        // Must be set before any LOG/WLOG/ELOG/DLOG call, because those static helpers write
        // through this field.
        log = Logger.getLogger("Minecraft");
    	
        if (dbplugin == null) {
            ELOG("Failed to find MOCDBLib.jar in plugins. We need this so go to bukkit and download it.");
            ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
            isgood = false;
        } else {
            PluginDescriptionFile pdf = dbplugin.getDescription();
            try {
                // The dependency's version must be a plain integer. A value such as "7" fails the
                // minimum of 8, and a non-integer string throws NumberFormatException and is
                // treated the same as too old.
                if (Integer.parseInt(pdf.getVersion()) < mocdblibreqver) {
                    ELOG("Requires MOCDBLib.jar of at least version "+mocdblibreqver+". Download the new one.");
                    ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
                    isgood = false;
                }
            } catch (NumberFormatException _e) {
                ELOG("Requires MOCDBLib.jar of at least version "+mocdblibreqver+". Download the new one.");
                ELOG("See http://dev.bukkit.org/server-mods/mocdblib/");
                isgood = false;
            }
        }

        // The path is relative to the server's working directory. If the directory exists,
        // enabling stops so data in it is not split from data in the plugin's own data folder.
        File f = new File("plugins"+File.separator+"PlaytimeTracker");
        if (isgood && f.exists()) {
            // we had an older data directory and we can't support loading up both copies.
            ELOG("Yo, read the following. MOCPlaytimeTracker is erroring out now...");
            WLOG("Hey, thanks for upgranding to a newer version of MOCPlaytimeTracker.");
            WLOG("I used a non-standard directory before they standardized the ");
            WLOG("configuration and I switch to being standardized now. However, to");
            WLOG("avoid you losing data. I'm stopping loading of the plugin for now.");
            WLOG("Here is how you fix it:");
            WLOG("1) rename the directory in 'plugins' from 'PlaytimeTracker' to 'MOCPlaytimeTracker'");
            WLOG("Ok, that's it. Cheers again.");
            WLOG("P.S. Do you think this warning message is long enough you'll notice it");
            WLOG("     in the log file before sending me a message on the forum? ;)");
            isgood = false;
        }

        if (isgood) {
            // A config.yml is written from the bundled default only when none exists yet.
            if (!new File(getDataFolder(), "config.yml").exists()) {
                LOG("Creating default config file.");
                saveDefaultConfig();
            }

            getConfig();
            // Bukkit's getBoolean returns false when the key is missing, so debug output stays off
            // unless the config enables it.
            indebugmode = getConfig().getBoolean("debug");
            
            // saveDefaultConfig leaves an existing config.yml in place, so this call does not
            // overwrite the settings just read.
            saveDefaultConfig();
            
            
            // A null connector sends the flow to the branch that clears isgood, and the plugin
            // then reports that it is not enabled.
            dbconnector = dbplugin.getMineCraftDB(getName(), log);

	        // The map is created before the preload loop, so getPlayerIfExists can cache each
	        // player it finds there.
	        loggedinplayers = new Hashtable<String, PlaytimePlayerStat>();
            
            if (dbconnector != null) {
                dbconnector.getProperty("tableid");

                // All three tables are created only if absent. Existing tables are left as they
                // are, which is why the MySQL branch below adds any missing columns one by one.
                dbconnector.updateSafeQuery(dbconnector.createTableIfNotExistsString(
                            DB_PLAYERNAME,DB_PLAYERCOLS,DB_PLAYERKEYS));
                dbconnector.updateSafeQuery(dbconnector.createTableIfNotExistsString(
                            DB_WORLDLOGNAME,DB_WORLDLOGCOLS,DB_WORLDLOGKEYS));
                dbconnector.updateSafeQuery(dbconnector.createTableIfNotExistsString(
                            DB_WORLDSTATSNAME,DB_WORLDSTATSCOLS,DB_WORLDSTATSKEYS));
                
                // for sqlite adding a primary key for an existing table is pretty 
                // painful, so there's only a little work that can be done for
                // upgraders. So only do this if they're using mysql.
                if (dbconnector.getDBType() == DBConnector.DBType.MySQL) {
                    // if we're there then we have a mysql database, if any of the
                    // columns don't exist in each table then we should add them
                    // with the correct settings.
                    
                    DB_WORLDSTATS[] dbws = DB_WORLDSTATS.values();
                    DB_WORLDLOG[] dbwl = DB_WORLDLOG.values();
                    DB_PLAYER[] dbpl = DB_PLAYER.values();
                    MySQLLib mysqldb = (MySQLLib)dbconnector;

                    // Index i reads both the enum constant and the matching row of DB_PLAYERCOLS,
                    // so a column is created with the type listed at the same position.
                    for (int i = 0; i < dbpl.length; i++) {
                        if (!mysqldb.checkForColumnInTable(dbpl[i].toString(), DB_PLAYERNAME)) {
                            WLOG("column '"+dbpl[i]+"' in table '"+DB_PLAYERNAME+"' does not exists, so creating.");
                            mysqldb.createColumnInTable(DB_PLAYERCOLS[i][0], DB_PLAYERCOLS[i][1], DB_PLAYERNAME);
                        }
                    }

                    // Same shared-index walk for the stats table, against DB_WORLDSTATSCOLS.
                    for (int i = 0; i < dbws.length; i++) {
                        if (!mysqldb.checkForColumnInTable(dbws[i].toString(), DB_WORLDSTATSNAME)) {
                            WLOG("column '"+dbws[i]+"' in table '"+DB_WORLDSTATSNAME+"' does not exists, so creating.");
                            mysqldb.createColumnInTable(DB_WORLDSTATSCOLS[i][0], DB_WORLDSTATSCOLS[i][1], DB_WORLDSTATSNAME);
                        }
                    }

                    for (int i = 0; i < dbwl.length; i++) {
                        if (!mysqldb.checkForColumnInTable(dbwl[i].toString(), DB_WORLDLOGNAME)) {
                            // The id column is an AUTO_INCREMENT column, and MySQL only accepts
                            // such a column when it is also a key. It is therefore added together
                            // with its primary key in one ALTER statement instead of through
                            // createColumnInTable.
                            if (dbwl[i].toString().equalsIgnoreCase(DB_WORLDLOG.id.toString())) {
                                // do something different since we already have a logintime, we just need a key
                                String sql = "ALTER TABLE "+DB_WORLDLOGNAME+
                                                        " ADD COLUMN "+DB_WORLDLOG.id+" "+DB_WORLDLOGCOLS[i][1]+
                                                        " , "+
                                                        " ADD PRIMARY KEY ("+DB_WORLDLOGKEYS+");";
                                WLOG("column '"+dbwl[i]+"' in table '"+DB_WORLDLOGNAME+"' does not exists, so creating as "+sql);
                                // The affected-row count from the ALTER is the only result checked
                                // here, and a count of 0 is only logged.
                                int rows = mysqldb.updateSafeQuery(sql);
                                if (rows == 0) {
                                    LOG("Failed it");
                                }

                            } else {
                                WLOG("column '"+dbwl[i]+"' in table '"+DB_WORLDLOGNAME+"' does not exists, so creating.");
                                mysqldb.createColumnInTable(DB_WORLDLOGCOLS[i][0], DB_WORLDLOGCOLS[i][1], DB_WORLDLOGNAME);
                            }
                        }
                    }
                } else {
                    WLOG("Warning: not checking individual tables with SQLITE databases. This may present issues for upgraders.");
                }

                // Listeners are registered only after the tables exist, so events that write
                // player data find their tables ready.
                playerListener = new PlaytimeTrackerPlayerListener();
                entityListener = new PlaytimeTrackerEntityListener();
                blockListener = new PlaytimeTrackerBlockListener();
                pm.registerEvents(playerListener, this);
                pm.registerEvents(entityListener, this);
                pm.registerEvents(blockListener, this);
                

                // Delay and period are both 200 ticks, which is every 10 seconds at Bukkit's usual
                // 20 ticks per second. The task runs off the main server thread and reads the same
                // loggedinplayers map that commands use.
                this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
                    public void run() {
                        pt.writeDirtyPlayers();
                    }
                }, 200L, 200L);

            } else {
                isgood = false;
            }
        }

        if (isgood) {
            DLOG("Loading all players from database.");
            // Every player with at least one stats row is loaded, so loggedinplayers holds offline
            // players too. The top, sumall and stats subcommands therefore cover more than the
            // players currently online.
            String sql = "SELECT DISTINCT("+DB_WORLDSTATS.player+") FROM "+DB_WORLDSTATSNAME;
            PreparedStatement ps = dbconnector.prepareStatement(sql);
            ResultSet rs = dbconnector.sqlQuery(ps);
            try {
                // The null check covers sqlQuery returning no result set, in which case nothing is
                // preloaded.
                while (rs != null && rs.next()) {
                    String pname = rs.getString(1);
                    DLOG("loading player from file: "+pname);
                    // this loads the player from the DB into memory.
                    getPlayerIfExists(pname);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        
        if (isgood) {
            pt = this;

            LOG("has been enabled! v"+getDescription().getVersion());
        } else {
            ELOG("is not enabled!");
        }
    }

    /**
     * Plugin disable event.
     */
    public void onDisable() {
        // Order matters here: open sessions are closed and changed players flushed while the
        // connection is still open, and the connection is closed last.
        if (dbconnector != null) {
            LOG("is now disabled!");
            this.logoutRemainingPlayers();
        
            dbconnector.closeConnection();
        }
    }


    // --- Commands
    public boolean onCommand(CommandSender _sender, Command _cmd, String _label, String[] _args) {
    // Stays false for any subcommand that matches no branch below. Bukkit then prints the usage
    // text from plugin.yml.
    boolean retval = false;
    String msg = "";

    // we know our plugin is enabled, otherwise this isn't getting called.

    if (indebugmode) {
        log.info("[PlaytimeTracker] command "+_cmd.getName()+" "+_args.length+" "+Arrays.toString(_args));
    }
        if (_cmd.getName().equalsIgnoreCase("playtime")) {
            // With exactly two arguments, such as "sum other", the named player is looked up and
            // the sender needs PlaytimeTracker.player. Any other count, including no arguments,
            // reports on the sender and needs PlaytimeTracker.self. Operators pass either check.
            if ((_args.length == 0) || _args[0].equalsIgnoreCase("sum")) {
                String chk = null;

                retval = true;
                if (_args.length == 2) {
                    if (_sender.hasPermission("PlaytimeTracker.player") || _sender.isOp()) {
                        chk = _args[1];
                    }
                } else {
                    if (_sender.hasPermission("PlaytimeTracker.self") || _sender.isOp()) {
                        chk = _sender.getName();
                    }
                }
                if (chk != null) {
	                // Unlike the stats subcommand, this also searches the database for players not
	                // yet in memory and caches them on a hit.
	                PlaytimePlayerStat pps = getPlayerIfExists(chk);

		            if (pps != null) {
                        // Element 1 of getPlaytimeString's result is the formatted line. Building
                        // it also marks the player's closed time log rows as counted.
                        msg = getPlaytimeString(chk,pps).get(1).toString();
                        _sender.sendMessage(msg);
                    } else {
                        _sender.sendMessage("Unknown player");
                    }
                } else {
                    _sender.sendMessage("You don't have permission (either PlaytimeTracker.player or .self).");
                }
            } else if (_args[0].equalsIgnoreCase("debugon")) {
                if (_sender.hasPermission("PlaytimeTracker.admin") || _sender.isOp()) {
                    indebugmode = true;
                    retval = true;
                    log.info("[PlaytimeTracker] debuggin is now on");
                } else {
                    _sender.sendMessage("You don't have permissions for that");
                }
            } else if (_args[0].equalsIgnoreCase("debugoff")) {
                if (_sender.hasPermission("PlaytimeTracker.admin") || _sender.isOp()) {
                    indebugmode = false;
                    retval = true;
                    log.info("[PlaytimeTracker] debuggin is now off");
                } else {
                    _sender.sendMessage("You don't have permissions for that");
                }
            } else if (_args[0].equalsIgnoreCase("recountall")) {
                // retval is set before the permission check, so a refused sender sees the refusal
                // message rather than the usage text.
                retval = true;
                if (_sender.hasPermission("PlaytimeTracker.admin") || _sender.isOp()) {
                    // Recounting works in three steps: stored totals go to zero, every time log
                    // row is marked uncounted, and each loaded player's cached online time is
                    // reset. The next total for a player then re-sums all of that player's closed
                    // sessions from scratch.
                    String sql1 = "UPDATE "+DB_PLAYERNAME+" SET "+DB_PLAYER.timesum+"=0;";
                    
                    dbconnector.updateSafeQuery(sql1);


                    String sql2 = "UPDATE "+DB_WORLDLOGNAME+" SET "+DB_WORLDLOG.counted+"=0;";
                    dbconnector.updateSafeQuery(sql2);
                    Iterator<Map.Entry<String,PlaytimePlayerStat>> it = loggedinplayers.entrySet().iterator();
                    while (it.hasNext()) {
                        PlaytimePlayerStat pps = it.next().getValue();
                        pps.updateOnlineTime(0L);
                    }
                } else {
                    _sender.sendMessage("You don't have permissions for that");
                }
            } else if (_args[0].equalsIgnoreCase("top")) {
                if (_sender.hasPermission("PlaytimeTracker.top") || _sender.isOp()) {
                    String extraverbage = "";
                    // Defaults: rank by total playtime, show 5 entries, and use no world filter.
                    String toptolist = "online";
                    String worldname = null;
                    int countsize = 5;
                    if (indebugmode) {
                        log.info("[PlaytimeTracker] here1");
                    }
                    ArrayList<ArrayList> alllist = new ArrayList();

                    if (_args.length > 1) {
                        toptolist = _args[1];
                    }
                    if (_args.length > 2) {
                        try {
                            // A non-numeric count replaces the criterion with a string that
                            // matches no branch. For example, "top place x" ends in "ERROR:
                            // Unknown criteria 'string for a number'".
                            countsize = Integer.valueOf(_args[2]);
                        } catch (NumberFormatException _e) {
                            toptolist = "string for a number";
                        }
                    }
                    if (_args.length > 3) {
                        worldname = _args[3];
                    }
                    
                    // Ranks every loaded player by total milliseconds. Each getPlaytimeString call
                    // also marks that player's closed sessions as counted and adds them to the
                    // player's cached time.
                    if (toptolist.equalsIgnoreCase("online")) {
                        retval = true;
                        Iterator<Map.Entry<String,PlaytimePlayerStat>> it = loggedinplayers.entrySet().iterator();
                        while (it.hasNext()) {
                            PlaytimePlayerStat pps = it.next().getValue();
                            // The total shown, running session and uncounted entries included.
                            ArrayList<Object> ptl = getPlaytimeString(pps.getPlayer(),pps);
                            // The Long total is widened to double and boxed as Double when added,
                            // which is the type CustomComparator casts element 0 to.
                            double st = (Long)ptl.get(0);
                            ArrayList<Object> al = new ArrayList<Object>();
                            al.add(st);
                            al.add(ptl.get(1));
                            alllist.add(al);
                        }
                    } else {
                        // looks like a world one.
                        extraverbage = "";
                        if (worldname != null) {
                            extraverbage = " "+worldname+extraverbage;
                        }

                        // we do this first to check for retval.
                        if (toptolist.equalsIgnoreCase("place")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("destroy")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("die")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("moved")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("pk")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("hk")) {
                            retval = true;
                        } else if (toptolist.equalsIgnoreCase("fk")) {
                            retval = true;
                        } else {
                            _sender.sendMessage("ERROR: Unknown criteria '"+toptolist+"'");
                        }

                        if (retval) {
                            Enumeration<PlaytimePlayerStat> e = loggedinplayers.elements();
                            while (e.hasMoreElements()) {
                                PlaytimePlayerStat pps = e.nextElement();
                                // worldname is null when no fourth argument was given. The value
                                // returned by getStat is then rounded to two decimals: 3.14159
                                // becomes 314.159, rounds to 314 and ends as 3.14.
                                double st = pps.getStat(toptolist,worldname);
                                st = Math.round(st*100.0)/100.0;
                                ArrayList<Object> al = new ArrayList<Object>();
                                al.add(st);
                                al.add("&e"+pps.getPlayer()+" &f"+toptolist+" : "+String.valueOf(st));
                                alllist.add(al);
                            }
                        }
                    }

                    if (retval) {
                        // Collections.sort is stable, so players with equal values keep the order
                        // in which the Hashtable handed them out, and that order is unspecified.
                        Collections.sort(alllist,new CustomComparator());
                        Iterator<ArrayList> it = alllist.iterator();
                        ArrayList<Object> longandmsg;
                        int icounter = 1;
                        // The header always shows the requested count, even when fewer players are
                        // listed below it.
                        _sender.sendMessage("&6Top "+countsize+"&f: "+"&c"+toptolist+extraverbage);
                        _sender.sendMessage("&6==============================");
                        // At most countsize lines are printed. A count of zero or less prints only
                        // the header.
                        while (it.hasNext() && (icounter <= countsize)) {
                            longandmsg = it.next();
                            _sender.sendMessage(icounter+") "+longandmsg.get(1));
                            icounter++;
                        }
                    }
                } else {
                    _sender.sendMessage("You don't have permission to PlaytimeTracker.top");
                }
            } else if (_args[0].equalsIgnoreCase("stats") || _args[0].equalsIgnoreCase("user")) {
                // "user" still runs the same code as "stats", after the deprecation notice.
                if (_args[0].equalsIgnoreCase("user")) {
                    _sender.sendMessage("DEPRECATED: use 'stats' instead of 'user'.");
                }
                String user, world;
                if (_args.length < 2) {
                    user = _sender.getName();
                } else {
                    user = _args[1];
                }
                
                // Without a world argument, a player sender's current world is used. The console
                // gets an empty world name instead.
                if (_args.length < 3) {
                    if (_sender instanceof Player) {
                        world = ((Player)_sender).getWorld().getName();
                    } else {
                        world = "";
                        _sender.sendMessage("You can't assume world from console");
                    }
                } else {
                    world = _args[2];
                }
                retval = true;

                boolean flag = false;
                // PlaytimeTracker.player allows looking up anyone. PlaytimeTracker.self allows
                // only the sender's own name, and only when the sender is a player. A sender who
                // passes neither check gets no message at all, and retval stays true.
                if (_sender.hasPermission("PlaytimeTracker.player") || _sender.isOp()) {
                    flag = true;
                } else if (_sender.hasPermission("PlaytimeTracker.self") || _sender.isOp()) {
                    if (_sender instanceof Player) {
                        Player pl = (Player)_sender;
                        if (pl.getName().equals(user)) {
                            flag = true;
                        }
                    }
                }

                if (flag) {
                    // From here on, flag means "data was found and shown" and drives the "No data"
                    // message below.
                    flag = false;
                    // This looks only in the in-memory map and never queries the database, so only
                    // players already loaded can be reported.
                    PlaytimePlayerStat pps = loggedinplayers.get(user);
                    if (pps != null) {
                        if (indebugmode) {
                            log.info("[PlaytimeTracker] player stats for "+user+" is "+pps.toString());
                        }
                        if (indebugmode) {
                            log.info("[PlaytimeTracker] player stats looking for world '"+world+"'");
                        }

                        if (pps.isWorld(world)) {
                            if (indebugmode) {
                                log.info("[PlaytimeTracker] world found");
                            }
                            flag = true;
                            PlaytimePlayerStatWorld ppsw = pps.getWorld(world);

                            msg = user+":"+world+
                                        ": died="+ppsw.died+
                                        " killed( pvp="+ppsw.pk+", hostiles="+ppsw.hk+", friendly="+ppsw.fk+" )";
                            _sender.sendMessage(msg);

                            msg = user+":"+world+": blocks( placed="+ppsw.bplace+", destroyed="+ppsw.bdestroy+")";
                            // Distance moved is a double, so it is formatted to two decimals while
                            // the other counters print as integers.
                            msg += "  moved="+String.format("%.2f",ppsw.moved);
                            _sender.sendMessage(msg);
                        } 
                    } else {
                        if (indebugmode) {
                            log.info("[PlaytimeTracker] player stats not found for "+user+". Are they logged in?");
                        }
                    }

                    if (!flag) {
                        _sender.sendMessage("[PlaytimeTracker] No data for world '"+world+"' for '"+user+"'.");
                    }
                    
                }
                
            } else if (_args.length == 1 && _args[0].equalsIgnoreCase("sumall")) {
                retval = true;
                if (_sender.hasPermission("PlaytimeTracker.all") || _sender.isOp()) {
                    // One line is printed per loaded player, and each getPlaytimeString call also
                    // folds that player's closed sessions into the cached total.
                    Iterator<Map.Entry<String,PlaytimePlayerStat>> it = loggedinplayers.entrySet().iterator();
                    while (it.hasNext()) {
                        PlaytimePlayerStat pps = it.next().getValue();
                        msg = getPlaytimeString(pps.getPlayer(),pps).get(1).toString();
                        _sender.sendMessage(msg);
                    }
                    retval = true;
                } else {
                    _sender.sendMessage("You don't have permission (PlaytimeTracker.all).");
                }
            } else if (_args.length == 1 && _args[0].equalsIgnoreCase("lastonall")) {
                retval = true;
                if (_sender.hasPermission("PlaytimeTracker.all") || _sender.isOp()) {
                    // Returns one row per player, that player's latest login, by player name.
                    // Columns 1 to 3 are read as player, login and logout.
                    String sql = "select * from (select *, row_number() over (partition by player order by logintime desc) n from PT_timelog) t where n=1 order by player;";
                    // The table name is written out literally here and matches DB_WORLDLOGNAME.
                    ResultSet rs = dbconnector.sqlSafeQuery(sql);
                    try {
                        while (rs.next()) {
                            // go through each one
                            msg = getOnOffStringMulti(rs.getString(1),rs.getString(2),rs.getString(3));
                            _sender.sendMessage(msg);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    retval = true;
                } else {
                    _sender.sendMessage("You don't have permission. (PlaytimeTracker.all)");
                }
            } else if (_args[0].equalsIgnoreCase("laston")) {
                String chk = null;

                if (indebugmode) { log.info("[PlaytimeTracker] laston1"); }
                // Same permission rule as "sum": two arguments name another player and need
                // .player, and any other count reports on the sender and needs .self. The debug
                // markers trace how far the branch got.
                if (_args.length == 2) {
                    if (indebugmode) { log.info("[PlaytimeTracker] laston1.1"); }
                    if (_sender.hasPermission("PlaytimeTracker.player") || _sender.isOp()) {
                        if (indebugmode) { log.info("[PlaytimeTracker] laston1.2"); }
                        chk = _args[1];
                    }
                    
                    if (indebugmode) { log.info("[PlaytimeTracker] laston2"); }
                } else {
                    if (_sender.hasPermission("PlaytimeTracker.self") || _sender.isOp()) {
                        if (indebugmode) { log.info("[PlaytimeTracker] laston3"); }
                        chk = _sender.getName();
                    }
                }
                if (chk != null) {
                    if (indebugmode) { log.info("[PlaytimeTracker] laston4"); }
                    // Only the latest time log row is read, so the answer reflects the most recent
                    // session.
                    msg = getOnOffString(chk);
                    if (indebugmode) { log.info("[PlaytimeTracker] laston5"); }
                    _sender.sendMessage(msg);
                    if (indebugmode) { log.info("[PlaytimeTracker] laston6"); }
                    retval = true;
                    if (indebugmode) { log.info("[PlaytimeTracker] laston7"); }
                } else {
                    _sender.sendMessage("You don't have permission (either PlaytimeTracker.player or .self).");
                }
            } else if (_args[0].equalsIgnoreCase("full")) {
                String chk = null;

                if (_args.length == 2) {
                    if (_sender.hasPermission("PlaytimeTracker.player") || _sender.isOp()) {
                        chk = _args[1];
                    }
                } else {
                    if (_sender.hasPermission("PlaytimeTracker.self") || _sender.isOp()) {
                        chk = _sender.getName();
                    }
                }
                if (chk != null) {
                    // Combines the laston line with the playtime line. The last-session line is
                    // sent even when the player turns out to be unknown to the stats lookup.
                    msg = getOnOffString(chk);
                    _sender.sendMessage(msg);
                    PlaytimePlayerStat pps = getPlayerIfExists(chk);
                    if (pps != null) {
                        msg = getPlaytimeString(chk,pps).get(1).toString();
                        _sender.sendMessage(msg);
                    } else {
                        _sender.sendMessage("Unknown player '"+chk+"'");
                    }
                    retval = true;
                } else {
                    _sender.sendMessage("You don't have permission (either PlaytimeTracker.player or .self).");
                }
            } else if (_args[0].equalsIgnoreCase("help")) {
                // if we return false it displays the usage in plugin.yml
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Returns a string for looking at the last logged in and out entry for a 
     * player. It only looks at the last thing in PT_timelog.
     * If the logout is null it assumes it's still on.
     */
    protected String getOnOffString(String _player) {
        // This default is returned unchanged only when reading the result throws SQLException.
        String retval = "Unknown for "+_player;
        String sql = "select player,logintime,logouttime from PT_timelog where player=? order by logintime desc limit 1;";
        ResultSet rs;
        PreparedStatement p = dbconnector.prepareStatement(sql);
        try {
            // If binding the name fails, the statement still runs with the parameter unset.
            p.setString(1,_player);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        rs = dbconnector.sqlQuery(p);
        try {
            if (rs.next()) {
                // The newest row comes first because of "order by logintime desc limit 1". With no
                // rows, getOnOffStringMulti gets null times and returns its "Unknown for" text.
                retval = getOnOffStringMulti(rs.getString(1),rs.getString(2),rs.getString(3));
            } else {
                retval = getOnOffStringMulti(_player,null,null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return retval;
    }

    /**
     * Formats a pretty string based on the name, login and logout of a log.
     */
    protected String getOnOffStringMulti(String _player, String _laston, String _lastoff) {
        // Three outcomes: with no login time the result is "Unknown for p". With a login L and no
        // logout it is "&6p last on&f: L &6still on". With both, the logout follows after " &6off:
        // &f".
        String retval = "Unknown for "+_player;
        if (_laston != null) {
            retval = "&6"+_player+" last on&f: "+_laston;
            if (_lastoff != null) {
                retval += " &6off: &f"+_lastoff;
            } else {
                retval += " &6still on";
            }
        }
        return retval;
    }

    /**
     * Returns either an empty list, when the total is -1, or two elements: the total as a Long in
     * milliseconds, used for sorting, and the formatted line.
     */
    protected ArrayList<Object> getPlaytimeString(String _player, PlaytimePlayerStat _pps) {
        ArrayList<Object> retval = new ArrayList<Object>();
        long totaltime = _getTotalTimeOnline(_player,_pps);
        if (totaltime != -1) {
	        StringBuilder sb = new StringBuilder();
	        Formatter f = new Formatter(sb, Locale.US);
	        // The name is left-aligned in 12 characters and cut at 11. Hours, minutes and seconds
	        // are remainders of the full conversions: 90061000 ms gives 1 d, 25 % 24 = 1 hrs, 1501
	        // % 60 = 1 m and 90061 % 60 = 1 s.
	        f.format("&e%-12.11s&f: %5d d  %2d hrs  %2d m  %2d s",_player, 
		            TimeUnit.MILLISECONDS.toDays(totaltime),
		            TimeUnit.MILLISECONDS.toHours(totaltime) % 24,
		            TimeUnit.MILLISECONDS.toMinutes(totaltime) % 60,
		            TimeUnit.MILLISECONDS.toSeconds(totaltime) % 60);
	        
    	    // we assume that the first entry is a long value for the milliseconds
    	    // which can be used for sorting.
    	    retval.add(totaltime);
    	    retval.add(sb.toString());
        }
        return retval;
    }

    /**
     * Returns -1 when the player is neither in memory nor found by lookForPlayer.
     */
    public long getTotalTimeOnline(String _player) {
        long retval = -1;
        PlaytimePlayerStat pps = getPlayerIfExists(_player);
        if (pps != null) {
            retval = _getTotalTimeOnline(_player,pps);
        }
        return retval;
    }
    
    /**
     * Adds up the not yet counted PT_timelog entries of a player, marks them
     * as counted and returns the total time online in milliseconds.
     */
    protected long _getTotalTimeOnline(String _player, PlaytimePlayerStat _pps) {
        // The UPDATE grows one " ID=n" clause per closed row, joined by " OR ", and runs only when
        // at least one row was added.
        String crossoff = "UPDATE "+DB_WORLDLOGNAME+" SET "+DB_WORLDLOG.counted+"=true WHERE ";
        boolean anychange = false;

        long retval = -1;
        long diff;
        long lastdiff;
        
        Timestamp t1,t2;
        
        // Only rows of this player still flagged counted=0 are read, so each closed session is
        // added to the cached total once.
        String sql = "SELECT "+DB_WORLDLOG.logintime+","+DB_WORLDLOG.logouttime+","+
                                DB_WORLDLOG.id+" FROM "+DB_WORLDLOGNAME+" WHERE "+
                                DB_WORLDLOG.player+"=? AND "+DB_WORLDLOG.counted+"=0;";
                
        PreparedStatement p = dbconnector.prepareStatement(sql);
        try {
            p.setString(1,_player);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }


        ResultSet rs = dbconnector.sqlQuery(p);

        try
        {
            diff = 0;
            lastdiff = 0;
            while (rs.next()) {
                lastdiff = 0;
                
                try {
                    // A missing login time falls back to the epoch, which can only make this row's
                    // span longer or keep it from looking reversed.
                    t1 = dbconnector.getTimestamp(rs, 1);
                } catch (NullPointerException _n) { 
                    t1 = new Timestamp(0L); 
                }
                try {
                    t2 = dbconnector.getTimestamp(rs, 2);
                    // if t2 is null, then we assume they're still on between
                    // now and t1.
                    if (t2 == null) {
                        t2 = new Timestamp(0L);
                    }
                } catch (NullPointerException _n) { 
                    // this will cause t2 to be before t1.
                    t2 = new Timestamp(0L); 
                }

                // A logout before the login normally means the logout is NULL and was replaced by
                // the epoch. Such a row is either the player's open session or a broken row.
                if (t2.before(t1)) {
                    // The row is the open session only if its id equals the login entry stored on
                    // the player by loginPlayer.
                    if (_pps.getLoginEntry() == rs.getInt(DB_WORLDLOG.id.toString())) {
                        // the problem here is that between the last time we 
                        // check and now. The DB might have updated the 
                        // logouttime. We need to deal with this.
                        ResultSet rrs = dbconnector.sqlSafeQuery("select CURRENT_TIMESTAMP;");
                        rrs.next();
                        t2 = dbconnector.getTimestamp(rrs,1);
                        rrs.close();
                        // The running session goes into lastdiff and is never added to the cached
                        // time or marked counted, so it is recomputed on every call while the
                        // session is open.
                        lastdiff = Math.abs(t2.getTime() - t1.getTime());
                    } else {
                        // not the current login, so the entry is broken.
                        healBadTimelogEntry(rs.getInt(DB_WORLDLOG.id.toString()));
                    }
                } else {
                    // Calculate the times from t1 to t2.
                    diff += Math.abs(t2.getTime() - t1.getTime());
                    
                    if (anychange) {
                        crossoff += " OR ";
                    }
                    
                    anychange = true;
                    crossoff += " ID="+rs.getInt(DB_WORLDLOG.id.toString());
                }
            }
            p.close();
            // Worked case: cached 3600000 ms, one closed row of 600000 ms and an open session of
            // 120000 ms returns 4320000 ms, while the cache becomes 4200000 ms.
            retval = diff+lastdiff+_pps.getOnlineTime();
            
            if (anychange) {
                // there was actually a change, so mark those entries as counted. Entries left
                // unmarked are summed again next time, so they are not stored now.
                if (dbconnector.updateSafeQuery(crossoff) == 0) {
                    // When the UPDATE reports no rows, the closed spans are left out of the cache.
                    // Their rows stay uncounted and are summed again on the next call.
                    diff = 0;
                }
            }
            _pps.updateOnlineTime(diff+_pps.getOnlineTime());
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        
        return retval;
    }
    
    /**
     * A timelog entry that ends before it starts is invalid, so delete it
     * from the database.
     */
    private void healBadTimelogEntry(int _id) {
        // The id is an int, so it is concatenated directly into the DELETE statement. Exactly one
        // deleted row is expected, and any other count is logged as a warning.
        String sql = "DELETE FROM "+DB_WORLDLOGNAME+" WHERE "+DB_WORLDLOG.id+"="+_id;
        DLOG("healing bad timelog entyr "+_id);
        int r = dbconnector.updateSafeQuery(sql);
        if (r != 1) {
            WLOG("Unable to delete a bad entry of "+_id+" in '"+DB_WORLDLOGNAME+"' with '"+sql+"'");
        }
    }

    /**
     * Called every 10 seconds from the scheduled task and once more from logoutRemainingPlayers at
     * disable. Only players reporting isDirty() are written.
     */
    public void writeDirtyPlayers() {
        Enumeration<PlaytimePlayerStat> e = loggedinplayers.elements();
        while (e.hasMoreElements()) {
            PlaytimePlayerStat ps = e.nextElement();
            if (ps.isDirty()) {
                ps.writeToDB();
            }
        }
    }

    /**
     * Called when the plugin is disabled to write the logout times of all
     * players still logged in.
     */
    public void logoutRemainingPlayers() {
        // Every loaded player is passed to logoutPlayer, including offline players preloaded at
        // enable. Those have no open row and only produce the "never logged in" warning.
        Enumeration<String> e = loggedinplayers.keys();
        while (e.hasMoreElements()) {
            logoutPlayer(e.nextElement());
        }
        // The last changes are written before the old map is dropped, so every logged-out player is
        // loaded fresh next time.
        writeDirtyPlayers();
        loggedinplayers = new Hashtable<String, PlaytimePlayerStat>();

    }
    
    /**
     * Closes the player's open time log row using the CURRENT_TIMESTAMP of the database.
     */
    protected void logoutPlayer(String _playername) {
        DLOG("logout player "+_playername);
        PlaytimePlayerStat pps = getPlayerIfExists(_playername);
        if (pps == null) {
            WLOG("trying to logout a player not loaded... odd... loading from disk");
            // getPlayer creates and caches a fresh stats object when the database has no record,
            // so pps is never null past this point.
            pps = getPlayer(_playername);
        }

        if (pps.getLoginEntry() == -1) {
            WLOG("Hmm, player "+_playername+" was never logged in, so can't log them out.");
        } else {
            String sql = "UPDATE "+DB_WORLDLOGNAME+" SET "+DB_WORLDLOG.logouttime+
                        "=CURRENT_TIMESTAMP WHERE "+DB_WORLDLOG.player+"=? and "+
                        DB_WORLDLOG.id+"=?;";
            PreparedStatement ps = dbconnector.prepareStatement(sql);

            try {
                ps.setString(1, _playername);
                ps.setInt(2, pps.getLoginEntry());
                
                // Matching on both name and id closes exactly the row that loginPlayer created,
                // and any other affected count is logged.
                int rows = dbconnector.updateQuery(ps);
                if (rows != 1) {
                    WLOG("logging out player "+_playername+" caused "+rows+" updates.");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The login entry is cleared even when the update failed or touched an unexpected
            // number of rows, so the next logout finds no open session.
            pps.setLoginEntry(-1);
        }
    }

    /**
     * Finds a player and returns an object for them, but if they don't 
     * exist it will return null.
     */
    public PlaytimePlayerStat getPlayerIfExists(String _player) {
        // The in-memory map is checked first, and the database is searched through lookForPlayer
        // only on a miss. Misses are not cached, so an unknown name is searched again on every
        // call.
        PlaytimePlayerStat retval = loggedinplayers.get(_player);
        if (retval == null) {
            // we haven't loaded it in yet so, let's look for it.
            retval = PlaytimePlayerStat.lookForPlayer(_player);
            if (retval != null) {
                loggedinplayers.put(_player,retval);
            }
        }
        return retval;
    }

    /**
     * Tries to find the player, if they don't exist it's gonna add them.
     */
    public PlaytimePlayerStat getPlayer(String _player) {
        // A player missing from both memory and database gets a new stats object bound to the
        // current connector, cached under the given name.
        PlaytimePlayerStat retval = getPlayerIfExists(_player);
        if (retval == null) {
            // we tried... and we failed, so lets add them i guess.
            retval = new PlaytimePlayerStat(_player,dbconnector);
            loggedinplayers.put(_player, retval);
        }
        return retval;
    }

    /**
     * This will log in a player to the 'time log' database and keep
     * the return for future references.
     */
    public void loginPlayer(String _player) {
    // The login time comes from the database clock, and logouttime stays NULL and counted stays 0
    // by their column defaults. Single quotes in the name are doubled for the SQL literal, so a'b
    // is written as 'a''b'.
    String sql = "insert into "+DB_WORLDLOGNAME+
                    " ("+DB_WORLDLOG.player+","+DB_WORLDLOG.logintime+
                    ") values('"+_player.replace("'", "''")+"',CURRENT_TIMESTAMP);";

    DLOG("inserting login as '"+sql+"'");
    // The returned result set holds the generated keys, and column 1 is the new row's
    // auto-increment id.
    ResultSet result = dbconnector.updateSafeQueryAndKeys(sql);
        try {
            if (result != null && result.next()) {
                int loginentry = result.getInt(1);
                // now we want to update the player.
                PlaytimePlayerStat pps = getPlayer(_player);
                // Stored on the player so logoutPlayer and _getTotalTimeOnline can find this open
                // row again. getPlayer creates the player if needed.
                pps.setLoginEntry(loginentry);
            } else {
                ELOG("Unable to login player '"+_player+"'");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*============================================================================
     * General Utility Functions
     *===========================================================================*/

    /**
     * if indebugmode is true, logs _s to Minecraft with prefix "[MOCPlaytimeTracker]"
     */
    public static void DLOG(String _s) {
        // indebugmode is read on every call, so toggling debug takes effect immediately without a
        // restart.
        if (indebugmode) {
            LOG(_s);
        }
    }

    /**
     * logs _s to Minecraft with prefix "[MOCPlaytimeTracker]"
     */
    public static void LOG(String _s) {
        // log stays null until onEnable sets it, so these helpers must not be called before the
        // plugin is enabled.
        log.info("[MOCPlaytimeTracker] "+_s);
    }
    
    /** 
     * logs warning _s to Minecraft with prefix "[MOCPlaytimeTracker]"
     */
    public static void WLOG(String _s) {
        log.warning("[MOCPlaytimeTracker] "+_s);
    }
    
    /**
     * logs an error _s to Minecraft with prefix "[MOCPlaytimeTracker]"
     */
    public static void ELOG(String _s) {
        log.severe("[MOCPlaytimeTracker] "+_s);
    }
}
