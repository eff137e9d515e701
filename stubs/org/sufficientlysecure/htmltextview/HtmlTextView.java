/*
 * Stand-in for org.sufficientlysecure:html-textview's HtmlTextView (not served by any registry
 * here), written from what Fragment_Detail calls: HTML text with images through an
 * Html.ImageGetter, and a listener told of every tapped link.
 */

package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the HTML with clickable links; images come from the getter (none without one).
     */
    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, imageGetter, null));
        // Each link span is swapped for one that asks the listener first.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ATagSpan(span.getURL()), start, end, flags);
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text);
    }

    public void setOnClickATagListener(OnClickATagListener onClickATagListener) {
        this.onClickATagListener = onClickATagListener;
    }

    public interface OnClickATagListener {
        /**
         * @param widget      the tapped view
         * @param spannedText the text of the link
         * @param href        the link's address, may be null
         * @return true when the tap is handled; false lets the link open as usual
         */
        boolean onClick(View widget, String spannedText, String href);
    }

    private class ATagSpan extends URLSpan {
        ATagSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            if (onClickATagListener != null) {
                String spannedText = "";
                CharSequence shown = ((TextView) widget).getText();
                if (shown instanceof Spanned) {
                    Spanned spanned = (Spanned) shown;
                    int start = spanned.getSpanStart(this);
                    int end = spanned.getSpanEnd(this);
                    if (start >= 0 && end >= start) {
                        spannedText = spanned.subSequence(start, end).toString();
                    }
                }
                if (onClickATagListener.onClick(widget, spannedText, getURL())) {
                    return;
                }
            }
            super.onClick(widget);
        }
    }
}
