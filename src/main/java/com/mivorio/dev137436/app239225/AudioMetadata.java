package com.mivorio.dev137436.app239225;

/** The tags of an audio track: title, artist, album and year, each "" when absent. */
public class AudioMetadata {
    private final String title, artist, album, year;

    AudioMetadata(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
