/*
 * Value object for one playlist entry: position, file name, media type, download URL and duration,
 * all kept as strings. describeCampaign reads the type and duration of each parsed entry. Two
 * items are equal only when all five fields match, and equals compares them null-safely through
 * Objects.equals.
 */
package app.campaign;

import java.util.Objects;

public final class MediaItem {
    private final String index;
    private final String filename;
    private final String type;
    private final String fileUrl;
    private final String duration;
    public final String getDuration() {
        return this.duration;
    }

    public final String getFileUrl() {
        return this.fileUrl;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final String getIndex() {
        return this.index;
    }

    public final String getType() {
        return this.type;
    }

    public MediaItem(String index, String filename, String type, String file_url, String duration) {
        this.index = index;
        this.filename = filename;
        this.type = type;
        this.fileUrl = file_url;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MediaItem)) {
            return false;
        } else {
            MediaItem item = (MediaItem)other;
            if (!Objects.equals(this.index, item.index)) {
                return false;
            } else if (!Objects.equals(this.filename, item.filename)) {
                return false;
            } else if (!Objects.equals(this.type, item.type)) {
                return false;
            } else if (!Objects.equals(this.fileUrl, item.fileUrl)) {
                return false;
            } else {
                return Objects.equals(this.duration, item.duration);
            }
        }
    }

    @Override
    public int hashCode() {
        // Every field is dereferenced directly, so hashing requires all five fields to be
        // non-null; the values are combined with the usual multiplier of 31.
        int result = this.index.hashCode();
        result = result * 31 + this.filename.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + this.fileUrl.hashCode();
        result = result * 31 + this.duration.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The URL field is printed under the label "file_url", matching the constructor parameter
        // name.
        return "MediaItem(index=" + this.index + ", filename=" + this.filename + ", type=" + this.type + ", file_url=" + this.fileUrl + ", duration=" + this.duration + ")";
    }
}
