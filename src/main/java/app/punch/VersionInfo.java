/*
 * Holds a release description as a value: version name, numeric code, download URL, SHA-256
 * digest, mandatory flag and notes. equals and hashCode both use all six fields, so two instances
 * with the same values count as equal and hash the same. toString prints every field.
 */
package app.punch;

import kotlin.jvm.internal.Intrinsics;

public final class VersionInfo {
    public final String version;
    public final int versionCode;
    public final String downloadUrl;
    public final String sha256;
    public final boolean mandatory;
    public final String releaseNotes;

    public VersionInfo(String version, int versionCode, String downloadUrl, String sha256, boolean mandatory,
            String releaseNotes) {
        this.version = version;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.mandatory = mandatory;
        this.releaseNotes = releaseNotes;
    }

    /**
     * Strings are compared with Intrinsics.areEqual, which treats two nulls as equal, so null
     * fields do not throw here.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VersionInfo)) {
            return false;
        }
        VersionInfo other = (VersionInfo) o;
        if (!Intrinsics.areEqual(version, other.version)) {
            return false;
        }
        if (versionCode != other.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(downloadUrl, other.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(sha256, other.sha256)) {
            return false;
        }
        if (mandatory != other.mandatory) {
            return false;
        }
        if (!Intrinsics.areEqual(releaseNotes, other.releaseNotes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // version and downloadUrl are hashed directly, so either being null throws
        // NullPointerException; sha256 and releaseNotes add 0 when null. Each step multiplies by
        // 31, and int overflow simply wraps around.
        int result = version.hashCode() * 31;
        int withCode = (Integer.hashCode(versionCode) + result) * 31;
        int withUrl = (downloadUrl.hashCode() + withCode) * 31;
        String sha256 = this.sha256;
        int withSha = (withUrl + (sha256 == null ? 0 : sha256.hashCode())) * 31;
        int withMandatory = (Boolean.hashCode(mandatory) + withSha) * 31;
        String releaseNotes = this.releaseNotes;
        return withMandatory + (releaseNotes != null ? releaseNotes.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The output includes the download URL and digest as they are.
        return "Info(version=" + version + ", versionCode=" + versionCode + ", downloadUrl=" + downloadUrl
                + ", sha256=" + sha256 + ", mandatory=" + mandatory + ", releaseNotes=" + releaseNotes + ")";
    }
}
