/*
 * Downloads one URL into a local file by splitting it into byte ranges that several threads fetch
 * in parallel, and keeps a ".meta" file so an interrupted download can resume. The ControlThread
 * started by the constructor sends a HEAD request and decides whether to resume from the meta
 * file. It then hands blocks from remainBlocks to DownloadThreads, at most maxThreadCount at once,
 * waits for them, and checks an optional MD5 file. The block lists, thread list, savedSize and
 * fileHandle are shared, guarded by the FileDownloader monitor, and threads coordinate through
 * wait/notify on it. Callers poll getState and the progress methods, and may call cancel at any
 * time.
 */
package com.tordetix.scryer;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileDownloader {

    /**
     * Values of state: INIT until setup finishes, then DOWNLOADING, ending in FINISHED or ERROR;
     * cancel can switch to CANCELED from any state.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_CANCELED = 4;

    //failed tries of one block before the download ends with an error
    protected static final int MAX_RETRY_COUNT = 5;

    //constructor parameters
    protected String url;
    protected File file;
    protected File metaFile;
    /**
     * When the server has no Accept-Ranges header, these become 1 thread and one block as large as
     * the file.
     */
    protected int maxThreadCount;
    protected int maxBlockSize;

    //state
    protected int state;
    /**
     * Set together with STATE_ERROR; null otherwise.
     */
    protected String errorMessage;

    /**
     * Byte count held in an int, so files need to be under 2 GB; it stays 0 until the
     * ControlThread has the server's size.
     */
    protected int fileSize;
    /**
     * Epoch milliseconds from Last-Modified; stored in the meta file with fileSize and compared to
     * the server's values to allow a resume.
     */
    protected long lastModified;

    /**
     * Bytes of fully finished blocks; bytes of blocks still downloading are added separately by
     * getDownloadedSize.
     */
    protected int savedSize;
    /**
     * Opened in "rws" mode, so each write reaches storage synchronously; closed by cancel or at
     * the end of ControlThread.run.
     */
    protected RandomAccessFile fileHandle;

    /**
     * Entries are {offset, length, downloaded}; each array is also held by its DownloadThread,
     * which advances [2], and finishBlock finds it by reference.
     */
    protected List<int[]> downloadingBlocks = new ArrayList<int[]>();
    /**
     * Live download threads; the ControlThread waits while this list holds maxThreadCount or more.
     */
    protected List<DownloadThread> downloadThreads = new ArrayList<DownloadThread>();
    /**
     * Entries are {offset, length} not yet handed out; acquireBlock consumes or shrinks the first
     * one.
     */
    protected List<int[]> remainBlocks = new ArrayList<int[]>();

    protected ControlThread controlThread;

    /**
     * Starts the download at once. localPath needs a parent directory part, because getParentFile
     * returns null for a bare file name.
     */
    public FileDownloader(String url, String localPath, int maxThreadCount, int maxBlockSize) {
        this.url = url;
        this.file = new File(localPath);
        file.getParentFile().mkdirs();

        // The meta file sits beside the target, named after it with ".meta" appended.
        this.metaFile = new File(localPath + ".meta");

        this.maxThreadCount = maxThreadCount;
        this.maxBlockSize = maxBlockSize;

        this.state = STATE_INIT;

        this.controlThread = new ControlThread();
        controlThread.start();
    }

    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns the lower-case hex MD5 of the file's contents, or "" if reading or hashing throws.
     */
    public static String getFileMD5(File f) {
        String MD5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[10240];
            int numRead = 0;
            // read returns -1 only at end of stream; zero-length reads are skipped.
            while ((numRead = fis.read(buffer)) >= 0) {
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            fis.close();
            MD5 = getHexString(digest.digest());
        } catch (Exception e) {
        }

        return MD5;
    }

    /**
     * Writes two characters per byte, high nibble first. For byte 0xA5 (-91), b >>> 4 gives
     * 0x0FFFFFFA after sign extension, and & 0xf keeps 0xA, so "a5" results; the mask is what
     * makes negative bytes safe.
     */
    public static String getHexString(byte[] bytes) {
        char c[] = new char[bytes.length * 2];
        int k = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            c[k++] = hexDigits[b >>> 4 & 0xf];
            c[k++] = hexDigits[b & 0xf];
        }
        return new String(c);
    }

    /**
     * Runs the whole lifecycle once: file info, setup or resume, block dispatch, waiting,
     * finishing and MD5 check.
     */
    protected class ControlThread extends Thread {
        /**
         * Filled by fetchFileInfo and read only by this thread afterwards.
         */
        protected int serverFileSize;
        protected boolean serverSupportRanges;
        protected long serverFileLastModified;

        /**
         * Throws IOException when the HEAD response is not 200 or has no usable Content-Length;
         * otherwise it sets the three server fields.
         */
        protected void fetchFileInfo() throws IOException {

            HttpURLConnection conn = null;
            try {
                //head request
                Log.i("scryer", "Fetch file info for url: " + url);
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException();
                }

                this.serverFileSize = conn.getContentLength();
                Log.i("scryer", "conent length = " + this.serverFileSize);
                //-1: no length given, or over 2 GB
                if (this.serverFileSize < 0) {
                    throw new IOException();
                }

                // Only whether the header exists is checked, not its value.
                this.serverSupportRanges = conn.getHeaderField("Accept-Ranges") != null;
                Log.i("scryer", "Accept-Ranges = " + conn.getHeaderField("Accept-Ranges"));

                String strLastModified = conn.getHeaderField("Last-Modified");
                Log.i("scryer", "Last-Modified = " + strLastModified);
                // Without a parsable date the current time is used, so a saved meta file normally
                // fails the timestamp match and a new download starts.
                if (strLastModified == null) {
                    this.serverFileLastModified = System.currentTimeMillis();
                } else {
                    try {
                        // Locale.US lets English day and month names parse whatever the device
                        // locale is.
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        Date lastModifiedTime = format.parse(strLastModified);
                        this.serverFileLastModified = lastModifiedTime.getTime();
                    } catch (Exception e) {
                        this.serverFileLastModified = System.currentTimeMillis();
                    }
                }

                Log.i("scryer", "Last-Modified time = " + new Date(this.serverFileLastModified).toString());

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Returns the trimmed body of url + ".md5.txt", or null on any failure; null makes run
         * skip the MD5 check.
         */
        protected String fetchFileMD5() {
            HttpURLConnection conn = null;
            try {
                Log.i("scryer", "Fetch md5 for url: " + url);
                conn = (HttpURLConnection) new URL(url + ".md5.txt").openConnection();
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException();
                }
                // An unknown length (-1) makes this array size negative; the resulting exception
                // is caught and gives null.
                byte[] buf = new byte[conn.getContentLength()];
                InputStream is = conn.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                dis.readFully(buf);
                is.close();
                return new String(buf, "UTF-8").trim();
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e1) {

                    }
                }
            }

            return null;
        }

        @Override
        public void run() {

            try {
                fetchFileInfo();
            } catch (IOException e) {
                // A cancel during the HEAD request keeps STATE_CANCELED instead of being
                // overwritten with an error.
                if (state != STATE_CANCELED) {
                    state = STATE_ERROR;
                    errorMessage = "Fail to get file information";
                }
                return;
            }

            if (state == STATE_CANCELED) {
                return;
            }

            // A zero-length file is reported as an error rather than created empty.
            if (serverFileSize == 0) {
                state = STATE_ERROR;
                errorMessage = "Empty file";
                return;
            }

            synchronized (FileDownloader.this) {
                //cancel may have come after the check above; cancel waits for this block
                if (state == STATE_CANCELED) {
                    return;
                }
                boolean isContinue = false;
                // Without range support the download always starts over, as one block fetched by
                // one thread.
                if (!serverSupportRanges) {
                    isContinue = false;
                    maxThreadCount = 1;
                    maxBlockSize = serverFileSize;
                } else if (metaFile.exists() && file.exists()) {
                    try {
                        loadMetaData();
                        isContinue = (fileSize == serverFileSize) && (lastModified == serverFileLastModified);
                    } catch (Exception e) {
                        //ignore
                    }
                }

                // Assigned only after the comparison above, which needed the loaded values.
                fileSize = serverFileSize;
                lastModified = serverFileLastModified;

                if (!isContinue) {
                    Log.i("scryer", "new download progress");
                    remainBlocks.clear();
                    // The whole file starts as one remaining block; acquireBlock carves it into
                    // pieces of maxBlockSize.
                    remainBlocks.add(new int[]{0, fileSize});
                    savedSize = 0;
                } else {
                    // Done bytes are the file size minus every remaining length. Example: fileSize
                    // 1000 with saved blocks {400,200} and {800,200} gives savedSize 600.
                    savedSize = fileSize;
                    for (int i = 0; i < remainBlocks.size(); i++) {
                        savedSize -= remainBlocks.get(i)[1];
                    }
                    Log.i("scryer", "continue download progress, saved size: " + savedSize);
                }

                try {
                    fileHandle = new RandomAccessFile(file, "rws");
                    //a new download drops what an older file left beyond its end
                    if (!isContinue) {
                        fileHandle.setLength(0);
                    }
                } catch (Exception e) {
                    state = STATE_ERROR;
                    errorMessage = "Can't create file";
                    Log.i("scryer", "create file error: " + e);
                    e.printStackTrace();
                    return;
                }
            }

            // cancel can still run after the lock is released.
            if (state == STATE_CANCELED) {
                return;
            }

            state = STATE_DOWNLOADING;

            //fill download thread
            while (true) {
                // The block moves into downloadingBlocks before a thread slot is free, so it
                // already shows in progress and in saved metadata while queued.
                int[] block = acquireBlock();
                if (state != STATE_DOWNLOADING) {
                    break;
                }
                //no block, stop new thread
                if (block == null) {
                    break;
                }

                //assign to new thread
                DownloadThread thread = acquireDownloadThread();
                if (state != STATE_DOWNLOADING) {
                    break;
                }

                // Set before start so the new thread sees its block and buffer.
                thread.setBlock(block, serverSupportRanges);
                thread.start();

                Log.i("scryer", "create new download thread for block " + block[0] + "," + block[1]);
            }

            //wait all finished; after an error the threads end on their own
            if (state == STATE_DOWNLOADING) {
                waitAllDownloadThreads();
            }

            //when complete, close file handle, delete meta file
            if (state != STATE_CANCELED) {
                try {
                    fileHandle.close();
                } catch (Exception e) {
                    //ignore
                }
                fileHandle = null;

                //after an error the meta file stays, so the download can resume
                if (state == STATE_ERROR) {
                    return;
                }

                // Deleted before the MD5 check, so an MD5 failure leaves the file but no meta
                // file, and a later run starts fresh.
                metaFile.delete();
                Log.i("scryer", "download finished: " + file);

                //valid md5
                String remoteMD5 = fetchFileMD5();
                if (remoteMD5 != null) {
                    String localMD5 = getFileMD5(file);
                    // Case is ignored because getHexString produces lower case while the server
                    // text may not.
                    if (!localMD5.equalsIgnoreCase(remoteMD5)) {
                        Log.e("scryer", "md5 error: local " + localMD5 + ", remote " + remoteMD5);
                        //md5 fail
                        state = STATE_ERROR;
                        errorMessage = "MD5 error";
                        return;
                    }

                    Log.i("scryer", "md5 pass: local " + localMD5 + ", remote " + remoteMD5);
                }

                state = STATE_FINISHED;
            }
        }
    }

    /**
     * Returns a new {offset, length, 0} array already added to downloadingBlocks, or null when
     * nothing remains. Example with maxBlockSize 1000 and remaining {0,2500}: first {0,1000,0},
     * leaving {1000,1500}; then {1000,1000,0}, leaving {2000,500}; then {2000,500,0}, which
     * removes the entry.
     */
    protected synchronized int[] acquireBlock() {
        if (remainBlocks.size() == 0) {
            return null;
        }

        int[] block = remainBlocks.get(0);
        if (block[1] <= maxBlockSize) {
            int[] downloadingBlock = new int[]{block[0], block[1], 0}; //offset in file, total size, downloaded size
            remainBlocks.remove(0);
            downloadingBlocks.add(downloadingBlock);

            return downloadingBlock;
        } else {
            int[] downloadingBlock  = new int[]{block[0], maxBlockSize, 0};

            // The head entry is shrunk in place, so it stays first and the next call continues
            // right after this piece.
            block[0] += maxBlockSize;
            block[1] -= maxBlockSize;

            downloadingBlocks.add(downloadingBlock);

            return downloadingBlock;
        }
    }

    /**
     * Exceptions from wait, such as interrupts, are swallowed and the loop checks the count again.
     */
    protected synchronized DownloadThread acquireDownloadThread() {
        //can't create new thread if too many active threads
        while (downloadThreads.size() >= maxThreadCount) {
            try {
                wait();
            } catch (Exception e) {}
        }

        DownloadThread downloadThread = new DownloadThread();
        downloadThreads.add(downloadThread);

        return downloadThread;
    }

    /**
     * Waiters on this monitor in this code are only the ControlThread, in acquireDownloadThread or
     * waitAllDownloadThreads, so notify reaches it.
     */
    protected synchronized void unregisterDownloadThread(DownloadThread thread) {
        downloadThreads.remove(thread);

        try {
            notify();
        } catch (Exception e) {}
    }

    /**
     * Returns once every download thread has unregistered, on success or on giving up.
     */
    protected synchronized void waitAllDownloadThreads() {
        while (downloadThreads.size() > 0) {
            try {
                wait();
            } catch (Exception e) {}
        }
    }

    /**
     * Does nothing once the state has left DOWNLOADING. A block not fully read, or not found by
     * reference, throws, which sends the caller's DownloadThread into its retry path.
     */
    protected synchronized void finishBlock(int[] block) throws IOException {
        if (state != STATE_DOWNLOADING) {
            return;
        }

        if (block[1] != block[2]) {
            throw new IOException();
        }

        int tarIndex = -1;
        for (int i = 0; i < downloadingBlocks.size(); i++) {
            if (downloadingBlocks.get(i) == block) {
                tarIndex = i;
                break;
            }
        }

        if (tarIndex == -1) {
            throw new IOException();
        } else {
            downloadingBlocks.remove(tarIndex);
            savedSize += block[1];
            // Rewritten after every finished block; this is the only place the meta file is
            // written, so no meta file exists until the first block completes.
            saveMetaData();
        }
    }

    /**
     * Writes are skipped unless downloading, so after cancel has closed the handle, threads stop
     * touching the file; the lock keeps seek and write of different threads from interleaving.
     */
    protected synchronized void saveFileBlock(int offset, byte[] buf, int size) throws IOException {
        if (state == STATE_DOWNLOADING) {
            fileHandle.seek(offset);
            fileHandle.write(buf, 0, size);

            Log.i("scryer", "save file block " + offset + "," + size);
        }
    }

    /**
     * Layout: int fileSize, long lastModified, int block count, then an int offset and an int
     * length per block, remaining blocks first, then downloading ones. Downloaded counts are not
     * stored, so a partial block restarts whole. Write errors are swallowed.
     */
    protected synchronized void saveMetaData() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(metaFile);
            DataOutputStream dos = new DataOutputStream(fos);

            dos.writeInt(fileSize);
            dos.writeLong(lastModified);
            dos.writeInt(remainBlocks.size() + downloadingBlocks.size());

            for (int i = 0; i < remainBlocks.size(); i++) {
                int[] block = remainBlocks.get(i);
                dos.writeInt(block[0]);
                dos.writeInt(block[1]);
            }

            for (int i = 0; i < downloadingBlocks.size(); i++) {
                int[] block = downloadingBlocks.get(i);
                dos.writeInt(block[0]);
                dos.writeInt(block[1]);
            }

            dos.flush();
            dos.close();
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {}
            }
        }
    }

    /**
     * Reads the layout written by saveMetaData; every block lands in remainBlocks. A truncated
     * file throws EOFException from readInt.
     */
    protected synchronized void loadMetaData() throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(metaFile);
            DataInputStream dis = new DataInputStream(fis);

            fileSize = dis.readInt();
            lastModified = dis.readLong();

            int blockCount = dis.readInt();

            remainBlocks.clear();
            for (int i = 0; i < blockCount; i++) {
                final int[] subBlock = new int[2];
                subBlock[0] = dis.readInt();
                subBlock[1] = dis.readInt();

                remainBlocks.add(subBlock);
            }

            dis.close();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * The lock makes this wait until the ControlThread's setup block has finished. Download
     * threads learn of the cancel through the state checks in saveFileBlock, finishBlock and their
     * retry path.
     */
    public synchronized void cancel() {
        state = STATE_CANCELED;
        if (fileHandle != null) {
            try {
                fileHandle.close();
            } catch (Exception e) {
                //ignore
            }
            fileHandle = null;
        }
        file.delete();
        metaFile.delete();

        try {
            // Wakes a waiting ControlThread so it checks its loop condition again.
            notify();
        } catch (Exception e) {}
    }

    /**
     * Fraction from 0.0 to 1.0; 0.0 until the file size is known.
     */
    public synchronized double getProgress() {
        if (fileSize == 0) {
            return 0.0;
        }
        return (double)getDownloadedSize() / (double)fileSize;
    }

    public synchronized int getDownloadedSize() {
        int downloadedSize = savedSize;
        for (int i = 0; i < downloadingBlocks.size(); i++) {
            downloadedSize += downloadingBlocks.get(i)[2];
        }

        return downloadedSize;
    }

    /**
     * Returns a copy of blocks covering 0 to fileSize, sorted by offset. Entries are {offset,
     * length, downloaded}, where -1 means not started and gaps count as fully done. Example:
     * fileSize 1000, remaining {600,400}, downloading {200,200,50} gives {0,200,200},
     * {200,200,50}, {400,200,200}, {600,400,-1}.
     */
    public synchronized List<int[]> getProgressDetail() {
        List<int[]> detail = new ArrayList<int[]>();

        for (int i = 0; i < remainBlocks.size(); i++) {
            int[] block = remainBlocks.get(i);
            //-1 means not started
            detail.add(new int[]{block[0], block[1], -1});
        }

        for (int i = 0; i < downloadingBlocks.size(); i++) {
            int[] block = downloadingBlocks.get(i);
            detail.add(new int[]{block[0], block[1], block[2]});
        }

        //sort
        for (int i = 0; i < detail.size() - 1; i++) {
            for (int j = i+1; j < detail.size(); j++) {
                if (detail.get(i)[0] > detail.get(j)[0]) {
                    int[] temp = detail.get(i);
                    detail.set(i, detail.get(j));
                    detail.set(j, temp);
                }
            }
        }

        //merge
        int lastPos = 0;
        for (int i = 0; i < detail.size(); i++) {
            int[] block = detail.get(i);
            if (block[0] > lastPos) {
                // Inserting at i shifts the current block to i+1, and the extra i++ steps past it.
                detail.add(i, new int[]{lastPos, block[0] - lastPos, block[0] - lastPos});
                lastPos = block[0] + block[1];
                i++;
            } else {
                lastPos = block[0] + block[1];
            }
        }

        // No block left means everything is done, so the whole file is reported as complete.
        if (detail.size() == 0) {
            detail.add(new int[]{0, fileSize, fileSize});
        } else {
            int[] block = detail.get(detail.size()-1);
            // Space after the last block is finished data.
            if (block[0]+block[1] < fileSize) {
                detail.add(new int[]{block[0]+block[1], fileSize - block[0] - block[1], fileSize - block[0] - block[1]});
            }
        }

        return detail;
    }

    /**
     * Unsynchronized read; 0 until the ControlThread has the server's size.
     */
    public int getFileSize() {
        return fileSize;
    }

    public int getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Fetches one block into the file, retrying the whole block after each failure; its blockInfo
     * array is shared with downloadingBlocks.
     */
    protected class DownloadThread extends Thread {
        protected int[] blockInfo;
        protected boolean supportRanges;
        protected byte[] buffer;
        /**
         * Counts failures of this block; the sixth ends the download with STATE_ERROR.
         */
        protected int retryCount;

        @Override
        public void run() {
            HttpURLConnection httpConn = null;
            while (true) {
                try {
                    final URL inUrl = new URL(url);
                    httpConn = (HttpURLConnection)inUrl.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setConnectTimeout(30000);
                    httpConn.setReadTimeout(30000);
                    if (supportRanges) {
                        // The HTTP range end is inclusive: block {1000,500} requests
                        // "bytes=1000-1499".
                        httpConn.setRequestProperty("Range", "bytes=" + blockInfo[0] + "-" + (blockInfo[0] + blockInfo[1] - 1));
                    }
                    int responseCode = httpConn.getResponseCode();
                    // 200 is needed when ranges are unsupported; with ranges, a full-file 200 is
                    // then refused by the length check unless the block is the whole file.
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e("scryer", "Range request return " + responseCode + " for block " + blockInfo[0] + "," + blockInfo[1]);
                        throw new IOException();
                    }

                    //verify content length
                    if (httpConn.getContentLength() != blockInfo[1]) {
                        Log.e("scryer", "Range content length " + httpConn.getContentLength() + " not equal to required size " + blockInfo[1]);
                        throw new IOException();
                    }

                    final InputStream is = httpConn.getInputStream();
                    final DataInputStream dis = new DataInputStream(is);

                    //read data
                    while (blockInfo[2] < blockInfo[1]) {
                        // With ranges the buffer holds the whole block, so this takes one chunk;
                        // otherwise chunks are at most 1024000 bytes.
                        int readSizeRemain = Math.min(blockInfo[1] - blockInfo[2], buffer.length);
                        // The chunk's start is taken before reading, because blockInfo[2] advances
                        // during the reads below.
                        int offset = blockInfo[2];
                        int readSize = 0;
                        //read enough data from stream
                        while (readSize < readSizeRemain) {
                            final int partSize = dis.read(buffer, readSize, readSizeRemain - readSize);
                            if (partSize == -1) {
                                throw new IOException("No enough data");
                            } else if (partSize > 0) {
                                readSize += partSize;
                                // Advanced per read so getDownloadedSize shows progress inside a
                                // chunk.
                                blockInfo[2] += partSize;
                            }
                        }

                        // File position is the block's offset plus the chunk's start within the
                        // block.
                        saveFileBlock(offset + blockInfo[0], buffer, readSizeRemain);
                    }

                    is.close();
                    finishBlock(blockInfo);
                    Log.i("scryer", "download block succ: " + blockInfo[0] + "," + blockInfo[1]);
                    unregisterDownloadThread(this);
                    //break when success
                    break;
                } catch (Exception e) {
                    Log.e("scryer", "Range request error for block " + blockInfo[0] + "," + blockInfo[1] + " at " + blockInfo[2] + ", retry");

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    pw.flush();
                    Log.e("scryer", sw.toString());

                    //reset to 0
                    blockInfo[2] = 0;

                    //give up when cancelled or failed too often
                    synchronized (FileDownloader.this) {
                        // Done under the lock so that, among threads failing at once, only the
                        // first to exceed the limit sets the error.
                        if (state == STATE_DOWNLOADING && ++retryCount > MAX_RETRY_COUNT) {
                            state = STATE_ERROR;
                            errorMessage = "Fail to download file";
                        }
                    }
                    // Any state other than DOWNLOADING, whether a cancel or another thread's
                    // error, ends this thread; unregistering lets the ControlThread stop waiting.
                    if (state != STATE_DOWNLOADING) {
                        unregisterDownloadThread(this);
                        break;
                    }

                    //wait 1 second
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) {
                        //ignore
                    }
                } finally {
                    // Runs after every attempt, successful or not.
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        }

        /**
         * Needs to be called before start. With ranges the buffer equals the block size, which
         * maxBlockSize bounds; without ranges the block is the whole file, so the buffer is capped
         * at 1024000 bytes.
         */
        public void setBlock(int[] block, boolean supportRanges) {
            this.blockInfo = block;
            this.supportRanges = supportRanges;

            if (this.supportRanges) {
                buffer = new byte[block[1]];
            } else {
                buffer = new byte[Math.min(block[1], 1024000)];
            }
        }
    }


}
