/*
 * Stand-in for mobile-ffmpeg's Config, which no registry serves and whose native code can't run
 * here: pipes are named pipes made by mkfifo, and the last output is that of Debian's ffmpeg.
 */
package com.arthenica.mobileffmpeg;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static final AtomicInteger pipeIndex = new AtomicInteger();
    static volatile String lastCommandOutput = "";

    /** Creates a new named pipe in the app's cache folder and returns its path. */
    public static String registerNewFFmpegPipe(Context context) {
        File cacheDir = context.getCacheDir();
        cacheDir.mkdirs();
        String path = new File(cacheDir, "mf_pipe_" + System.nanoTime() + "_" + pipeIndex.incrementAndGet()).getPath();
        try {
            // The exit code of mkfifo is not checked and the path is returned whether or not a
            // pipe was made, whereas mobile-ffmpeg's Config returns null when it cannot create the
            // pipe.
            new ProcessBuilder("mkfifo", path).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e("mobile-ffmpeg", "mkfifo " + path + " failed: " + e.getMessage());
        }
        return path;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }

    /**
     * Runs a program with the given arguments, waits for it and returns its output (with its
     * errors where mergeErrors is set) and its exit code.
     */
    static String[] run(java.util.List<String> command, boolean mergeErrors) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(mergeErrors);
            if (!mergeErrors) builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes());
            return new String[] {output, String.valueOf(process.waitFor())};
        } catch (IOException | InterruptedException e) {
            return new String[] {String.valueOf(e.getMessage()), "1"};
        }
    }
}
