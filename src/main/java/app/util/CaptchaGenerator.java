package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a captcha text (which comes from the server) into a bitmap: the characters one after the
 * other with a small random vertical offset, crossed by a few random lines.
 */
public class CaptchaGenerator {
    public int width = 200;
    public int height = 80;
    public int color = Color.BLACK;
    public int lineCount = 2;
    public int fontSize = 40;
    /**
     * x of the first character, top of the characters, distance between the characters' starts,
     * and the range of the random vertical offset (all px).
     */
    public int paddingLeft = 20;
    public int paddingTop = 20;
    public int charSpacing = 40;
    public int topRange = 10;
    public final Random random = new Random();

    public static CaptchaGenerator create() {
        return new CaptchaGenerator();
    }

    public CaptchaGenerator size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public CaptchaGenerator color(int color) {
        this.color = color;
        return this;
    }

    public CaptchaGenerator lineCount(int lineCount) {
        this.lineCount = lineCount;
        return this;
    }

    public CaptchaGenerator fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public CaptchaGenerator padding(int paddingLeft, int paddingTop, int charSpacing, int topRange) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.charSpacing = charSpacing;
        this.topRange = topRange;
        return this;
    }

    /**
     * A new bitmap on each call; the code's characters are drawn in order.
     */
    public Bitmap createBitmap(String code) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setColor(color);
        paint.setFakeBoldText(true);
        int x = paddingLeft;
        for (int i = 0; i < code.length(); i++) {
            float top = paddingTop + random.nextInt(topRange + 1);
            canvas.drawText(String.valueOf(code.charAt(i)), x, top - paint.ascent(), paint);
            x += charSpacing;
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(random.nextInt(width), random.nextInt(height),
                    random.nextInt(width), random.nextInt(height), paint);
        }
        return bitmap;
    }
}
