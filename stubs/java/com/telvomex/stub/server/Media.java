// Media of the stub server (the stand-in for the app's server on this machine): generated posters,
// an HLS stream of MPEG-TS segments (PAT, PMT, one PES of ADTS AAC silence each) and WebVTT text.
package com.telvomex.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds, once at class load, a two-segment HLS stream of silence. Each MPEG-TS segment holds a
 * PAT and a PMT with their CRC-32, then one PES of 86 silent ADTS AAC frames cut into 188-byte
 * packets, with the last packet padded by adaptation-field stuffing. PTS and the audio continuity
 * counter carry on from one segment to the next. segment serves those bytes under the names that
 * mediaPlaylist lists, and vtt spreads its cues over LENGTH_MS, which is 3993 ms. solid and jpeg
 * make scaled poster images.
 */
final class Media {
    static final int SEGMENTS = 2;
    private static final int FRAMES = 86;
    private static final int SAMPLE_RATE = 44100;
    static final int LENGTH_MS = SEGMENTS * FRAMES * 1024 * 1000 / SAMPLE_RATE;
    private static final byte[][] SEGMENT_DATA = new byte[SEGMENTS][];
    // Mono AAC-LC at 44.1 kHz, no CRC, 11-byte frames; the raw block is one silent SCE and END.
    private static final byte[] SILENT_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0, 0, 0, 0x07};
    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x100;

    static {
        int[] audioCounter = {0};
        for (int n = 0; n < SEGMENTS; n++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            psiPacket(out, 0, n, 0x00, new byte[]{0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
            psiPacket(out, PMT_PID, n, 0x02, new byte[]{0, 1, (byte) 0xC1, 0, 0, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID,
                    (byte) 0xF0, 0, 0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0});
            long pts = 90000L + 90000L * n * FRAMES * 1024 / SAMPLE_RATE;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            int payload = FRAMES * SILENT_FRAME.length;
            pes.write(new byte[]{0, 0, 1, (byte) 0xC0, (byte) ((payload + 8) >> 8), (byte) (payload + 8), (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)}, 0, 14);
            for (int f = 0; f < FRAMES; f++) pes.write(SILENT_FRAME, 0, SILENT_FRAME.length);
            byte[] data = pes.toByteArray();
            for (int pos = 0; pos < data.length; pos += 184) {
                int take = Math.min(184, data.length - pos);
                byte[] p = packet(AUDIO_PID, pos == 0, audioCounter[0]++);
                if (take < 184) {
                    p[3] |= 0x20;
                    p[4] = (byte) (183 - take);
                    if (take < 183) p[5] = 0;
                }
                System.arraycopy(data, pos, p, 188 - take, take);
                out.write(p, 0, 188);
            }
            SEGMENT_DATA[n] = out.toByteArray();
        }
    }

    private Media() {
    }

    private static byte[] packet(int pid, boolean start, int counter) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | counter & 0x0F);
        return p;
    }

    private static void psiPacket(ByteArrayOutputStream out, int pid, int counter, int tableId, byte[] body) {
        byte[] p = packet(pid, true, counter);
        int length = body.length + 4;
        p[4] = 0;
        p[5] = (byte) tableId;
        p[6] = (byte) (0xB0 | length >> 8);
        p[7] = (byte) length;
        System.arraycopy(body, 0, p, 8, body.length);
        int crc = -1;
        for (int i = 5; i < 8 + body.length; i++) {
            crc ^= (p[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) p[8 + body.length + k] = (byte) (crc >> (24 - 8 * k));
        out.write(p, 0, 188);
    }

    /** Segment file name "segN.ts" to its bytes, or null. */
    static byte[] segment(String name) {
        for (int n = 0; n < SEGMENTS; n++) {
            if (name.equals("seg" + n + ".ts")) return SEGMENT_DATA[n];
        }
        return null;
    }

    static String mediaPlaylist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int n = 0; n < SEGMENTS; n++) {
            sb.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\nseg%d.ts\n", FRAMES * 1024.0 / SAMPLE_RATE, n));
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    static String masterPlaylist() {
        return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\nindex.m3u8\n";
    }

    /** One cue per line, spread evenly over the stream. */
    static String vtt(List<String> lines) {
        StringBuilder sb = new StringBuilder("WEBVTT\n");
        int step = LENGTH_MS / Math.max(1, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            sb.append('\n').append(time(i * step)).append(" --> ").append(time((i + 1) * step)).append('\n').append(lines.get(i)).append('\n');
        }
        return sb.toString();
    }

    private static String time(int ms) {
        return String.format(java.util.Locale.ROOT, "00:%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    static BufferedImage solid(Color color) {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        return image;
    }

    /** The image scaled to width x height (centre-cropped when crop), as JPEG. */
    static byte[] jpeg(BufferedImage src, int width, int height, boolean crop) throws Exception {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        double scale = crop ? Math.max((double) width / src.getWidth(), (double) height / src.getHeight()) : 0;
        int w = crop ? (int) Math.ceil(src.getWidth() * scale) : width;
        int h = crop ? (int) Math.ceil(src.getHeight() * scale) : height;
        g.drawImage(src, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
