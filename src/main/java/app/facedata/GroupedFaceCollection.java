/*
 * Immutable value holding a scid, which must not be null, together with three nullable campaign
 * codes, a nullable emotion code, a timestamp, a duration and three integer placement values.
 * equals, hashCode and toString each cover all ten fields. Because no field can change after
 * construction, an instance keeps the same hash for its whole life and can serve as a map key.
 */
package app.facedata;

import kotlin.jvm.internal.Intrinsics;

public final class GroupedFaceCollection {
	private final String scid;
	private final Integer intEmotion;
	private final Integer actionCampaign;
	private final Integer eventCampaign;
	private final Integer campaign;
	private final long maxTimestamp;
	private final int totalDuration;

	/**
	 * Unlike the nullable Integer fields in FaceCollection, location, fixture and position are
	 * primitives here, so each caller must supply a value. Passing a null Integer fails when it is
	 * unboxed.
	 */
	private final int location;

	private final int fixture;

	private final int position;

	public GroupedFaceCollection(String scid, Integer intEmotion, Integer actionCampaign, Integer eventCampaign, Integer campaign, long maxTimestamp, int totalDuration, int location, int fixture, int position) {
		// A null scid fails here, which lets hashCode call scid.hashCode() without a null check.
		Intrinsics.checkNotNullParameter(scid, "scid");
		this.scid = scid;
		this.intEmotion = intEmotion;
		this.actionCampaign = actionCampaign;
		this.eventCampaign = eventCampaign;
		this.campaign = campaign;
		this.maxTimestamp = maxTimestamp;
		this.totalDuration = totalDuration;
		this.location = location;
		this.fixture = fixture;
		this.position = position;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof GroupedFaceCollection)) return false;
		GroupedFaceCollection that = (GroupedFaceCollection) other;
		if (!Intrinsics.areEqual(this.scid, that.scid)) return false;
		if (!Intrinsics.areEqual(this.intEmotion, that.intEmotion)) return false;
		if (!Intrinsics.areEqual(this.actionCampaign, that.actionCampaign)) return false;
		if (!Intrinsics.areEqual(this.eventCampaign, that.eventCampaign)) return false;
		if (!Intrinsics.areEqual(this.campaign, that.campaign)) return false;
		if (this.maxTimestamp != that.maxTimestamp) return false;
		if (this.totalDuration != that.totalDuration) return false;
		if (this.location != that.location) return false;
		if (this.fixture != that.fixture) return false;
		if (this.position != that.position) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Starts from the scid hash, then for each later field multiplies by 31 and adds that
		// field's hash, with 0 for a null Integer. For example, if scid hashes to 2 and intEmotion
		// is null, the running value after that step is 62.
		var result = this.scid.hashCode();
		result = result * 31 + (this.intEmotion == null ? 0 : this.intEmotion.hashCode());
		result = result * 31 + (this.actionCampaign == null ? 0 : this.actionCampaign.hashCode());
		result = result * 31 + (this.eventCampaign == null ? 0 : this.eventCampaign.hashCode());
		result = result * 31 + (this.campaign == null ? 0 : this.campaign.hashCode());
		result = result * 31 + Long.hashCode(this.maxTimestamp);
		result = result * 31 + this.totalDuration;
		result = result * 31 + this.location;
		result = result * 31 + this.fixture;
		result = result * 31 + this.position;
		return result;
	}

	@Override
	public String toString() {
		String scid = this.scid;
		Integer intEmotion = this.intEmotion;
		Integer actionCampaign = this.actionCampaign;
		Integer eventCampaign = this.eventCampaign;
		Integer campaign = this.campaign;
		long maxTimestamp = this.maxTimestamp;
		int totalDuration = this.totalDuration;
		int location = this.location;
		int fixture = this.fixture;
		int position = this.position;
		return "GroupedFaceCollection(scid=" + scid + ", intEmotion=" + intEmotion + ", actionCampaign=" + actionCampaign + ", eventCampaign=" + eventCampaign + ", campaign=" + campaign + ", maxTimestamp=" + maxTimestamp + ", totalDuration=" + totalDuration + ", location=" + location + ", fixture=" + fixture + ", position=" + position + ")";
	}
}
