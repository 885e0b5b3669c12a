package com.zaldevel.radio_jan.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the current track title from a stream's in-band ICY metadata.
 */
public class IcyStreamMeta {
    private static final String TITLE_START = "StreamTitle='";

    private final URL streamUrl;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Asks the stream for metadata, skips icy-metaint audio bytes and returns StreamTitle from the
     * first metadata block. A stream without icy-metaint (or a block without a title) gives "",
     * which MainActivity shows and the share button treats as no track.
     */
    public String getTitle() throws IOException {
        HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
        try {
            con.setRequestProperty("Icy-MetaData", "1");
            String metaInt = con.getHeaderField("icy-metaint");
            if (metaInt == null) {
                return "";
            }

            DataInputStream in = new DataInputStream(con.getInputStream());
            in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);

            String meta = new String(block, StandardCharsets.UTF_8);
            int start = meta.indexOf(TITLE_START);
            if (start < 0) {
                return "";
            }
            start += TITLE_START.length();
            // The title ends at the first "';", so apostrophes inside it are kept.
            int end = meta.indexOf("';", start);
            return end < 0 ? "" : meta.substring(start, end);
        } finally {
            con.disconnect();
        }
    }
}
