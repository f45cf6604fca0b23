package com.zalbebex.android.musicmate.network.lastfm;

import android.content.Context;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.util.Persistence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Album art lookups through Last.fm's album.getInfo.
 */
public class LastFm {

    /**
     * The URL of the album's image at the size chosen in Settings, or an empty string when the
     * album is unknown, has no such image, or the call fails.
     */
    public static String getAlbumArtUrl(String album, String artist) {
        final Context context = App.getContext();
        HttpURLConnection connection = null;
        try {
            final String url = context.getString(R.string.lastfm_api_url)
                    + "?method=album.getinfo&format=json"
                    + "&api_key=" + URLEncoder.encode(context.getString(R.string.lastfm_api_key), "UTF-8")
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&album=" + URLEncoder.encode(album, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            final JSONObject info = new JSONObject(body.toString("UTF-8")).optJSONObject("album");
            final JSONArray images = info == null ? null : info.optJSONArray("image");
            if (images == null) {
                return "";
            }
            final String size = ArtSize.getFromValue(Persistence.getImageQuality(context)).getValue();
            for (int i = 0; i < images.length(); i++) {
                final JSONObject image = images.getJSONObject(i);
                if (size.equals(image.optString("size"))) {
                    return image.optString("#text");
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private LastFm() {
        // no instance
    }
}
