package com.minolio.fishparty.update;

public interface OnLibsInfoReadyCallback{
	//name,link,length,msg
	public void OnInfoReady(String name,String link,int length,String msg);
}
