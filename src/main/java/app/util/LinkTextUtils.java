package app.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galmevex.xpxt.h5.H5Activity;

/**
 * Small HTML fragments (links, coloured text) and their rendering into TextViews.
 */
public final class LinkTextUtils {

    private LinkTextUtils() {
    }

    /**
     * Told of a tapped link; returns true when it handled the link itself.
     */
    public interface OnLinkClick {
        boolean onLinkClick(String url);
    }

    /**
     * An HTML link: {@code <a href="url">text</a>}.
     */
    public static String link(String text, String url) {
        return "<a href=\"" + url + "\">" + text + "</a>";
    }

    /**
     * The HTML as text whose links are drawn in linkColor without underline. A tapped link goes to
     * the listener; when there is none or it returns false, the link opens in the H5 screen.
     */
    public static CharSequence linkify(Context context, String html, @ColorInt int linkColor, OnLinkClick listener) {
        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener == null || !listener.onLinkClick(url)) {
                        H5Activity.startActivityForUrl(context, url);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        return builder;
    }

    /**
     * Text in a colour ("#RRGGBB"): {@code <font color='#..'>text</font>}.
     */
    public static String colorText(String text, String color) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    /**
     * As colorText, wrapped in {@code <b>} when bold.
     */
    public static String formatColorText(String text, String color, boolean bold) {
        String colored = colorText(text, color);
        return bold ? "<b>" + colored + "</b>" : colored;
    }

    /**
     * Shows the HTML in the TextView.
     */
    public static void setHtmlText(TextView textView, String html) {
        textView.setText(Html.fromHtml(html == null ? "" : html));
    }

}
