package com.mivorio.dev137436.app239225;

/**
 * A SHOUTcast v1 server's status page (7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the server has a source (online). */
    public int serverStatus;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The one info that stands for "nothing known"; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Parses the comma list of the page body; null when it is not a status page. */
    static ShoutcastInfo parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }

    /** The title now playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
