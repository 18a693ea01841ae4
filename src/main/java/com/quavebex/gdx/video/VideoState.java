package com.quavebex.gdx.video;

import java.io.Serializable;

/**
 * Serializable holder of a video name and a sequence name.
 */
public class VideoState implements Serializable {

	private final String videoName;
	private final String SequenceName;
	
	/**
	 * Both names are stored as given; null is neither rejected nor replaced.
	 */
	public VideoState(String videoName, String sequenceName){
		this.videoName = videoName;
		SequenceName = sequenceName;
	}

	public String getVideoName() {
		return videoName;
	}

	public String getSequenceName() {
		return SequenceName;
	}
}
