/*
 * Models a playable media entry as one of two value types, a video file or an image file shown for
 * a duration in milliseconds. The base class is sealed and has a private constructor, so Video and
 * Image2 are its only subclasses. Each subclass compares by its fields, so two items built from
 * equal arguments are equal and hash alike.
 */
package net.pelrevex.display4.data;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Objects;

public sealed class MediaItem {

	private MediaItem() {
	}

	public static final class Video extends MediaItem {
		private final File url;

		public Video(@NotNull File url) {
			super();
			this.url = url;
		}

		public final File getUrl(){
			return this.url;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MediaItem.Video)) {
				return false;
			}
			MediaItem.Video other = (MediaItem.Video) o;
			return Objects.equals(this.url, other.url);
		}

		@Override
		public int hashCode() {
			// Calls url.hashCode() directly, while equals goes through Objects.equals.
			return this.url.hashCode();
		}

		@Override
		public String toString() {
			return "Video(url=" + this.url + ")";
		}
	}

	public static final class Image2 extends MediaItem {
		private final File url;
		private final long durationMs;

		public Image2(@NotNull File url, long durationMs) {
			super();
			this.url = url;
			this.durationMs = durationMs;
		}
		public final File getUrl(){
			return this.url;
		}
		public final long getDurationMs(){
			return this.durationMs;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MediaItem.Image2)) {
				return false;
			}
			MediaItem.Image2 other = (MediaItem.Image2) o;
			// Checks the file first and then the duration, so the same file with durations 3000
			// and 5000 gives two unequal items.
			if (!Objects.equals(this.url, other.url)) {
				return false;
			}
			return this.durationMs == other.durationMs;
		}

		@Override
		public int hashCode() {
			// Combines the file hash and the duration hash as fileHash * 31 +
			// Long.hashCode(durationMs), using the same two fields that equals compares.
			return this.url.hashCode() * 31 + Long.hashCode(this.durationMs);
		}

		@Override
		public String toString() {
			// The label printed is "Image", not the class name Image2.
			return "Image(url=" + this.url + ", durationMs=" + this.durationMs + ")";
		}
	}
}
