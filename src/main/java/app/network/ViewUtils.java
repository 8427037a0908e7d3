package app.network;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public abstract class ViewUtils {
    public static void setHidden(View view, boolean what) {
        // Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
        view.setVisibility((!what) ? View.VISIBLE : View.GONE);
    }

    public static void setVisible(View view, boolean what) {
        view.setVisibility(what ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty string leaves the current text and movement method untouched.
     */
    public static void setHtmlText(TextView textView, String html) {
        //Naive test to see if you want to parse HTML or not
        if (!TextUtils.isEmpty(html)) {
            if (html.contains("<") || html.contains(">")) {
                //We have HTML tags
                textView.setText(Html.fromHtml(html));
                //Fix link movement if there's a HREF tag
                if (html.contains("href")) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else {
                // Text without angle brackets is shown as is, so entities such as &amp; stay
                // undecoded.
                textView.setText(html);
            }
        }
    }

    /**
     * Works like setHtmlText, but every link opens through LinkSpan instead of the default URL
     * handling.
     */
    public static void setHtmlTextWithClickLinks(TextView textView, String html) {
        //Naive test to see if you want to parse HTML or not
        if (!TextUtils.isEmpty(html)) {
            if (html.contains("<") || html.contains(">")) {
                //We have HTML tags
                Spanned spanned = Html.fromHtml(html);
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(spanned);
                int textLength = ssBuilder.length();
                // getSpans returns an array, so removing spans inside the loop does not disturb
                // the iteration.
                URLSpan[] spans = ssBuilder.getSpans(0, textLength, URLSpan.class);
                for (URLSpan span : spans) {
                    int start = ssBuilder.getSpanStart(span);
                    int end = ssBuilder.getSpanEnd(span);
                    // Remove the existing span
                    ssBuilder.removeSpan(span);
                    // Add a custom span
                    String url = span.getURL();
                    // The replacement covers the same range. Exclusive bounds keep text inserted
                    // at either edge out of the link.
                    ssBuilder.setSpan(new LinkSpan(textView.getContext(), url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(ssBuilder);
                // Fix link movement if there's an HREF tag
                if (html.contains("href")) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                textView.setText(html);
            }
        }
    }

}
