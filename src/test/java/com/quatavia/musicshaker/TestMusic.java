/*
 * Builds a throwaway music folder: five silent WAV files laid out in genre, artist and album
 * folders, with the number and title in each file name. Each call makes a new temporary folder, so
 * tests never share files.
 */
package com.quatavia.musicshaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Test data: a small music folder of WAV files, Genre/Artist/Album/NN Title.wav. */
public class TestMusic {

    public static final String[] TRACKS = {
        "Rock/Alpha Band/First Album/01 Opening.wav",
        "Rock/Alpha Band/First Album/02 Second Song.wav",
        "Rock/Alpha Band/Live Album/01 Live Song.wav",
        "Jazz/Beta Trio/Blue Night/01 Night Walk.wav",
        "Jazz/Beta Trio/Blue Night/02 Late Hour.wav",
    };

    /** A new folder with TRACKS, track i lasting 5 + i seconds. */
    public static File folder() throws IOException {
        File root = Files.createTempDirectory("music").toFile();
        for (int i = 0; i < TRACKS.length; i++) {
            File file = new File(root, TRACKS[i]);
            file.getParentFile().mkdirs();
            // (5 + i) * 8000 one-byte samples at 8000 a second: track 0 holds 40000 samples and
            // lasts 5 s, while track 4 lasts 9 s.
            writeWav(file, (5 + i) * 8000);
        }
        return root;
    }

    /** 8 kHz, 8-bit mono silence. */
    public static void writeWav(File file, int samples) throws IOException {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        // The RIFF size is the file length less 8: a 44-byte header plus the samples, minus 8,
        // gives 36 + samples.
        putInt(header, 4, 36 + samples);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, 8000);
        putInt(header, 28, 8000);
        // With one byte per sample, the block align is 1 and the byte rate equals the 8000 sample
        // rate.
        header[32] = 1;
        header[34] = 8;
        put(header, 36, "data");
        putInt(header, 40, samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(new byte[samples]);
        }
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Values are written little-endian, so 8000 (0x1F40) becomes 0x40, 0x1F, 0, 0.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
