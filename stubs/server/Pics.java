// Stand-in for the app's backend: seeded pictures and clips, and the picture comparison behind face compare and ID-card reading.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pics {
    private static final int SIDE = 16;

    private Pics() {
    }

    static byte[] face(int look) {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(look == 0 ? new Color(230, 235, 240) : new Color(60, 70, 90));
        g.fillRect(0, 0, 120, 160);
        g.setColor(look == 0 ? new Color(240, 200, 170) : new Color(200, 150, 120));
        g.fillOval(25, 30, 70, 95);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(42, 62 + look * 6, 10, 6);
        g.fillOval(68, 62 + look * 6, 10, 6);
        g.fillRect(48, 100, 24, 4 + look * 4);
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] idCard(String number) {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random random = new Random(number.hashCode());
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                int v = random.nextInt(256);
                g.setColor(new Color(v, v, Math.min(255, v + 30)));
                g.fillRect(x * 40, y * 40, 40, 40);
            }
        }
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] qr(String text) {
        BufferedImage img = new BufferedImage(210, 210, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 210, 210);
        g.setColor(Color.BLACK);
        Random random = new Random(text.hashCode());
        for (int x = 0; x < 21; x++) {
            for (int y = 0; y < 21; y++) {
                boolean finder = (x < 7 || x > 13) && y < 7 || x < 7 && y > 13;
                if (finder ? x % 6 == 0 || y % 6 == 0 || x % 14 > 1 && x % 14 < 5 && y % 14 > 1 && y % 14 < 5
                        : random.nextBoolean()) {
                    g.fillRect(x * 10, y * 10, 10, 10);
                }
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    static byte[] cover(int kind) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(kind == 0 ? new Color(40, 120, 200) : new Color(230, 120, 40));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[]{130, 130, 200}, new int[]{60, 120, 90}, 3);
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] sign(int kind) {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        if (kind == 0) {
            g.setColor(new Color(200, 20, 20));
            g.fillPolygon(new int[]{40, 80, 110, 110, 80, 40, 10, 10}, new int[]{10, 10, 40, 80, 110, 110, 80, 40}, 8);
        } else if (kind == 1) {
            g.setColor(new Color(250, 200, 0));
            g.fillPolygon(new int[]{60, 112, 8}, new int[]{10, 105, 105}, 3);
            g.setColor(Color.BLACK);
            g.fillOval(45, 50, 12, 12);
            g.fillOval(65, 55, 10, 10);
        } else {
            g.setColor(new Color(20, 80, 200));
            g.fillOval(10, 10, 100, 100);
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{60, 85, 35}, new int[]{25, 55, 55}, 3);
            g.fillRect(52, 55, 16, 40);
        }
        g.dispose();
        return encode(img, "png");
    }

    static byte[] clip() {
        ByteBuffer b = ByteBuffer.allocate(140);
        b.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(10000).putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            b.putInt(m);
        }
        b.put(new byte[24]).putInt(1);
        return b.array();
    }

    static byte[] base64(String text) {
        String s = text == null ? "" : text.replaceFirst("^data:[^,]*,", "").trim();
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
    }

    static double similarity(byte[] a, byte[] b) {
        int[] ga = grey(a), gb = grey(b);
        if (ga == null || gb == null) {
            if (a.length == 0 || b.length == 0) {
                return 0;
            }
            int same = 0;
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                same += a[i] == b[i] ? 1 : 0;
            }
            return round((double) same / Math.max(a.length, b.length));
        }
        double diff = 0;
        for (int i = 0; i < ga.length; i++) {
            diff += Math.abs(ga[i] - gb[i]);
        }
        return round(Math.max(0, 1 - diff / ga.length / 64));
    }

    private static double round(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    private static int[] grey(byte[] data) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return null;
            }
            BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = small.createGraphics();
            g.drawImage(src, 0, 0, SIDE, SIDE, null);
            g.dispose();
            int[] out = new int[SIDE * SIDE];
            small.getRaster().getPixels(0, 0, SIDE, SIDE, out);
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
