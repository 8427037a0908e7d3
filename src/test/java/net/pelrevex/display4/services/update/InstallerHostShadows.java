package net.pelrevex.display4.services.update;

import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.ApkLite;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadow.api.Shadow;

/**
 * The parts of Android's package manager and installer that the self-update meets and that
 * Robolectric leaves out (test host stand-ins, like HostedTheApp):
 * <ul>
 * <li>reading an APK file: Robolectric's framework parser can't collect an APK's certificates
 * (its native jar reader is missing), so {@link #archiveInfo} reads the manifest with the
 * framework's own light parser and the v1 (jar) signers with the JDK's jar verifier (null when
 * the signature does not verify, as on a device); the test registers that for the path the
 * update is staged at (ShadowPackageManager.setPackageArchiveInfo);</li>
 * <li>a committed installer session: Robolectric reports it at once and without a status, so
 * here the session keeps the status receiver it was committed with, and the test, as the
 * system installer, reports the outcome.</li>
 * </ul>
 */
public final class InstallerHostShadows {

    private InstallerHostShadows() {
    }

    /** What Android's package manager reads from an APK with the signing certificates asked for. */
    public static PackageInfo archiveInfo(File apk) {
        ParseResult<ApkLite> lite = ApkLiteParseUtils.parseApkLite(
                ParseTypeImpl.forParsingWithoutPlatformCompat().reset(), apk, 0);
        Signature[] signers = jarSigners(apk);
        if (lite.isError() || signers == null) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = lite.getResult().getPackageName();
        info.setLongVersionCode(lite.getResult().getLongVersionCode());
        info.signingInfo = signingInfo(signers);
        return info;
    }

    /** Robolectric's SigningInfo keeps its signers in its shadow. */
    public static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** The signer certificates of a v1-signed APK; null when any entry is unsigned or tampered. */
    private static Signature[] jarSigners(File apk) {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes(); // verifies the entry against its digest
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) {
                    return null;
                }
                for (CodeSigner signer : codeSigners) {
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        } catch (Exception e) {
            return null;
        }
        return signers.isEmpty() ? null : signers.toArray(new Signature[0]);
    }

    @Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /** The status receiver of the last committed session, until the test reports on it. */
        public static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }
}
