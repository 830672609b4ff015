package net.mivorio.dev524178.app498884;

/**
 * A Shoutcast (v1) server's status, read from its /7.html line
 * "current,status,peak,max,unique,bitrate,song title". empty() stands for no status and is one
 * shared instance, so it can be compared by identity.
 */
class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Parses the status line; null when it does not hold the seven fields.
     */
    static LoadResult parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    String getSongTitle() {
        return songTitle;
    }
}
