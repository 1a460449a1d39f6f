/*
 * Holds one avatar address in the url field inherited from the superclass.
 */
package com.garririx.client.data;

public class AvatarData extends ImageDownloadManager {

	private static final String tag = "AvatarData";
	
	public AvatarData(String url) {
	
		this.url = url;
	}

}
