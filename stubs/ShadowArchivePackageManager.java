// Stand-in for the host's part that Robolectric lacks on SDK 35: an update archive's signing
// certificates. The real parser reads the archive; the certificates come from its APK signature block.
package ru.dortaro.taxi.client;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.util.apk.ApkSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            ParseResult<SigningDetails> certificates = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
                    ParseTypeImpl.forDefaultParsing(), path, SigningDetails.SignatureSchemeVersion.JAR);
            info.signatures = certificates.isError() ? null : certificates.getResult().getSignatures();
        }
        return info;
    }
}
