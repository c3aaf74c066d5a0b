/*
 * Downloads a URL into a file using ten parallel range tasks, then checks the result's MD5 against
 * verifyCode and renames the file to the target path. run() reads the content length, sizes a
 * working file to match, splits it into ten blocks and submits a RangeDownloadTask for each block
 * to a fixed pool. It then polls the tasks once a second, adding up their downloaded bytes for
 * progress and speed, and resubmits failed tasks until their retries run out. Outcomes are
 * reported as state codes through sendMessage. The finally block's cleanup stops the tasks, shuts
 * the pool down and deletes the working file unless the state reached 103.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class MultiDownloadFileTask extends DownloadFileTask {

    /**
     * Number of ranges; the pool created in run() also has ten threads.
     */
    private int threadCount = 10;
    /**
     * Starts at 2,097,152 bytes, but run() replaces it with totalSize / 10.
     */
    private long blockSize = 200 * 1024 * 1024L / 100;
    private long currentSize = 0;
    private long usedTime = 0;
    private long currentTime = 0;
    private ExecutorService executor = null;
    private ArrayList< RangeDownloadTask > subTasks = new ArrayList< RangeDownloadTask >();

    @Override
    public final void setManager( NetworkCoreBase mg ) {
        super.setManager( mg );
    }

    public MultiDownloadFileTask( int downloadType, String url, String filePath, String msgSign, long length, String token ) {
        super( 3, url, filePath, msgSign, 0, token );
    }

    /**
     * A task is submitted only while the pool is live; one already in the list is logged and not
     * run again.
     */
    private synchronized void addSubTask( RangeDownloadTask task ) {
        if ( task == null || subTasks == null || executor == null || executor.isShutdown() ) {
            return;
        }

        if ( subTasks.contains( task ) ) {
            GlobalLog.v( "already has tasks: " + subTasks.size() );
        } else {
            subTasks.add( task );
            executor.execute( task );
        }
    }

    /**
     * A malformed url yields null, and run() then fails in its generic exception handler with
     * state -2.
     */
    private URL toUrl() {
        URL u = null;
        try {
            u = new URL( url );
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
        }
        return u;
    }

    /**
     * Works on a copy so cancelling cannot disturb the list; unlike stopSubTasks, the tasks stay
     * listed.
     */
    private synchronized void pauseSubTasks() {
        List< RangeDownloadTask > tmps = new ArrayList< RangeDownloadTask >();
        tmps.addAll( subTasks );
        for ( RangeDownloadTask task : tmps ) {
            if ( task != null ) {
                task.cancelTask();
            }
        }
    }

    private synchronized void stopSubTasks() {
        List< RangeDownloadTask > tmps = new ArrayList< RangeDownloadTask >();
        tmps.addAll( subTasks );
        for ( RangeDownloadTask task : tmps ) {
            if ( task != null ) {
                task.stopTask();
            }
        }
        subTasks.clear();
    }

    /**
     * Called from run()'s finally block; after interrupting the pool it waits in 10-second rounds,
     * sleeping 1 s between them, until all threads have ended.
     */
    private void cleanup() {
        stopSubTasks();
        if ( executor != null ) {
            executor.shutdownNow();
            try {
                while ( !executor.awaitTermination( 10, TimeUnit.SECONDS ) ) {
                    Thread.sleep( 1000 );
                }
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
            executor = null;
        }
        // keep the file only once it passed verification
        if ( mDownloadFile != null && mDownloadFile.exists() && state != 103 ) {
            boolean res = mDownloadFile.delete();
            GlobalLog.e( "Delete download file: " + mDownloadFile.getAbsolutePath() + "\ndel res:" + res );

        } else {
            GlobalLog.e( "Del file is not existed: " + ( mDownloadFile != null ? mDownloadFile.getAbsolutePath() : "null" ) );
        }
    }

    /**
     * Deletes sibling files that start with the result name and end in ".temp", for example
     * app.apk.1.temp for app.apk but not other.temp.
     */
    private static void deleteTempFiles( File resultFile ) {
        final File dir = resultFile.getParentFile();
        if ( dir.isDirectory() ) {
            File[] dirs = dir.listFiles();
            if ( dirs == null || dirs.length == 0 ) {
                return;
            }
            for ( File f : dirs ) {
                if ( f.getName().startsWith( resultFile.getName() ) && f.getName().endsWith( ".temp" ) ) {
                    GlobalLog.i( "DEL FILE: " + f.getName() );
                    f.delete();
                }
            }
        }
    }

    /**
     * Only progress fields are copied; the copy gets its own empty subTasks list and no executor.
     */
    public MultiDownloadFileTask( MultiDownloadFileTask other ) {
        super( other );
        blockSize = other.blockSize;
        currentSize = other.currentSize;
        usedTime = other.usedTime;
        currentTime = other.currentTime;
        threadCount = other.threadCount;
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = super.getBundle();
        if ( bundle == null ) {
            bundle = new Bundle();
        }
        bundle.putLong( "block_size", blockSize );
        bundle.putLong( "current_size", currentSize );
        bundle.putLong( "used_time", usedTime );
        bundle.putLong( "current_time", currentTime );
        // threadCount is saved under the key single_count.
        bundle.putLong( "single_count", threadCount );
        return bundle;
    }

    @Override
    public final void run() {
        Log.e( "MuliteDownloadFileTask", "START-MULITE-DOWNLOAD" );
        // A stop requested before start returns without any state message and without running
        // cleanup.
        if ( isReqStop ) {
            GlobalLog.w( "HAS REQ STOP" );
            return;
        }
        if ( manager == null ) {
            Log.e( "MuliteDownloadFileTask", "WHY Manager is null?" );
            state = -2;
            sendMessage();
            return;
        }
        isRun = true;
        try {
            state = 100;
            sendMessage();
            URL url = toUrl();
            GlobalLog.v( "DOWNLOAD URL:" + url.toString() );
            HttpURLConnection conn;

            long sltime = System.currentTimeMillis();
            // The connection is used only to read the content length, with 5-second timeouts; any
            // I/O error sets totalSize to -1.
            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout( 5000 );
                conn.setReadTimeout( 5000 );
                conn.setRequestMethod( "GET" );
                url = conn.getURL();
                this.url = url.toString();
                totalSize = conn.getContentLength();
                conn.disconnect();
            } catch ( ProtocolException e1 ) {
                totalSize = -1;
                e1.printStackTrace();
            } catch ( IOException e1 ) {
                totalSize = -1;
                e1.printStackTrace();
            }
            GlobalLog.v( "GET FILE LENGTH TIME: " + ( System.currentTimeMillis() - sltime ) + "ms" );
            // An unknown (-1) or zero length ends the run with state -2.
            if ( totalSize <= 0 ) {
                state = -2;
                sendMessage();
                return;
            }
            if ( mDownloadFile == null ) {
                mDownloadFile = createSDFileIncludeDir();
            }
            if ( mDownloadFile == null ) {
                state = -2;
                sendMessage();
                return;
            }
            // The working file is sized in advance so that each range task can write at its own
            // offset; "rwd" mode writes content synchronously.
            RandomAccessFile raf = new RandomAccessFile( mDownloadFile, "rwd" );
            try {
                raf.setLength( totalSize );
            } finally {
                raf.close();
            }
            // For totalSize 1,000,005 the block is 100,000 bytes: ranges run 0..99,999,
            // 100,000..199,999 and so on, and the last runs from 900,000 to 1,000,005, taking the
            // remainder.
            blockSize = totalSize / 10;
            if ( executor == null ) {
                executor = Executors.newFixedThreadPool( 10 );
            }
            // split the file into ranges, the last one runs to the end
            for ( int i = 0; i < threadCount; i++ ) {
                long start = i * blockSize;
                long end = ( i + 1 ) * blockSize - 1;
                if ( i == threadCount - 1 ) {
                    end = totalSize;
                }
                addSubTask( new RangeDownloadTask( i, totalSize, this.url, mDownloadFile, start, end ) );
            }
            state = 101;
            sendMessage();
            long tlen = 0;
            boolean succ = false;
            long ptime = System.currentTimeMillis();
            long passTime;
            int ints = 0;
            int lastPer = 0;
            // poll the range tasks once a second, retrying failed ones
            while ( !succ && isRun ) {
                int overCount = 0;
                tlen = 0;
                for ( RangeDownloadTask task : subTasks ) {
                    if ( !isRun ) {
                        return;
                    }
                    // A failed, incomplete task loses one retry and is resubmitted without its
                    // bytes counting in this pass; when retryCount reaches zero the whole download
                    // fails with state -2.
                    if ( task.failed && isRun && !task.completed && executor != null ) {
                        GlobalLog.e( "FOUND FAILED TASK: " + task.id );
                        task.failed = false;
                        task.retryCount--;
                        if ( task.retryCount <= 0 ) {
                            state = -2;
                            sendMessage();
                            return;
                        } else {
                            executor.execute( task );
                        }
                    } else {
                        tlen = tlen + task.downloadedSize;
                        if ( task.completed ) {
                            overCount++;
                        }
                    }
                }
                currentSize = tlen;
                copySize = currentSize;
                // Integer division rounds down, so 523,000 of 1,000,000 bytes gives 52; the loop
                // ends at 100 percent or when every task has completed.
                ints = (int)( tlen * 100 / totalSize );
                succ = ( ints == 100 || overCount == subTasks.size() );
                currentTime = System.currentTimeMillis();
                // Speed is total bytes over whole elapsed seconds, in KB/s, with at least one
                // second assumed: 3,145,728 bytes after 3 s gives 1024.
                passTime = (int)( ( currentTime - ptime ) / 1000 );
                if ( passTime == 0 ) {
                    passTime = 1;
                }
                usedTime = passTime;
                downloadSpeed = (int)( currentSize / passTime ) / 1024;
                GlobalLog.v( "download percent: " + ints + " speed: " + downloadSpeed + " compCount: " + overCount );
                percent = ints;
                state = 102;
                // A progress message is sent only when the percent has risen since the previous
                // poll.
                if ( ints - lastPer > 0 ) {
                    sendMessage();
                }
                lastPer = ints;
                Thread.sleep( 1000 );
            }

            // A stop during polling ends here, and cleanup then deletes the partial file.
            if ( !isRun ) {
                return;
            }

            String md5Result = FileMd5Util.getFileMd5( mDownloadFile );
            boolean PASSED = true;
            // The check is skipped when either code is three characters or shorter, which includes
            // a hash that could not be computed, and the file is then accepted.
            if ( md5Result != null && verifyCode != null && verifyCode.length() > 3 && md5Result.length() > 3 && !TextUtils.equals( verifyCode, md5Result ) ) {
                state = -3;
                GlobalLog.e( "DOWNLOAD NO PASS VERIFY: NET->" + verifyCode + " CUR->" + md5Result );
                sendMessage();
                PASSED = false;
                isRun = false;
            }
            if ( PASSED && isRun ) {
                GlobalLog.i( "DOWNLOAD PASS VERIFY" );
                File resultFile = new File( filePath );
                chmod777( resultFile );
                if ( !mDownloadFile.renameTo( resultFile ) ) {
                    state = -2;
                    sendMessage();
                    return;
                }
                // State 103 makes cleanup leave the file in place.
                state = 103;
                percent = 100;
                sendMessage();
                deleteTempFiles( resultFile );

            }
        } catch ( Exception e ) {
            e.printStackTrace();
            state = -2;
            sendMessage();
        } finally {
            cleanup();
        }
    }

    /**
     * Clearing isRun first ends the polling loop at its next check; the subtasks are cancelled but
     * kept listed, and the parent's stop runs last.
     */
    @Override
    public final void stopTask() {
        GlobalLog.e( "MultiDownloadTask REQ STOP TASK" + token );
        isRun = false;
        pauseSubTasks();
        super.stopTask();
    }
}
