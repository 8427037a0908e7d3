/*
 * Holds one campaign's media download and display state behind synchronized accessors, so threads
 * that share an instance see consistent values. Most setters call markDirty, and a consumer can
 * poll isDirty, read getReasonDirty, then call resetDirty once it has handled the change. The
 * setters for needed-download, force-download, internet-download, attempt and network attempt
 * change state without marking dirty, so those changes alone never raise the flag. After
 * deserialization, dirty comes back false because it is transient.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class CampaignMediaPreferencesV4 implements Serializable{
	/**
	 * Serialized instances carry this value; changing it makes older stored instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 4L; 

	/**
	 * Not written by serialization, so a deserialized copy always starts with dirty false
	 * regardless of its state when saved.
	 */
	private transient boolean dirty = false;
    /**
     * Stays -1 until setID is called.
     */
    private int ID = -1;
    private volatile boolean downloaded = false;
    private volatile boolean failed = false;
    private volatile boolean ready = false;
    private volatile boolean idle = false;
    private volatile boolean lifted = false;
    private volatile boolean touched = false;
    private volatile boolean isDefault = false;
    /**
     * Collects the reasons passed to setFailed(true, ...), one after another; only resetDirty
     * empties it.
     */
    private volatile String reasonDirty = "";
    private volatile int priority = 0;
    private volatile int attempt = 0;
    private volatile boolean isNeededDownload = true;
    private volatile boolean forceDownload = false;
    private volatile boolean downLoadedByInternet = true;
    private volatile int attemptNetwork = 0;

    /**
     * Runs inside the caller's lock, since every caller is itself synchronized on this instance.
     */
    private synchronized void markDirty() {
    	dirty = true;
    }

    public final synchronized void setIdle( boolean _idle ) {
    	idle = _idle;
    	markDirty();
    }

    public final synchronized void setLifted( boolean _lifted ) {
    	lifted = _lifted;
    	markDirty();
    }

    /**
     * Unlike most setters, this does not mark the instance dirty.
     */
    public final synchronized void setNeededDownload(boolean _needed) {
        isNeededDownload = _needed;
    }

    public final synchronized void setPriority( int _priority ) {
    	priority = _priority;
    	markDirty();
    }

    public final synchronized void setReady( boolean _ready ) {
    	ready = _ready;
    	markDirty();
    }

    public final synchronized void setTouched( boolean _touched ) {
    	touched = _touched;
    	markDirty();
    }

    public final synchronized int getAttempt() {
    	return attempt;
    }

    public final synchronized boolean isDirty() {
    	return dirty;
    }

    public final synchronized boolean isDownloaded() {
    	return downloaded;
    }

    public final synchronized boolean isFailed() {
    	return failed;
    }

    public final synchronized int getID() {
    	return ID;
    }

    public final synchronized boolean isIdle() {
    	return idle;
    }

    public final synchronized boolean isLifted() {
    	return lifted;
    }

    public final synchronized int getPriority() {
    	return priority;
    }

    public final synchronized boolean isReady() {
    	return ready;
    }

    public final synchronized String getReasonDirty() {
    	return reasonDirty;
    }

    public final synchronized boolean isTouched() {
    	return touched;
    }

    public final synchronized int getAttemptNetwork() {
        return attemptNetwork;
    }

    public final synchronized boolean isDefault() {
    	return isDefault;
    }

    public final synchronized boolean isDownLoadedByInternet() {
        return downLoadedByInternet;
    }

    public final synchronized boolean isForceDownload() {
        return forceDownload;
    }

    /**
     * Is downloading necessary
     */
    public final synchronized boolean isNeededDownload() {
        return isNeededDownload;
    }

    /**
     * Clears the flag and the collected reasons together, so the next isDirty check reports only
     * changes made after this call.
     */
    public final synchronized void resetDirty() {
        dirty = false;
        reasonDirty = "";
    }

    public final synchronized void setAttempt( int _attempt ) {
        attempt = _attempt;
    }

    public final synchronized void setAttemptNetwork( int _attemptNetwork ) {
        attemptNetwork = _attemptNetwork;
    }

    public final synchronized void setDefault(boolean _default) {
        isDefault = _default;
        markDirty();
    }

    @Override
    public String toString(){
        return "";
    }

    public final synchronized void setDownLoadedByInternet(boolean _downLoadedByInternet) {
        downLoadedByInternet = _downLoadedByInternet;
    }

    public final synchronized void setDownloaded( boolean _downloaded ) {
    	downloaded = _downloaded;
    	markDirty();
    }

    /**
     * The reason is appended with no separator, so failing with "a" and then with "b" leaves
     * getReasonDirty returning "ab". Passing false clears failed but keeps the reasons already
     * collected, and it still marks dirty.
     */
    public final synchronized void setFailed( boolean _failed, String _reason ) {
    	failed = _failed;
    	if( _failed ) {
    		reasonDirty += _reason;
    	}
    	markDirty();
    }

    public final synchronized void setForceDownload( boolean _forceDownload ) {
        forceDownload = _forceDownload;
    }

    public final synchronized void setID( int _ID ) {
    	ID = _ID;
    	markDirty();
    }
}
