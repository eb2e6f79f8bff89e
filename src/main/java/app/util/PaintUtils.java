package app.util;

import android.graphics.Paint;

/**
 * 描述：画笔工具类
 */
public class PaintUtils {

    /**
     * measureTextWidth
     *
     * @param txt txt
     * @param paint paint
     * @return 返回
     */
    public static float measureTextWidth(String txt, Paint paint) {
        // The width depends on the paint's current text size and typeface.
        return paint.measureText(txt);
    }
}
