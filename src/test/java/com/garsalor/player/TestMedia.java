package com.garsalor.player;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Small media made once per run with Debian's ffmpeg, into a temp folder. */
final class TestMedia {
    private static File dir;

    static synchronized File get(String name) throws IOException, InterruptedException {
        if (dir == null) {
            dir = Files.createTempDirectory("media").toFile();
            // A 4 s 320x240 video with sound, a 1920x1200 one, a 2 s mp3, and a file that is no media.
            make("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=4", "-f", "lavfi", "-i",
                    "sine=duration=4", "-c:v", "mpeg4", "-c:a", "aac", "-movflags", "+faststart", "video.mp4");
            make("-f", "lavfi", "-i", "color=size=1920x1200:rate=2:duration=1", "-c:v", "mpeg4", "big.mp4");
            make("-f", "lavfi", "-i", "sine=duration=2", "song.mp3");
            Files.write(new File(dir, "broken.mp4").toPath(), "not a video".getBytes());
        }
        return new File(dir, name);
    }

    /** Copies a made file to target, creating its folders. */
    static File copy(String name, File target) throws IOException, InterruptedException {
        target.getParentFile().mkdirs();
        Files.copy(get(name).toPath(), target.toPath());
        return target;
    }

    private static void make(String... args) throws IOException, InterruptedException {
        List<String> cmd = new java.util.ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.set(cmd.size() - 1, new File(dir, args[args.length - 1]).getPath());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
    }
}
