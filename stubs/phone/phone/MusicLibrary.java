/*
 * Part of the stand-in for the phone's music app (a host program): its library, read from a small
 * data file. Albums, album artists, artists and genres are derived from the songs, each with a
 * stable id in the order first seen.
 */
package phone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MusicLibrary {
    public final String account;
    public final String version;
    public final List<JSONObject> songs = new ArrayList<>();
    public final List<JSONObject> playlists = new ArrayList<>();

    public MusicLibrary(String account, String version) {
        this.account = account;
        this.version = version;
    }

    public static MusicLibrary load(File file) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            MusicLibrary library = new MusicLibrary(json.optString("account"), json.optString("version"));
            JSONArray songs = json.getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                library.songs.add(songs.getJSONObject(i));
            }
            JSONArray playlists = json.getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                library.playlists.add(playlists.getJSONObject(i));
            }
            return library;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public void removeSong(long id) {
        songs.removeIf(song -> song.optLong("id") == id);
    }

    /** Ids by name, numbered from base in the order the songs first name them. */
    private Map<String, Long> ids(Function<JSONObject, String> nameOf, long base) {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (JSONObject song : songs) {
            String name = nameOf.apply(song);
            if (!ids.containsKey(name)) {
                // Ids are recomputed from the current songs on every call: with base 100 the first
                // album key seen gets 101 and the next new one 102, so removing every song of the
                // first key renumbers the rest.
                ids.put(name, base + ids.size() + 1);
            }
        }
        return ids;
    }

    private Map<String, Long> ids(String key, long base) {
        return ids(song -> song.optString(key), base);
    }

    private static String albumKey(JSONObject song) {
        return song.optString("albumArtist") + "\n" + song.optString("album");
    }

    private static String sortKey(String name) {
        return name.toLowerCase();
    }

    private static String art(JSONObject song, String key) {
        return song.isNull(key) ? null : song.optString(key, null);
    }

    /** The audio rows, in the music app's column names. */
    public List<Map<String, Object>> audio() {
        Map<String, Long> albums = ids(MusicLibrary::albumKey, 100);
        Map<String, Long> albumArtists = ids("albumArtist", 200);
        Map<String, Long> artists = ids("artist", 300);
        Map<String, Long> genres = ids("genre", 400);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject song : songs) {
            Map<String, Object> row = new LinkedHashMap<>();
            long id = song.optLong("id");
            row.put("_id", id);
            // SongId is 5000 plus the song's id here and in members(), which ties a playlist
            // member row to its song; song 7, for example, is SongId 5007.
            row.put("SongId", 5000 + id);
            row.put("SourceId", song.optString("sourceId"));
            row.put("title", song.optString("title"));
            row.put("CanonicalName", sortKey(song.optString("title")));
            row.put("album", song.optString("album"));
            row.put("CanonicalAlbum", sortKey(song.optString("album")));
            row.put("album_id", albums.get(albumKey(song)));
            row.put("AlbumArtist", song.optString("albumArtist"));
            row.put("AlbumArtistId", albumArtists.get(song.optString("albumArtist")));
            row.put("artistSort", sortKey(song.optString("albumArtist")));
            row.put("artist", song.optString("artist"));
            row.put("artist_id", artists.get(song.optString("artist")));
            row.put("Genre", song.optString("genre"));
            row.put("GenreId", genres.get(song.optString("genre")));
            row.put("composer", song.optString("composer", null));
            row.put("year", song.optInt("year"));
            row.put("track", song.optInt("track"));
            row.put("DiscNumber", song.optInt("disc"));
            row.put("DiscCount", song.optInt("discCount"));
            row.put("TrackCount", song.optInt("trackCount"));
            row.put("duration", song.optLong("duration"));
            row.put("Size", song.optLong("size", 4096));
            row.put("Compilation", song.optInt("compilation"));
            row.put("TrackExplicitType", song.optInt("explicit"));
            row.put("AlbumArtLocation", art(song, "albumArt"));
            row.put("ArtistArtLocation", art(song, "artistArt"));
            row.put("hasRemote", song.optString("sourceId").isEmpty() ? 0 : 1);
            row.put("LocalCopyPathExists", 0);
            rows.add(row);
        }
        return rows;
    }

    /** One row per album; its _id is its album_id. */
    public List<Map<String, Object>> albums() {
        Map<Object, Map<String, Object>> albums = new LinkedHashMap<>();
        for (Map<String, Object> song : audio()) {
            Map<String, Object> album = albums.get(song.get("album_id"));
            if (album == null) {
                album = new LinkedHashMap<>();
                album.put("_id", song.get("album_id"));
                album.put("album_id", song.get("album_id"));
                album.put("album_name", song.get("album"));
                album.put("album_sort", song.get("CanonicalAlbum"));
                album.put("album_artist", song.get("AlbumArtist"));
                album.put("album_artist_id", song.get("AlbumArtistId"));
                album.put("album_artist_sort", song.get("artistSort"));
                album.put("album_art", song.get("AlbumArtLocation"));
                album.put("album_year", song.get("year"));
                album.put("AlbumExplicitType", song.get("TrackExplicitType"));
                albums.put(song.get("album_id"), album);
            } else if ((Integer) song.get("TrackExplicitType") > 0) {
                album.put("AlbumExplicitType", song.get("TrackExplicitType"));
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The album artists; their _id is the songs' AlbumArtistId. */
    public List<Map<String, Object>> artists() {
        Map<Object, Map<String, Object>> artists = new LinkedHashMap<>();
        for (Map<String, Object> song : audio()) {
            if (!artists.containsKey(song.get("AlbumArtistId"))) {
                Map<String, Object> artist = new LinkedHashMap<>();
                artist.put("_id", song.get("AlbumArtistId"));
                artist.put("artist", song.get("AlbumArtist"));
                artist.put("artistSort", song.get("artistSort"));
                artist.put("artworkUrl", song.get("ArtistArtLocation"));
                artists.put(song.get("AlbumArtistId"), artist);
            }
        }
        return new ArrayList<>(artists.values());
    }

    public List<Map<String, Object>> genres() {
        Map<Object, Map<String, Object>> genres = new LinkedHashMap<>();
        for (Map<String, Object> song : audio()) {
            Map<String, Object> genre = new LinkedHashMap<>();
            genre.put("_id", song.get("GenreId"));
            genre.put("name", song.get("Genre"));
            genres.putIfAbsent(song.get("GenreId"), genre);
        }
        return new ArrayList<>(genres.values());
    }

    /** The playlists; their _id is their playlist_id. */
    public List<Map<String, Object>> playlistRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject playlist : playlists) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("_id", playlist.optLong("id"));
            row.put("playlist_id", playlist.optLong("id"));
            row.put("playlist_name", playlist.optString("name"));
            row.put("playlist_name_sort", sortKey(playlist.optString("name")));
            rows.add(row);
        }
        return rows;
    }

    /** The members of one playlist that are still in the library. */
    public List<Map<String, Object>> members(long playlistId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject playlist : playlists) {
            if (playlist.optLong("id") != playlistId) {
                continue;
            }
            JSONArray ids = playlist.optJSONArray("songs");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                long songId = ids.optLong(i);
                if (songs.stream().anyMatch(song -> song.optLong("id") == songId)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // The _id is playlistId * 100 plus the song's position, so playlist 3 at
                    // position 2 gives 302; songs no longer in the library are skipped but still
                    // take up a position.
                    row.put("_id", playlistId * 100 + i);
                    row.put("playlist_id", playlistId);
                    row.put("SongId", 5000 + songId);
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
