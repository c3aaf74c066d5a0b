/*
 * Downloads a list of URLs into files under one directory, writing each into a ".temp" file beside
 * its destination, optionally checking it against an expected MD5 and then renaming it into place.
 * run drives the job: it creates the temp files, opens each URL with openStream, copies the data
 * through write2SDFromInput while updating percent, and ends with state 103 if every destination
 * was written or -2 otherwise. Progress and outcome go out through sendMessage to the manager,
 * which on -2 also deletes the temp files; stopTask deletes them as well before delegating to the
 * superclass.
 */
package com.brisato.lib.utils;

import android.text.TextUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileDownloadTask extends DownloadFileTask {

    private String dirName = null;
    private List<String> urls = null;
    private List<String> md5s = null;
    private List<String> filePaths = null;
    private List<File> tempFiles = null;

    /**
     * URLs, checksums and file names are matched by index; each destination is dirName joined to
     * its name with exactly one slash, e.g. "dl" or "dl/" with "a.apk" both give "dl/a.apk". A
     * null md5s list becomes empty, so no file is checked.
     */
    public FileDownloadTask(int taskId, List<String> urls, String dirName, List<String> filespath, List<String> md5s) {
        super(502);
        this.dirName = dirName;
        this.urls = new ArrayList<String>();
        this.urls.addAll(urls);
        // checksums expected for each url, in the same order
        this.md5s = new ArrayList<String>();
        if (md5s != null) {
            this.md5s.addAll(md5s);
        }
        this.filePaths = new ArrayList<String>();
        for (int i = 0; i < filespath.size(); i++) {
            String p = dirName.endsWith("/") ? dirName + filespath.get(i) : dirName + "/" + filespath.get(i);
            this.filePaths.add(p);
        }
        this.state = 100;
    }

    @Override
    public final void run() {
        if (!this.isReqStop) {
            // Temp files are created only when none exist, and sendMessage nulls the list after a
            // failure, so a later run starts from fresh files.
            if (this.tempFiles == null) {
                this.tempFiles = createTempFiles();
                if (this.tempFiles == null) {
                    this.state = -2;
                    this.sendMessage();
                    return;
                }
            }
            this.isRun = true;
            this.state = 101;
            this.sendMessage();
            List writed = new ArrayList();

            for (int i = 0; i < this.urls.size(); i++) {
                String md5 = null;
                // A URL that cannot be opened ends the whole run with state -2, leaving the
                // remaining URLs unfetched.
                InputStream is = this.openStream(this.urls.get(i), 0);
                if (is == null) {
                    this.state = -2;
                    this.sendMessage();
                    return;
                }

                // URLs beyond the number of temp files are opened but only closed, never written.
                if (i < this.tempFiles.size()) {
                    File file = this.write2SDFromInput(this.tempFiles.get(i), is);
                    if (file != null) {
                        if (this.md5s != null && this.md5s.size() != 0 && i < this.md5s.size()) {
                            md5 = this.md5s.get(i);
                        } else {
                            md5 = null;
                        }

                        // Verification happens only when an expected checksum exists for this
                        // index and both strings are longer than 3 characters; otherwise the file
                        // is accepted as is. A mismatch deletes the temp file and moves on, so
                        // that index never reaches writed.
                        if (md5 != null) {
                            String fileMd5 = FileMd5Util.getFileMd5(file);
                            if (fileMd5 != null && md5 != null && md5.length() > 3 && fileMd5.length() > 3) {
                                if (!md5.equalsIgnoreCase(fileMd5)) {
                                    file.delete();
                                    continue;
                                }
                            }
                        }

                        GlobalLog.i("DOWNLOAD PASS VERIFY: " + file.getAbsolutePath());
                        // The rename moves the temp file onto its final path; if the rename fails
                        // the file is not counted.
                        if (file.renameTo(new File(this.filePaths.get(i)))) {
                            writed.add(new File(this.filePaths.get(i)));
                        }
                    }
                } else {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Success needs one written file per destination path; e.g. with 3 paths and one
            // checksum mismatch, writed holds 2 and the run ends at -2.
            if (this.filePaths.size() == writed.size()) {
                this.state = 103;
                this.percent = 100;
            } else {
                this.state = -2;
            }

            this.sendMessage();
            this.isRun = false;
        } else {
            GlobalLog.e("HAS REQ STOP");
        }
    }

    @Override
    protected final void sendMessage() {
        // Failure removes every temp file that still exists and drops the list.
        if (this.state == -2) {
            if (this.tempFiles != null) {
                Iterator<File> iter = this.tempFiles.iterator();
                File file = null;
                while (iter.hasNext()) {
                    file = iter.next();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            } 
            this.tempFiles = null;
        }

        NetworkCoreBase manager = this.manager;
        // The manager is notified only while isRun is set and a manager is attached.
        if (this.isRun && manager != null) {
            manager.notifyTaskChanged(this.state, this);
        }
    }

    @Override
    public final void stopTask() {
        GlobalLog.e("Download TASK REQ STOP");
        if (this.tempFiles != null) {
            Iterator<File> iter = this.tempFiles.iterator();
            File file = null;
            while (iter.hasNext()) {
                file = iter.next();
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
        super.stopTask();
    }

    @Override
    public final File write2SDFromInput(File file, InputStream is) {
        OutputStream output = null;
        try {
            // The target must already exist, as createTempFiles ensures; the new FileOutputStream
            // truncates it and the stream fills it in 1024-byte chunks.
            if (file != null && file.exists()) {
                try {
                    if (is != null) {
                        output = new FileOutputStream(file);

                        byte[] buffer = new byte[1024];
                        int length;

                        while ((length = is.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                            long lastCopySize = this.copySize;

                            this.copySize += (long) length;
                            int newPercent;
                            // With a known total, progress is the share of bytes copied, e.g.
                            // 512000 of 1024000 gives 50, and a message goes out only when the
                            // whole-number percent rises. copySize and totalSize are fields shared
                            // by all files of the task.
                            if (this.totalSize > 0L) {
                                newPercent = (int) ((float) this.copySize / (float) this.totalSize * 100.0F);
                                if (newPercent > this.percent) {
                                    this.percent = newPercent;
                                    GlobalLog.v("P: " + newPercent);

                                    this.state = 102;

                                    this.sendMessage();
                                }
                            } else if (this.copySize / 20480L > lastCopySize / 20480L) {
                                // Without a known total, a progress message with percent 0 goes
                                // out each time the copied count crosses a 20480-byte boundary,
                                // e.g. going from 20000 to 21024 bytes.
                                this.percent = 0;
                                this.state = 102;
                                this.sendMessage();
                            }
                        }

                        is.close();
                        return file;
                    }

                } catch (Exception e) {
                    // A read or write error deletes the partly written file and returns null,
                    // which run treats as this file not being written.
                    e.printStackTrace();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    return null;
                } finally {
                    if (null != output) {
                        try {
                            output.close();
                            output = null;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
                return file;
            }
            return null;
        } catch (Throwable ex) {
            // A throwable escaping the inner handling closes the output stream before being
            // rethrown.
            if (null != output) {
                try {
                    output.close();
                    output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            throw ex;
        }
        
    }

    private InputStream openStream(String url, int redirectCount) {
        InputStream response = null;
        try {
            GlobalLog.d("DOWNLOAD URL:" + url);
            HttpURLConnection httpconn = (HttpURLConnection)new URL(url).openConnection();
            httpconn.setConnectTimeout(30000);
            httpconn.setReadTimeout(30000);
            httpconn.setRequestMethod("GET");
            httpconn.setRequestProperty("http.useragent", System.getProperty("http.agent"));
            // totalSize is taken from a response only while it is not positive; getContentLength
            // yields -1 when the server sends no length, which leaves the next response free to
            // set it.
            if (this.totalSize <= 0L) {
                this.totalSize = (long) httpconn.getContentLength();
            }
            int code = httpconn.getResponseCode();

            GlobalLog.d("DOWNLOAD RES: " + code);

            // Status 200 returns the body stream and any status other than 301 or 302 yields null.
            // A redirect is followed through the Location header while redirectCount is below 3,
            // so the first request plus three redirects are tried and a fourth redirect yields
            // null.
            if (code == 200) {
                response = httpconn.getInputStream();
            } else if (code != 301 && code != 302) {
                response = null;
            } else if (redirectCount < 3) {
                String location = httpconn.getHeaderField("Location");
                GlobalLog.v("show redirect: " + location);
                response = this.openStream(location, redirectCount + 1);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    private List<File> createTempFiles() {
        File fileDir = new File(this.dirName);
        // A missing directory is created with its parents; if that fails, the null result makes
        // run end with -2.
        if (!fileDir.exists()) {
            boolean bflag = fileDir.mkdirs();
            if (!bflag) return null;
            else {
                makeWorldWritable(fileDir.getParentFile());
                makeWorldWritable(fileDir);
            }
        }

        List<File> ret = new ArrayList<File>();
        Iterator<String> iter = this.filePaths.iterator();

        while (iter.hasNext()) {
            String path = iter.next();
            File file = new File(path);
            File tmp = new File(path + ".temp");
            // Existing destination and temp files are removed first so each download starts from
            // an empty temp file.
            if (file.exists()) file.delete();
            if (tmp.exists()) tmp.delete();

            try {
                tmp.createNewFile();
                makeWorldWritable(tmp);
                GlobalLog.i("crate temp download file: " + tmp.getName());
                ret.add(tmp);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        return ret;
    }

    /**
     * Passing true as the second argument limits each permission change to the owner.
     */
    private static void makeWorldWritable(File f) {
        f.setReadable(true, true);
        f.setExecutable(true, true);
        f.setWritable(true, true);
    }

    @Override
    public final String toString() {
        return "DownloadFileTask [dirName=" + this.dirName + ", filePath=" + this.filePaths + ", totalSize=" + this.totalSize + ", percent=" + this.percent + ", copySize=" + this.copySize + "]";
    }
}
