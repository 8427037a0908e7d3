/*
 * Shows a local file in a WebView. The "url" intent extra is parsed as a Uri, and its path must
 * name an existing file; otherwise a toast appears and the activity finishes. The file is exposed
 * through FileProvider under the package name plus ".fileprovider". The resulting content URI is
 * loaded with JavaScript, file access and content access enabled.
 */
package net.pelrevex.display4.activities;

import app.databinding.PreviewActivityBinding;

import kotlin.jvm.internal.Intrinsics;

import app.base.BaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import java.io.File;

import net.pelrevex.display4.R;

public final class PreviewActivity extends BaseActivity {
    private PreviewActivityBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreviewActivityBinding previewActivityBinding = (PreviewActivityBinding) DataBindingUtil.setContentView(this, R.layout.activity_preview);
        this.binding = previewActivityBinding;
        // If setContentView returned null, this throws. The null assignment after the throw is
        // never reached. The later binding checks repeat this.
        if (previewActivityBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            previewActivityBinding = null;
        }
        previewActivityBinding.setActivity(this);
        Uri uri = getIntent().getStringExtra("url") != null ? Uri.parse(getIntent().getStringExtra("url")) : null;
        if (uri == null) {
            Toast.makeText(this, "We cannot setup the preview", 0).show();
            finish();
            return;
        }
        String path = uri.getPath();
        File file = path != null ? new File(path) : null;
        if (file == null || !file.exists()) {
            Toast.makeText(this, "We cannot setup the preview", 0).show();
            finish();
            return;
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider authority.
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        PreviewActivityBinding previewActivityBinding2 = this.binding;
        if (previewActivityBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            previewActivityBinding2 = null;
        }
        WebSettings settings = previewActivityBinding2.webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        PreviewActivityBinding previewActivityBinding3 = this.binding;
        if (previewActivityBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            previewActivityBinding3 = null;
        }
        // The WebView loads the content URI, not the raw file path.
        previewActivityBinding3.webView.loadUrl(contentUri.toString());
    }
}
