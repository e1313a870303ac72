/*
 * Stand-in for mobile-ffmpeg's FFprobe: reads the streams from the JSON of Debian's ffprobe
 * program. A path that ffprobe can't read gives null, as the callers expect of a failed probe.
 */
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFprobe {
    public static MediaInformation getMediaInformation(String path) {
        String[] result = Config.run(Arrays.asList(
            "ffprobe", "-v", "error", "-print_format", "json", "-show_streams", path), false);
        if (!"0".equals(result[1])) {
            return null;
        }
        List<StreamInformation> streams = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(result[0]).optJSONArray("streams");
            for (int i = 0; array != null && i < array.length(); i++) {
                streams.add(new StreamInformation(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // no JSON from ffprobe: no streams
        }
        return new MediaInformation(streams);
    }
}
