/*
 * Reads playlist XML into PlaylistItem objects, each with a MediaSet of media entries, and assigns
 * the list to a PlaylistHandler. Listeners under a "playlist" root share two cursor fields. item
 * lives from an item start to its end, and mediaItem from a media start to its end. Media
 * listeners write through item, so media elements must be nested in an item. The handler's
 * playlist is replaced only after the whole parse succeeds; any parse failure is rethrown
 * unchecked and leaves the handler untouched.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * Parses an XML playlist (&lt;playlist&gt;&lt;item&gt;…&lt;media&gt;…) into a PlaylistHandler's playlist.
 */
public class PlaylistParser implements Parser {

    private static final String TAG = "PlaylistParser";

    /**
     * Cursor fields set by the start listeners and cleared by the end listeners; outside those
     * windows they are null.
     */
    private PlaylistItem item = null;
    private MediaSet.MediaItem mediaItem = null;

    @Override
    public void parse(String xml, ActionHandler handler) {
        final PlaylistHandler playlistHandler = (PlaylistHandler) handler;
        final ArrayList<PlaylistItem> playlist = new ArrayList<>();

        RootElement root = new RootElement("playlist");
        Element itemElement = root.getChild("item");
        Element mediaElement = itemElement.getChild("media");

        // <item>
        itemElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                item = new PlaylistItem();
                // A fresh MediaSet and subtitle list for each item keep media and alternatives
                // from carrying over between items.
                item.media = new MediaSet();
                item.extraSubtitles = new ArrayList<>();
            }
        });
        itemElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.title = StringUtils.parseText(TAG, body);
            }
        });
        itemElement.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.subtitle = StringUtils.parseText(TAG, body);
            }
        });
        itemElement.getChild("apptitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.appTitle = StringUtils.parseText(TAG, body);
            }
        });
        itemElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.date = StringUtils.parseDate(TAG, body);
            }
        });
        itemElement.getChild("alternative").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each alternative element appends one entry, in document order, so an item may
                // have any number of extra subtitles.
                item.extraSubtitles.add(StringUtils.parseText(TAG, body));
            }
        });
        itemElement.getChild("position").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.lastPlayedPosition = StringUtils.parseIntOrZero(TAG, body);
            }
        });
        itemElement.getChild("downloadpath").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.downloadedFilePath = StringUtils.parseText(TAG, body);
            }
        });
        itemElement.getChild("downloadstate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    // valueOf needs the exact enum constant name after trimming and is
                    // case-sensitive. An unknown value is logged and leaves downloadState as
                    // PlaylistItem set it.
                    item.downloadState = PlaylistItem.DownloadState.valueOf(body.trim());
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid download state: " + body);
                }
            }
        });
        itemElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Items are appended even when none of their media survived.
                playlist.add(item);
                item = null;
            }
        });

        // <media>
        mediaElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // CreateMediaItem only builds the entry; it joins item.media in the end listener,
                // and only if it got a URL.
                mediaItem = item.media.CreateMediaItem();
            }
        });
        mediaElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.url = StringUtils.parseUrl(TAG, body);
            }
        });
        mediaElement.getChild("format").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.formatString = StringUtils.parseText(TAG, body);
            }
        });
        mediaElement.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.duration = StringUtils.parseDouble(TAG, body);
            }
        });
        mediaElement.getChild("sapid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.sapId = StringUtils.parseText(TAG, body);
            }
        });
        mediaElement.getChild("customid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.customId = StringUtils.parseText(TAG, body);
            }
        });
        mediaElement.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Anything other than "false" in any case counts as downloadable: "False" gives
                // false, while "no" or an empty body gives true.
                mediaItem.downloadable = !"false".equalsIgnoreCase(body.trim());
            }
        });
        mediaElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The ImageSet is created on the first image only. Each image URL is appended with
                // 0 and null, and a URL that parseUrl rejects is passed through as null.
                if (mediaItem.images == null) {
                    mediaItem.images = new ImageSet();
                }
                mediaItem.images.addItem(StringUtils.parseUrl(TAG, body), 0, null);
            }
        });
        mediaElement.getChild("imagedownloadpath").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mediaItem.imageDownloadPath = StringUtils.parseText(TAG, body);
            }
        });
        mediaElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A media entry whose url stayed null is dropped, whether it had no url element or
                // parseUrl returned null.
                if (mediaItem.url != null) {
                    item.media.add(mediaItem);
                }
                mediaItem = null;
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());
            Log.i(TAG, "Parsed");
        } catch (Exception e) {
            // Wraps any SAX or listener failure, including a null cursor from misplaced elements,
            // as an unchecked exception for the caller.
            throw new RuntimeException(e);
        }

        // The list is assigned only here, so a failed parse never leaves a partial playlist on the
        // handler.
        playlistHandler.playlist = playlist;
    }
}
