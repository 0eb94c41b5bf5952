package com.obvilin.arijitsinghbest2019;

/**
 * What the track info dialog shows about a stream or a file: the song title and, for a live
 * stream, the numbers of the server's 7.html status page. empty() is one shared instance that
 * callers compare by identity to mean "nothing to show".
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    // never null
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Metadata with only a song title, as read from a file's tags. A null or empty title has
     * nothing to say and gives empty().
     */
    static StreamMetadata withTitle(String title) {
        if (title == null || title.trim().length() == 0) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title.trim();
        return metadata;
    }

    /**
     * Parses a 7.html body such as "<html><body>12,1,40,100,10,128,Song Title</body></html>":
     * current listeners, status, peak, max, unique listeners, bitrate and the song title, which
     * may itself contain commas. Anything else gives empty().
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
