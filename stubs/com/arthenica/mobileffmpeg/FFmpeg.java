/*
 * Stand-in for mobile-ffmpeg's FFmpeg: hands the command to Debian's ffmpeg program and returns
 * its exit code.
 */
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner"));
        command.addAll(Arrays.asList(arguments));
        String[] result = Config.run(command, true);
        Config.lastCommandOutput = result[0];
        return Integer.parseInt(result[1]);
    }

    /** Splits the command into arguments as a shell would: blanks separate, quotes group. */
    public static int execute(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                if (current == null) current = new StringBuilder();
            } else if (Character.isWhitespace(c)) {
                if (current != null) arguments.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) arguments.add(current.toString());
        return execute(arguments.toArray(new String[0]));
    }
}
