/*
 * Pairs an injectable script's namespace with metadata parsed from its bridge URL, builds
 * instances from API transfer objects, and carries them across Android Parcels. fromDTO converts
 * either one object or a whole set. Equality combines the namespace with the metadata's own
 * equality, so converting a set collapses entries that match on both.
 */
package com.rallelio.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.InjectableScriptDTO;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InjectableScript implements Parcelable {
    private final String namespace;
    private final RemoteResourceMetadata metadata;

    public InjectableScript(final String namespace, final RemoteResourceMetadata metadata) {
        this.namespace = namespace;
        this.metadata = metadata;
    }

    /**
     * Returns null for a null DTO. Otherwise the metadata is null whenever the bridge URL is null
     * or does not match the expected file-name pattern, so callers must allow a script without
     * metadata.
     */
    public static InjectableScript fromDTO(final InjectableScriptDTO injectableScriptDTO) {
        if (injectableScriptDTO == null) {
            return null;
        }

        final RemoteResourceMetadata metadata = RemoteResourceMetadata.parseMetadata(injectableScriptDTO.bridgeUrl);
        return new InjectableScript(injectableScriptDTO.namespace, metadata);
    }

    /**
     * A null input gives an immutable empty set, while a non-null input gives a new mutable
     * HashSet. A null element becomes a null entry, and elements whose namespace and metadata
     * compare equal are kept once.
     */
    public static Set<InjectableScript> fromDTO(final Set<InjectableScriptDTO> injectableScriptDTOs) {
        if (injectableScriptDTOs == null) {
            return Collections.emptySet();
        }

        final Set<InjectableScript> injectableScripts = new HashSet<>();
        for (final InjectableScriptDTO injectableScriptDTO : injectableScriptDTOs) {
            injectableScripts.add(fromDTO(injectableScriptDTO));
        }
        return injectableScripts;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, namespace then metadata; changing
     * one order without the other corrupts unparcelling.
     */
    protected InjectableScript(Parcel in) {
        namespace = in.readString();
        metadata = in.readParcelable(RemoteResourceMetadata.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InjectableScript that = (InjectableScript) o;

        if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null)
            return false;
        return metadata != null ? metadata.equals(that.metadata) : that.metadata == null;

    }

    public RemoteResourceMetadata getMetadata() {
        return metadata;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public int hashCode() {
        int result = namespace != null ? namespace.hashCode() : 0;
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(namespace);
        // Metadata is written as a nested Parcelable so the Parcel constructor can rebuild it with
        // RemoteResourceMetadata's class loader.
        dest.writeParcelable(metadata, flags);
    }

    @SuppressWarnings("unused")
    public static final Creator<InjectableScript> CREATOR = new Creator<InjectableScript>() {
        @Override
        public InjectableScript createFromParcel(Parcel in) {
            return new InjectableScript(in);
        }

        @Override
        public InjectableScript[] newArray(int size) {
            return new InjectableScript[size];
        }
    };
}
