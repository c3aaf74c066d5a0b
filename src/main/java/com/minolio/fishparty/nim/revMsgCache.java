package com.minolio.fishparty.nim;

public class revMsgCache {
    private String AudioFilePath = null;
    private byte[] Acount = null;
    private int status = 0;

    public revMsgCache(String audioFilePath, byte[] acount) {
        AudioFilePath = audioFilePath;
        Acount = acount;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    public int getStatus() {
        return this.status;
    }

    public byte[] getAcount() {
        return Acount;
    }

    public byte[] getAcountByAudioFilePath(String pPath) {
        if (AudioFilePath == null) {
            return null;
        }
        if (AudioFilePath.equals(pPath)) {
            return Acount;
        } else {
            return null;
        }
    }

    public String getAudioFilePath() {
        return AudioFilePath;
    }

    public void reset() {
        AudioFilePath = null;
        Acount = null;
    }

}
