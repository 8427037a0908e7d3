/*
 * Holds one face record as a row of the facecollection table, with every value fixed at
 * construction except duration, which setDuration can change. FaceCollectionDaoImpl builds
 * instances from query rows and binds their getters into insert statements. equals, hashCode and
 * toString all cover the same fifteen fields, so two records are equal only when every field
 * matches, nulls included.
 */
package app.facedata;

import kotlin.jvm.internal.Intrinsics;

public final class FaceCollection {

	/**
	 * Key column; a uid of 0 on insert lets the database assign a new one through nullif in the
	 * insert query.
	 */
	private final int uid;

	private final long dateTimestamp;

	/**
	 * Only mutable field. Because equals and hashCode read it, changing it on an instance already
	 * held in a HashSet, or used as a HashMap key, leaves that instance filed under its old hash.
	 */
	private int duration;

	private final String face;
	private final Integer faceID;
	/**
	 * Integer code, stored in the column named emotion; the String emotion field below goes to
	 * column emotion_name.
	 */
	private final Integer intEmotion;
	private final String emotion;

	private final Integer campaign;
	private final Integer actionCampaign;
	private final Integer eventCampaign;

	private final Integer location;
	private final Integer fixture;
	private final Integer position;

	/**
	 * Stored as 1 or 0. markSynced sets the column to 1 in the table, but an instance already
	 * built keeps the value it was read with.
	 */
	private final boolean sync;

	private final String scid;

	public int getUid() {
		return this.uid;
	}

	public long getDateTimestamp() {
		return this.dateTimestamp;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getFace() {
		return this.face;
	}

	public Integer getFaceID () {
		return this.faceID;
	}

	public Integer getCampaign() {
		return this.campaign;
	}

	public Integer getActionCampaign() {
		return this.actionCampaign;
	}

	public Integer getEventCampaign() {
		return this.eventCampaign;
	}

	public Integer getIntEmotion() { return this.intEmotion; }

	public String getEmotion() {
		return this.emotion;
	}

	public String getScid() {
		return this.scid;
	}

	public Integer getLocation() {
		return this.location;
	}

	public Integer getFixture() {
		return this.fixture;
	}

	public Integer getPosition() {
		return this.position;
	}

	public boolean isSync() {
		return this.sync;
	}

	/**
	 * The parameter order differs from the field order: intEmotion and emotion follow
	 * eventCampaign, and scid comes before location, fixture and position, which is the order the
	 * DAO's row readers pass them in.
	 */
	public FaceCollection(int uid, long dateTimestamp, int duration, String face, Integer faceID, Integer campaign, Integer actionCampaign, Integer eventCampaign, Integer intEmotion, String emotion, String scid, Integer location, Integer fixture, Integer position, boolean sync) {
		this.uid = uid;
		this.dateTimestamp = dateTimestamp;
		this.duration = duration;
		this.face = face;
		this.faceID = faceID;
		this.campaign = campaign;
		this.actionCampaign = actionCampaign;
		this.eventCampaign = eventCampaign;
		this.intEmotion = intEmotion;
		this.emotion = emotion;
		this.scid = scid;
		this.location = location;
		this.fixture = fixture;
		this.position = position;
		this.sync = sync;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof FaceCollection)) return false;
		FaceCollection that = (FaceCollection) other;
		if (this.uid != that.uid) return false;
		if (this.dateTimestamp != that.dateTimestamp) return false;
		if (this.duration != that.duration) return false;
		// Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on the first
		// value.
		if (!Intrinsics.areEqual(this.face, that.face)) return false;
		if (!Intrinsics.areEqual(this.faceID, that.faceID)) return false;
		if (!Intrinsics.areEqual(this.campaign, that.campaign)) return false;
		if (!Intrinsics.areEqual(this.actionCampaign, that.actionCampaign)) return false;
		if (!Intrinsics.areEqual(this.eventCampaign, that.eventCampaign)) return false;
		if (!Intrinsics.areEqual(this.intEmotion, that.intEmotion)) return false;
		if (!Intrinsics.areEqual(this.emotion, that.emotion)) return false;
		if (!Intrinsics.areEqual(this.scid, that.scid)) return false;
		if (!Intrinsics.areEqual(this.location, that.location)) return false;
		if (!Intrinsics.areEqual(this.fixture, that.fixture)) return false;
		if (!Intrinsics.areEqual(this.position, that.position)) return false;
		if (this.sync != that.sync) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Starts from uid, then for each later field multiplies by 31 and adds that field's hash,
		// with 0 for a null. Example: uid 1, timestamp 0 and duration 5 give 1, then 1*31+0 = 31,
		// then 31*31+5 = 966 before the face term.
		var result = this.uid;
		var timestamp = this.dateTimestamp;
		// Long.hashCode folds the high and low 32 bits of the timestamp together with XOR.
		result = result * 31 + Long.hashCode(timestamp);
		result = result * 31 + this.duration;
		result = result * 31 + (this.face == null ? 0 : this.face.hashCode());
		result = result * 31 + (this.faceID == null ? 0 : this.faceID.hashCode());
		result = result * 31 + (this.campaign == null ? 0 : this.campaign.hashCode());
		result = result * 31 + (this.actionCampaign == null ? 0 : this.actionCampaign.hashCode());
		result = result * 31 + (this.eventCampaign == null ? 0 : this.eventCampaign.hashCode());
		result = result * 31 + (this.intEmotion == null ? 0 : this.intEmotion.hashCode());
		result = result * 31 + (this.emotion == null ? 0 : this.emotion.hashCode());
		result = result * 31 + (this.scid == null ? 0 : this.scid.hashCode());
		result = result * 31 + (this.location == null ? 0 : this.location.hashCode());
		result = result * 31 + (this.fixture == null ? 0 : this.fixture.hashCode());
		result = result * 31 + (this.position == null ? 0 : this.position.hashCode());
		result = result * 31 + Boolean.hashCode(this.sync);
		return result;
	}

	@Override
	public String toString() {
		int uid = this.uid;
		long dateTimestamp = this.dateTimestamp;
		int duration = this.duration;
		String face = this.face;
		Integer faceID = this.faceID;
		Integer campaign = this.campaign;
		Integer actionCampaign = this.actionCampaign;
		Integer eventCampaign = this.eventCampaign;
		Integer intEmotion = this.intEmotion;
		String emotion = this.emotion;
		String scid = this.scid;
		Integer location = this.location;
		Integer fixture = this.fixture;
		Integer position = this.position;
		boolean sync = this.sync;
		return "FaceCollection(uid=" + uid + ", dateTimestamp=" + dateTimestamp + ", duration=" + duration + ", face=" + face + ", faceID=" + faceID + ", campaign=" + campaign + ", actionCampaign=" + actionCampaign + ", eventCampaign=" + eventCampaign + ", intEmotion=" + intEmotion + ", emotion=" + emotion + ", scid=" + scid + ", location=" + location + ", fixture=" + fixture + ", position=" + position + ", sync=" + sync + ")";
	}
}
