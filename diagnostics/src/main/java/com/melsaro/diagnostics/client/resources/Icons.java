/*
 * Loads the client's images as resources next to this class once, while the class initializes, and
 * exposes them as shared constants, some alongside their raw resource URLs. Each icon constant
 * goes through loadFromResource, which resolves the name and hands the URL to loadFromURL.
 * loadFromURL keeps a locked map from URL to ImageIcon, so a name requested twice yields the same
 * instance. A missing or undecodable image logs a warning and leaves its constant null, so users
 * of these constants must handle null.
 */
package com.melsaro.diagnostics.client.resources;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A collection of commonly used icons.
 */
public abstract class Icons {

    /**
     * Must stay declared above every constant: static fields initialize in source order, and a
     * loadFromResource call made while this is still null would throw NullPointerException at the
     * synchronized block. Only successfully decoded icons are stored here, so a failed URL is
     * tried again on each request.
     */
    private static final Map<URL,ImageIcon> ICON_CACHE = new HashMap<URL,ImageIcon>();

    /**
     * Each constant is null if its resource is absent or cannot be decoded; a warning is logged,
     * and class initialization still completes.
     */
    public static final ImageIcon DIAGNOSTICS_LOGO  = loadFromResource("appcritic.gif");
    public static final ImageIcon HELP = loadFromResource("help.png");
    public static final ImageIcon PUBLISH = loadFromResource("publish.png");
    public static final ImageIcon METRICS = loadFromResource("oszillograph.png");
    public static final ImageIcon THREAD_TOOL = loadFromResource("thread.png");
    public static final ImageIcon LAYERS = loadFromResource("chart.png");
    public static final ImageIcon SERVER_REQUESTS = loadFromResource("server_client.png");
    public static final ImageIcon COLLECTIONS = loadFromResource("cubes_blue.png");
    public static final ImageIcon REMOVE = loadFromResource("remove.png");
    public static final ImageIcon OPEN_OUTSIDE = loadFromResource("window_new.png");
    public static final ImageIcon ALERT_24 = loadFromResource("alarmclock24x24.png");
    public static final ImageIcon ALERT_32 = loadFromResource("alarmclock32x32.png");
    public static final ImageIcon COMMENTS_32 = loadFromResource("note_edit32x32.png");
    public static final ImageIcon ALERT_DELETE = loadFromResource("alarmclock_delete.png");
    public static final ImageIcon ALERT_DELETE_32 = loadFromResource("alarmclock_delete_32x32.png");
    public static final ImageIcon COMMENTS_DELETE = loadFromResource("note_delete.png");
    public static final ImageIcon COMMENTS_DELETE_32 = loadFromResource("note_delete32x32.png");
    public static final ImageIcon HOSTS = loadFromResource("clients.png");
    public static final ImageIcon LOAD = loadFromResource("index_view.png");
    public static final ImageIcon PORTLETS = loadFromResource("cubes.png");
    public static final ImageIcon PROBE = loadFromResource("earth_view.png");
    public static final ImageIcon TRANSACTIONS = loadFromResource("environment_ok.png");
    public static final ImageIcon DELETE = loadFromResource("new.png");
    public static final ImageIcon HEAP = loadFromResource("heap.png");
    public static final ImageIcon DIAGNOSTICS_ICON = loadFromResource("diagnostics-icon.png");
    public static final ImageIcon DIAGNOSTICS_ICON_SMALL = loadFromResource("diagnostics-icon-small.png");
	public static final ImageIcon EXCLAIM = loadFromResource("exclaim.gif");
    public static final ImageIcon SQL = loadFromResource("sql.png");
    public static final ImageIcon GC = loadFromResource("gc.png");
    public static final ImageIcon DUMP = loadFromResource("dump.png");
    /**
     * The URL constants resolve the same names as the icons but bypass the cache and the warning,
     * so a missing resource leaves them null without any log entry.
     */
    public static final URL       DUMP_URL = Icons.class.getResource("dump.png");
    public static final URL       TIP_URL = Icons.class.getResource("tip.png");

    public static final ImageIcon REFRESH = loadFromResource("refresh.gif");
    public static final ImageIcon HOME = loadFromResource("home.gif");
    public static final ImageIcon TABLE = loadFromResource("table.png");
    public static final ImageIcon BARS = loadFromResource("bars.png");

    /**
     * These three constants are null, so any code using them must handle a null icon.
     */
    public static final ImageIcon SAP_BIG = null;
    public static final ImageIcon SAP_LITTLE= null;
    public static final ImageIcon SAP_SUPPORT= null;
    
    public static final URL LOGO_URL = Icons.class.getResource("mercury_logo_sml.png");
    public static final ImageIcon LOGO = loadFromResource("mercury_logo_sml.png");

    public static final URL LR_DIAMOND_URL = Icons.class.getResource("lr_diamond.png");
    public static final ImageIcon LR_DIAMOND = loadFromResource("lr_diamond.png");

    public static final URL HELP_URL = Icons.class.getResource("help.png");

    public static final ImageIcon HEADLINE    = loadFromResource("headline.png");

    public static final ImageIcon UP_ARROW    = loadFromResource("arrow_up.png");
    public static final ImageIcon DOWN_ARROW  = loadFromResource("arrow_down.png");
    public static final ImageIcon LEFT_ARROW  = loadFromResource("arrow_left.png");
    public static final ImageIcon RIGHT_ARROW = loadFromResource("arrow_right.png");

    public static final ImageIcon STATUS_NONE   = loadFromResource("status_none.gif");
    public static final ImageIcon STATUS_GRAY   = loadFromResource("status_gry.gif");
    public static final ImageIcon STATUS_GREEN  = loadFromResource("status_grn.gif");
    public static final ImageIcon STATUS_YELLOW = loadFromResource("status_yel.gif");
    public static final ImageIcon STATUS_RED    = loadFromResource("status_red.gif");
    /**
     * Declared as Icon rather than ImageIcon, so callers see only the painting and size methods.
     */
    public static final Icon CHANGE_PENDING = loadFromResource("change.png");
    
    public static final Icon CAN_SET_THRESHOLD = loadFromResource("thresholdable.png");
    

    public static final ImageIcon CLOSE = loadFromResource("close.png");
    public static final ImageIcon DEFAULT_SCREENS_GROUP = loadFromResource("Group_Default.png");
    public static final ImageIcon USER_SCREENS_GROUP    = loadFromResource("Group_UserScreens.png");
    public static final ImageIcon USER_SCREEN           = loadFromResource("Screen_User.png");
    public static final ImageIcon CREATE_NEW_SCREEN     = loadFromResource("window_add.png");
    public static final ImageIcon VIEW_SOURCE_SCREEN    = loadFromResource("window_edit.png");
    public static final ImageIcon SAVE_SCREEN           = loadFromResource("save_as.png");
    public static final ImageIcon DELETE_SCREEN         = loadFromResource("delete2.png");
    public static final ImageIcon RENAME_SCREEN         = loadFromResource("id_card_new.png");
    public static final ImageIcon CREATE_NEW_GROUP      = loadFromResource("star_yellow_add.png");

    public static final ImageIcon ZOOM_DOWN             = loadFromResource("zoomdown.gif");

    public static final ImageIcon ZOOM_OUT              = loadFromResource("zoom_out.png");
    public static final ImageIcon PAN_LEFT              = loadFromResource("media_step_back.png");
    public static final ImageIcon PAN_RIGHT             = loadFromResource("media_step_forward.png");

    public static final ImageIcon PAUSE                 = loadFromResource("media_pause.png");
    public static final ImageIcon PLAY                  = loadFromResource("media_play.png");
    public static final ImageIcon AUTO_SCALE_OFF        = loadFromResource("line-chart-shadow.png");
    public static final ImageIcon AUTO_SCALE_ON         = loadFromResource("line-chart.png");
    public static final ImageIcon NO_DATA_PENDING       = loadFromResource("server_client_ready.png");
    /**
     * Sixteen frames: the eight busy images listed twice in the same order. Because loadFromURL
     * caches by URL, entry i and entry i+8 are the same ImageIcon instance. For example, index 0
     * and index 8 both hold the busy_1 icon.
     */
    public static final Icon[]    DATA_PENDING = {
            loadFromResource("server_client_busy_1.png"),
            loadFromResource("server_client_busy_2.png"),
            loadFromResource("server_client_busy_3.png"),
            loadFromResource("server_client_busy_4.png"),
            loadFromResource("server_client_busy_5.png"),
            loadFromResource("server_client_busy_6.png"),
            loadFromResource("server_client_busy_7.png"),
            loadFromResource("server_client_busy_8.png"),
            loadFromResource("server_client_busy_1.png"),
            loadFromResource("server_client_busy_2.png"),
            loadFromResource("server_client_busy_3.png"),
            loadFromResource("server_client_busy_4.png"),
            loadFromResource("server_client_busy_5.png"),
            loadFromResource("server_client_busy_6.png"),
            loadFromResource("server_client_busy_7.png"),
            loadFromResource("server_client_busy_8.png")
        };
    
    /**
     * Reads an icon from the resource name specified using this
     * class's class loader.
     */
    public static ImageIcon loadFromResource(String resourceName) {
        // A relative name resolves against this class's package, so "help.png" becomes
        // com/melsaro/diagnostics/client/resources/help.png. A name with a leading slash would
        // resolve from the classpath root instead.
        URL  url = Icons.class.getResource(resourceName);
        // A missing resource produces null for the caller rather than an exception, which is what
        // lets the static constants above initialize even when files are absent.
        if (url == null) {
            Loggers.USER_INTERFACE.warning("Couldn't load resource " + resourceName);
            return null;
        }
        return loadFromURL(url);
    }

    /**
     * Returns the cached icon for this URL, loading and caching it on the first request. Unlike
     * loadFromResource, a null argument throws IllegalArgumentException instead of yielding null.
     */
    public static ImageIcon loadFromURL(URL url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        // The whole check, load and store runs under the map's lock, because HashMap is not
        // thread-safe. As a result, two threads asking for the same URL create only one icon, but
        // all icon loads are serialized.
        synchronized (ICON_CACHE) {
            ImageIcon icon = ICON_CACHE.get(url);
            if (icon == null) {
                // The ImageIcon(URL) constructor waits for the image to finish loading before
                // returning, so its size can be checked on the next line.
                icon = new ImageIcon(url);
                // ImageIcon reports a height of -1 when the image failed to load, so any negative
                // height is treated as a failure and the icon is not cached.
                if (icon.getIconHeight() >= 0) {
                    ICON_CACHE.put(url, icon);
                } else {
                    Loggers.USER_INTERFACE.warning("Unable to load icon from URL " + url);
                    icon = null;
                }
            }
            return icon;
        }
    }
}
