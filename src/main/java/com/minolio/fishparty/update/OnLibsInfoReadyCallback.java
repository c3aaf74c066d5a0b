/*
 * Receives one library entry. An empty name means nothing to fetch.
 */
package com.minolio.fishparty.update;

public interface OnLibsInfoReadyCallback{
	//name,link,length,md5
	public void OnInfoReady(String name,String link,int length,String md5);
}
