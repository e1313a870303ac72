/* Stand-in for mobile-ffmpeg's StreamInformation: one stream of ffprobe's JSON. */
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

/**
 * Wraps one stream object from ffprobe's JSON, returning null for any field the JSON lacks.
 */
public class StreamInformation {
    private final JSONObject json;

    StreamInformation(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString("codec_type", null);
    }

    public String getCodec() {
        return json.optString("codec_name", null);
    }

    public String getSampleRate() {
        return json.optString("sample_rate", null);
    }

    public Long getWidth() {
        return json.has("width") ? json.optLong("width") : null;
    }

    public Long getHeight() {
        return json.has("height") ? json.optLong("height") : null;
    }
}
