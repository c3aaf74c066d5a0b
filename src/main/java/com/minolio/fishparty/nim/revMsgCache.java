/*
 * Holds one received audio file path, the byte array paired with it and an int status. A lookup by
 * path returns the bytes only when the path matches exactly. reset clears the pair but keeps the
 * status.
 */
package com.minolio.fishparty.nim;

public class revMsgCache {
    private String AudioFilePath = null;
    private byte[] Acount = null;
    private int status = 0;

    public revMsgCache(String audioFilePath, byte[] acount) {
        AudioFilePath = audioFilePath;
        Acount = acount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public byte[] getAcount() {
        return Acount;
    }

    /**
     * Returns null when nothing is cached or when the path differs. Otherwise it returns the
     * stored array itself.
     */
    public byte[] getAcountByAudioFilePath(String path) {
        if (AudioFilePath == null) {
            return null;
        }
        if (AudioFilePath.equals(path)) {
            return Acount;
        } else {
            return null;
        }
    }

    public String getAudioFilePath() {
        return AudioFilePath;
    }

    /**
     * Status is left as it is, so callers that depend on it must set it again themselves.
     */
    public void reset() {
        AudioFilePath = null;
        Acount = null;
    }

}
