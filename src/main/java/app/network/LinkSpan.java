package app.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import net.pelrevex.display4.activities.PreviewActivity;

/**
 * A clickable link that sends file URLs to PreviewActivity and every other URL to an ACTION_VIEW
 * intent. The URL must not be null, because onClick reads it directly.
 */
public class LinkSpan extends ClickableSpan {
    private final String url;
    private final Context context;

    public LinkSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    private void openPreview(String url) {
        try {
            // Open in PreviewActivity instead of external app
            Intent intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("url", url);  // Pass URL as extra
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If the preview cannot be started, a toast reports the failure instead of the
            // exception propagating.
            context.startActivity(intent);
        } catch (Exception e) {
            // Show a message if the preview cannot be opened
            Toast.makeText(context, "Unable to open file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View widget) {
        if (url.startsWith("file://")) {
            openPreview(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Show a message if no app can handle the link
                Toast.makeText(context, "Unable to open link: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent applies the default link style first, and the two calls below then override
        // the color and force the underline.
        super.updateDrawState(ds);
        ds.setColor(Color.BLUE); // Blue link color
        ds.setUnderlineText(true); // Underline the link
    }

}
