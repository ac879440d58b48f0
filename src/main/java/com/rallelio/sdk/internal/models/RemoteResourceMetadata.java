/*
 * Splits a versioned, content-hashed resource URL into file name, semantic version, hash and file
 * type, and carries these plus the URL across Android Parcels. parseMetadata is the only public
 * way to build one outside parcelling, and it returns null for a null or non-matching URL.
 * Identity rests on the hash alone, so equals and hashCode ignore the URL, name, version and type.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteResourceMetadata implements Parcelable {

    /**
     * A URL starting with http whose last path segment is bridge-1.2.3- followed by 64 lowercase
     * hex digits and .js yields name bridge, version 1.2.3, the 64 digits as hash and type js. A
     * segment with a bare version like bridge-1- or with uppercase hex fails and gives null.
     */
    public static RemoteResourceMetadata parseMetadata(final String url) {
        if (url != null) {
            Matcher matcher = PATTERN.matcher(url);
            if (matcher.find() && matcher.groupCount() >= 4) {
                final String fileName = matcher.group(1);
                final String semanticVersion = matcher.group(2);
                final String fileHash   = matcher.group(3);
                final String fileType = matcher.group(4);
                // The constructor takes url, name, type, version, hash, an order that differs from
                // the group order.
                return new RemoteResourceMetadata(url, fileName, fileType, semanticVersion, fileHash);
            }
        }
        return null;
    }

    private RemoteResourceMetadata(final String url, final String fileName,
                                   final String fileType, final String semanticVersion,
                                   final String fileHash) {
        this.url = url;
        this.fileName = fileName;
        this.fileType = fileType;
        this.semanticVersion = semanticVersion;
        this.fileHash = fileHash;
    }

    /**
     * Read order must match writeToParcel exactly: url, name, type, version, hash.
     */
    protected RemoteResourceMetadata(Parcel in) {
        url = in.readString();
        fileName = in.readString();
        fileType = in.readString();
        semanticVersion = in.readString();
        fileHash = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteResourceMetadata that = (RemoteResourceMetadata) o;

        // Two objects with the same hash but different URLs or versions are equal, and two null
        // hashes also count as equal.
        return fileHash != null ? fileHash.equals(that.fileHash) : that.fileHash == null;

    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getSemanticVersion() {
        return semanticVersion;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return fileHash != null ? fileHash.hashCode() : 0;
    }

    private final String url;
    private final String fileName;
    private final String fileType;
    private final String semanticVersion;
    private final String fileHash;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(fileType);
        dest.writeString(semanticVersion);
        dest.writeString(fileHash);
    }

    /**
     * The file name group excludes slashes and hyphens, so it starts after the last slash. The
     * version needs at least two dot-separated numbers, and the hash must be exactly 64 lowercase
     * hex digits.
     */
    private static final Pattern PATTERN = Pattern.compile("^http\\S+/([\\w.]+)-(\\d+(?:\\.\\d+)+)-([0-9a-f]{64})\\.(\\w+)$");

    @SuppressWarnings("unused")
    public static final Creator<RemoteResourceMetadata> CREATOR = new Creator<RemoteResourceMetadata>() {
        @Override
        public RemoteResourceMetadata createFromParcel(Parcel in) {
            return new RemoteResourceMetadata(in);
        }

        @Override
        public RemoteResourceMetadata[] newArray(int size) {
            return new RemoteResourceMetadata[size];
        }
    };
}
