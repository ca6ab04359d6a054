/*
 * Runs firmware jobs in a started Android service: plain and multi-threaded HTTP downloads of a
 * firmware zip, extraction of the UPDATE.APP entry from that zip, and moving the extracted file
 * into a dload folder. onStartCommand reads a command and its parameters from the intent extras,
 * wraps them in one of four Runnable task classes and hands the task to a one-thread executor;
 * each task starts its own worker threads and returns. Tasks report through broadcasts whose extra
 * holds "firmwareId|status", where status is a percentage or a word such as download_started or
 * moving_error. Each task calls stopSelfResult with its own start id, and all tasks share the
 * FFUtils instance made in onCreate for paths and preferences.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android calls onCreate before the first onStartCommand, so the executor and utils exist before
 * any task is queued.
 */
public class FFService extends Service {
    private final String TAG = "FFService";
    private FFUtils utils;
    /**
     * Broadcast actions, one per task type; each task sends its progress intents with the matching
     * action so receivers can filter by job.
     */
    public static final String FF_SERVICE_DOWNLOAD = "com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.DOWNLOAD";
    public static final String FF_SERVICE_THREADED_DOWNLOAD = "com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.THREADED_DOWNLOAD";
    public static final String FF_SERVICE_UNPACK = "com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.UNPACK";
    public static final String FF_SERVICE_MOVE = "com.zenveza.gmanrainy.huaweifirmwarefinder.FFService.MOVE";
    /**
     * Extra keys under which each task puts its "firmwareId|status" string in the broadcast
     * intent.
     */
    public static final String FF_DOWNLOAD_SERVICE_KEY = "DOWNLOAD_FIRMWARE_SERVICE";
    public static final String FF_THREADED_DOWNLOAD_KEY = "THREADED_DOWNLOAD_FIRMWARE_KEY";
    public static final String FF_UNPACK_SERVICE_KEY = "UNPACK_FIRMWARE_SERVICE";
    public static final String FF_MOVE_KEY = "MOVE_KEY";
    /**
     * Values of the service_command extra; onStartCommand lowercases the incoming value before
     * comparing, so these must stay lowercase to match.
     */
    public static final String FF_DOWNLOAD_COMMAND = "f_download";
    public static final String FF_THREADED_DOWNLOAD_COMMAND = "f_threaded_download";
    public static final String FF_UNPACK_COMMAND = "f_unpack";
    public static final String FF_MOVE_COMMAND = "f_move";

    public FFService() {
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // One worker thread means queued tasks start in arrival order, but each task's run method
        // only starts its own threads and returns, so jobs still overlap in time and the long work
        // never holds this executor.
        executorService = Executors.newFixedThreadPool(1);
        utils = new FFUtils();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Callers must pass extras with a service_command string; a missing bundle or command
        // makes this line throw a NullPointerException.
        String serviceCommand = intent.getExtras().getString("service_command");
        if (serviceCommand.toLowerCase().equals(FF_DOWNLOAD_COMMAND)) {
            String firmwareLink = intent.getExtras().getString("firmwareLink");
            // Appending "" turns the extra into text whatever type it was stored as, so both an
            // int and a numeric String are accepted; a missing extra becomes "null", which
            // parseInt rejects with NumberFormatException.
            Integer firmwareId = Integer.parseInt(intent.getExtras().get("firmwareId") + "");
            Integer firmwareSize = Integer.parseInt(intent.getExtras().get("firmwareSize") + "");
            // startId is kept in the task so its later stopSelfResult only stops the service when
            // no newer start command has arrived.
            RunDownload runDownload = new RunDownload(startId, firmwareLink, firmwareSize, firmwareId);
            executorService.execute(runDownload);
        } else if (serviceCommand.toLowerCase().equals(FF_UNPACK_COMMAND)) {
            String firmwareLink = intent.getExtras().getString("firmwareLink");
            Integer firmwareId = Integer.parseInt(intent.getExtras().get("firmwareId") + "");
            Integer firmwareSize = Integer.parseInt(intent.getExtras().get("firmwareSize") + "");
            // Unpack takes no size, but the firmwareSize read above must still parse or the
            // command fails before the task is queued.
            RunUnpack runUnpack = new RunUnpack(startId, firmwareLink, firmwareId);
            executorService.execute(runUnpack);
        } else if (serviceCommand.toLowerCase().equals(FF_THREADED_DOWNLOAD_COMMAND)) {
            String firmwareLink = intent.getExtras().getString("firmwareLink");
            Integer firmwareId = Integer.parseInt(intent.getExtras().get("firmwareId") + "");
            Integer firmwareSize = Integer.parseInt(intent.getExtras().get("firmwareSize") + "");
            // threadsCount sets how many ranges and worker threads the file is split into; a value
            // of 0 makes the Range constructor divide by zero, which the task's run catches before
            // it stops the service.
            Integer threadsCount = Integer.parseInt(intent.getExtras().get("threadsCount") + "");
            RunThreadedDownload runThreadedDownload = new RunThreadedDownload(startId, firmwareLink, firmwareSize, firmwareId, threadsCount);
            executorService.execute(runThreadedDownload);
        } else if (serviceCommand.toLowerCase().equals(FF_MOVE_COMMAND)) {
            String firmwareLink = intent.getExtras().getString("firmwareLink");
            Integer firmwareId = Integer.parseInt(intent.getExtras().get("firmwareId") + "");
            Integer firmwareSize = Integer.parseInt(intent.getExtras().get("firmwareSize") + "");
            RunMoveDirectory runMoveDirectory = new RunMoveDirectory(startId, firmwareLink, firmwareId);
            executorService.execute(runMoveDirectory);
        }

        // Any other command value queues nothing and falls through to this default return.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started-service use is supported; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    //FFtask realization

    private ExecutorService executorService;

    /**
     * Moves UPDATE.APP from the firmware's folder under HWFF into the dload folder on external
     * storage, broadcasting moving_in_progress, moving_ended or moving_error under FF_MOVE_KEY.
     */
    class RunMoveDirectory implements Runnable {
        Integer startId;
        Integer firmwareId;
        String firmwareLink;

        RunMoveDirectory(Integer startId, String firmwareLink, Integer firmwareId) {
            this.startId = startId;
            this.firmwareLink = firmwareLink;
            this.firmwareId = firmwareId;
        }

        @Override
        public void run() {
            // Moving only happens when the use_sd_card preference reads "false"; for any other
            // value the task does nothing but stop.
            String use_sd_card_value = utils.prefRead(getThis(), "use_sd_card");
            if (use_sd_card_value.equals("false")) {
                Intent intent = new Intent(FF_SERVICE_MOVE);
                // The move runs on its own thread, and the service stop below is requested at once
                // rather than after the move finishes.
                Thread movingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            utils.createDirIfNotExists(utils.getExternalPath() + "/", "dload");
                            sendBroadcast(intent.putExtra(FF_MOVE_KEY, firmwareId + "|moving_in_progress"));
                            File update_app_source = new File(utils.getExternalPath() + "/HWFF/" + utils.getUpdateFolderName(firmwareLink) + "/UPDATE.APP");
                            File update_app_dest = new File(utils.getExternalPath() + "/dload/UPDATE.APP");
                            File folder_dest = new File(utils.getExternalPath() + "/dload");
                            if (!folder_dest.exists()) {
                                folder_dest.mkdir();
                            }
                            // renameTo returns false rather than throwing, for example when source
                            // and destination sit on different file systems or the source is
                            // absent; the explicit throw turns that into the moving_error
                            // broadcast.
                            if (!update_app_source.renameTo(update_app_dest))
                                throw new IOException("not moved: " + update_app_source);
                            sendBroadcast(intent.putExtra(FF_MOVE_KEY, firmwareId + "|moving_ended"));
                        } catch (Exception ex) {
                            // Catching Exception means failures in creating the folders as well as
                            // in the rename all end in moving_error.
                            sendBroadcast(intent.putExtra(FF_MOVE_KEY, firmwareId + "|moving_error"));
                            ex.printStackTrace();
                        }
                    }
                });
                movingThread.start();
            }
            stop();
        }

        /**
         * Copies a file, or a directory tree recursively, from sourceLocation to targetLocation,
         * creating each missing target directory with mkdir before its children are copied. Every
         * plain file sends moving_in_progress before and moving_ended after its bytes, so a tree
         * yields one pair per file. It returns true when no IOException escapes.
         */
        public boolean copyDirectoryToAntoherDirectory(Intent responseIntent, File sourceLocation, File targetLocation) throws IOException {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                    copyDirectoryToAntoherDirectory(responseIntent, new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } else {

                InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);
                sendBroadcast(responseIntent.putExtra(FF_MOVE_KEY, firmwareId + "|moving_in_progress"));
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at end of stream, which the > 0 test also catches; by the
                // InputStream contract it only returns 0 for a zero-length buffer, which 4096
                // never is.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                sendBroadcast(responseIntent.putExtra(FF_MOVE_KEY, firmwareId + "|moving_ended"));
                in.close();
                out.close();

            }
            return true;
        }

        public void stop() {
            // stopSelfResult stops the service only if startId is the id of the latest start
            // request, so an older task finishing does not end a service that has newer work
            // queued.
            stopSelfResult(startId);
        }


    }

    /**
     * Downloads the firmware zip to HWFF on external storage by splitting it into byte ranges
     * fetched in parallel by separate threads, each writing at its own offset of the same file,
     * while one more thread broadcasts the shared progress every 400 ms under
     * FF_THREADED_DOWNLOAD_KEY.
     */
    class RunThreadedDownload implements Runnable {
        Integer startId;
        Integer firmwareSize;
        double sizeOnePercent;
        Integer firmwareId;
        String firmwareLink;
        Integer threadsCount;
        /**
         * downloadedBytes and downloadProgress are written by the worker threads and read by the
         * broadcast thread; volatile makes each write visible to that reader.
         */
        volatile Integer downloadedBytes;
        volatile Integer downloadProgress;
        volatile boolean rangeFailed;

        public RunThreadedDownload(int startId, String firmwareLink, Integer firmwareSize, Integer firmwareId, Integer threadsCount) {
            this.startId = startId;
            this.firmwareLink = firmwareLink;
            this.firmwareId = firmwareId;
            this.firmwareSize = firmwareSize;
            this.threadsCount = threadsCount;
            this.downloadedBytes = 0;
            this.downloadProgress = 0;
        }

        @Override
        public void run() {
            // Starting from "false" means a failure to read the preference sends the download to
            // external storage rather than aborting it.
            String use_sd_card_value = "false";
            try {
                use_sd_card_value = utils.prefRead(getThis(), "use_sd_card");
            } catch (Exception es) {
                Log.e("getSettingState", es.getMessage());
            }
            try {
                if (use_sd_card_value.equals("false")) {
                    utils.createDirIfNotExists(utils.getExternalPath() + "/", "HWFF");
                    // threadedDownload only starts threads and returns, so this try only catches
                    // setup failures such as a zero threadsCount; failures inside workers show up
                    // through rangeFailed instead.
                    threadedDownload(firmwareLink, utils.getExternalPath() + "/HWFF/" + utils.getUpdateFilename(firmwareLink), firmwareSize, threadsCount);
                } else {
                    utils.viewToast(getThis(), getString(R.string.support_only_external_memory));
                    stop();
                }
            } catch (Exception ex) {
                Log.e("RunThreadedDownload", ex.getMessage());
                stop();
            }
        }

        /**
         * += on an Integer reads, adds and stores a new boxed value; volatile does not make that
         * atomic, so synchronized keeps two workers from losing each other's counts.
         */
        public synchronized void increaseDownloadedBytes(int one_package_size) {
            downloadedBytes += one_package_size;
        }

        public void threadedDownload(String url, String path, int size, int threads_count) throws Exception {
            // Each worker reads into a buffer of threads_count times 4096 bytes, for example 16384
            // bytes with four threads.
            final int stock_buffer = threads_count * 4096;
            // Range splits 0..size into threads_count "start-end" strings that become the HTTP
            // Range header values.
            Range range = new Range(0, size, threads_count);
            List<Thread> threadList = new ArrayList<Thread>();
            // For a size of 1,000,000 bytes one percent is 10,000, so 250,000 downloaded bytes
            // give a progress of 25. Below 100 bytes this is 0 and the division in the read loop
            // throws, which the worker's catch records as a failed range.
            Integer progressOnePercent = size / 100;
            for (int i = 0; i < threads_count; i++) {
                // A final copy of i is needed because the anonymous Runnable may only capture
                // effectively final locals.
                final int rangeIndex = i;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[stock_buffer];
                        try {
                            HttpURLConnection conn = null;
                            try {
                                // If opening fails conn stays null and the next call throws, which
                                // the outer catch turns into a failed range.
                                conn = (HttpURLConnection) new URL(url).openConnection();
                            } catch (IOException e) {
                                Log.e("threadedDownload", e.getMessage());
                            }
                            conn.setDoInput(true);
                            // The connect timeout is in milliseconds, so this allows 100 seconds
                            // to establish the connection.
                            conn.setConnectTimeout(100000);
                            // HTTP byte ranges include both ends, so "0-333" asks for 334 bytes;
                            // each worker fetches only its own slice.
                            conn.setRequestProperty("Range", "bytes=" + range.getRangeString(rangeIndex));
                            // Every worker opens its own RandomAccessFile on the same path in "rw"
                            // mode, which creates the file if needed and does not truncate it, so
                            // slices written by other workers stay in place.
                            RandomAccessFile fos = new RandomAccessFile(path, "rw");
                            try {
                            // Seeking to the slice's first byte puts this worker's data at the
                            // right place in the file, whatever order the slices arrive in.
                            fos.seek(range.getFirstRangeInt(rangeIndex));
                            InputStream is;
                            conn.connect();
                            is = conn.getInputStream();
                            int r;
                            while ((r = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, r);
                                increaseDownloadedBytes(r);
                                // Progress is recomputed from the shared total after each read, so
                                // it reflects all workers, not just this one.
                                downloadProgress = downloadedBytes / progressOnePercent;
                            }
                            } finally {
                                // finally closes the file and the connection whether the slice
                                // completed or the read threw.
                                fos.close();
                                conn.disconnect();
                            }
                        } catch (Exception ex) {
                            // A failed range never brings the byte count to the size, so this
                            // is what ends the broadcast loop.
                            rangeFailed = true;
                            Log.e("Error", ex.getMessage());
                        }
                    }
                });
                threadList.add(thread);
            }

            /*broadcast part*/
            try {
                // This thread only reports; it polls the shared counters rather than joining the
                // workers, so it keeps running after threadedDownload returns.
                Thread downloadSystem = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean doWork = true;
                        Intent intent = new Intent(FF_SERVICE_THREADED_DOWNLOAD);
                        // Receivers see download_started first, then the current percentage on
                        // each 400 ms pass.
                        intent.putExtra(FF_THREADED_DOWNLOAD_KEY, firmwareId + "|download_started");
                        sendBroadcast(intent);
                        while (doWork) {
                            intent.putExtra(FF_THREADED_DOWNLOAD_KEY, firmwareId + "|" + downloadProgress);
                            sendBroadcast(intent);
                            // The loop stops on 100 percent, when the byte count matches
                            // firmwareSize or when a range has failed. It then sends "100" and
                            // "download_ended" after it, or tells of the failure.
                            if (downloadProgress == 100 || rangeFailed || downloadedBytes.intValue() == firmwareSize.intValue()) {
                                doWork = false;
                                intent.putExtra(FF_THREADED_DOWNLOAD_KEY, firmwareId + "|" + 100);
                            }
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // On a failed range receivers get no download_ended; the user sees a toast
                        // and the service stop is requested.
                        if (rangeFailed) {
                            utils.viewToast(getThis(), getString(R.string.cant_have_connect));
                            stop();
                            return;
                        }
                        intent.putExtra(FF_THREADED_DOWNLOAD_KEY, firmwareId + "|" + 100);
                        sendBroadcast(intent);
                        intent.putExtra(FF_THREADED_DOWNLOAD_KEY, firmwareId + "|download_ended");
                        sendBroadcast(intent);
                        stop();
                    }
                });
                downloadSystem.start();
            } catch (Exception broadcastException) {
                Log.e("threaded download", broadcastException.getMessage());
            }
            /* end */

            final List<Thread> finalThreadList = threadList;
            // The workers are started from a separate thread so threadedDownload returns at once.
            // The broadcast thread above stops the service once the download has ended.
            Thread downloadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // None of the workers are joined, so completion is only known through the
                    // counters polled by the broadcast thread.
                    for (int i = 0; i < finalThreadList.size(); i++) {
                        finalThreadList.get(i).start();
                    }
                }
            });
            downloadingThread.start();
        }

        /**
         * Same start-id rule as the stop of RunMoveDirectory.
         */
        void stop() {
            stopSelfResult(startId);
        }

        /**
         * Holds the "start-end" strings built once in the constructor; the getters index into that
         * list by worker number.
         */
        class Range {
            public List<String> rangeList = new ArrayList<>();

            Range(int start, int end, int c_thread) {
                rangeList = getThreadsDiapason(start, end, c_thread);
            }

            public String getRangeString(int range_n) {
                if (rangeList.size() < range_n) {
                    return null;
                } else {
                    return rangeList.get(range_n);
                }
            }

            public int getFirstRangeInt(int range_n) {
                if (rangeList.size() < range_n) {
                    return 0;
                } else {
                    // Splitting on "-" takes the number before the dash; for "334-666" that is
                    // 334, the offset the worker seeks to.
                    return Integer.parseInt(rangeList.get(range_n).split("-")[0]);
                }
            }

            public int getLastRangeInt(int range_n) {
                if (rangeList.size() < range_n) {
                    return 0;
                } else {
                    // Takes the number after the dash; for "334-666" that is 666.
                    return Integer.parseInt(rangeList.get(range_n).split("-")[1]);
                }
            }

            // Splits the byte span into c_thread "start-end" ranges; the last one runs to the end
            private List<String> getThreadsDiapason(int start, int end, int c_thread) {
                // Worked example: getThreadsDiapason(0, 1000, 3) gives a width of 1000 / 3 = 333
                // and the ranges "0-333", "334-666" and "667-1000". Only the first range begins
                // at start; every width is taken from end alone.
                int range_for_one_thread = end / c_thread;
                // The two lists are built in parallel: entry i of tempStart and entry i of tempEnd
                // together form range i.
                List<Integer> tempStart = new ArrayList<Integer>();
                List<Integer> tempEnd = new ArrayList<Integer>();
                tempStart.add(start);
                tempEnd.add(range_for_one_thread);
                for (int i = 1; i < c_thread; i++) {
                    try {
                        // Each start is one past the previous end, so ranges neither overlap nor
                        // leave gaps, and each end adds one more width to the previous end.
                        tempStart.add(i, tempEnd.get(i - 1) + 1);
                        tempEnd.add(i, tempEnd.get(i - 1) + range_for_one_thread);
                    } catch (Exception es) {
                        Log.e("getThreadsDiapason", es.getMessage());
                        break;
                    }
                }
                // The last range is made to run to end, so the remainder of the integer division
                // goes to the final range. In the example above, 999 becomes 1000.
                int new_last_value = tempEnd.get(c_thread - 1) + (end - tempEnd.get(c_thread - 1));
                tempEnd.set(c_thread - 1, new_last_value);
                List<String> finalList = new ArrayList<String>();
                for (int i = 0; i < c_thread; i++) {
                    try {
                        finalList.add(String.valueOf(tempStart.get(i)) + "-" + String.valueOf(tempEnd.get(i)));
                    } catch (Exception e) {
                        Log.e("getThreadsDiapason", e.getMessage());
                        break;
                    }
                }
                return finalList;
            }
        }
    }

    /**
     * Extracts the UPDATE.APP entry from the downloaded firmware zip in HWFF into a folder named
     * after the zip, reporting unpack_started, unpack_ended or unpack_failed under
     * FF_UNPACK_SERVICE_KEY.
     */
    class RunUnpack implements Runnable {
        Integer startId;
        Integer firmwareId;
        String firmwareLink;

        public RunUnpack(int startId, String firmwareLink, Integer firmwareId) {
            this.startId = startId;
            this.firmwareLink = firmwareLink;
            this.firmwareId = firmwareId;
        }

        @Override
        public void run() {


            // Declared final so the unpacking thread can capture it.
            final Intent intent = new Intent(FF_SERVICE_UNPACK);
            String use_sd_card_value = "false";
            try {
                use_sd_card_value = utils.prefRead(getThis(), "use_sd_card");
            } catch (Exception es) {
                Log.e("getSettingState", es.getMessage());
            }

            // As with the downloads, extraction runs only when use_sd_card is "false"; otherwise
            // the task just stops.
            if (use_sd_card_value.equals("false")) {
                Thread unpacking_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        {
                            // The target folder must exist before unpackUPDATEAPP opens its
                            // FileOutputStream, which does not create parent directories.
                            utils.createDirIfNotExists(utils.getExternalPath() + "/HWFF", utils.getUpdateFolderName(firmwareLink));
                            String path = utils.getExternalPath() + "/HWFF/";
                            String zipname = utils.getUpdateFilename(firmwareLink);
                            unpackUPDATEAPP(intent, path, zipname);
                        }
                    }
                });
                unpacking_thread.start();
            }
            stop();
        }

        /**
         * Scans the zip's entries in order and copies only the one whose name is exactly
         * UPDATE.APP, so an entry inside a subfolder of the zip does not match. The output is
         * target_path plus the zip name with ".zip" removed plus "/UPDATE.APP"; for fw.zip under
         * /HWFF/ that is /HWFF/fw/UPDATE.APP. Any exception gives unpack_failed and false; a zip
         * without that entry sends nothing and returns true.
         */
        public boolean unpackUPDATEAPP(Intent responseIntent, String target_path, String target_zipname) {
            boolean status_unpack = true;
            try {
                utils.prefRead(getThis(), "use_sd_card");
            } catch (Exception es) {
                Log.e("getSettingState", es.getMessage());
            }
            // try-with-resources closes both streams on every path, including when an entry fails
            // mid-copy.
            try (InputStream inputStream = new FileInputStream(target_path + target_zipname);
                 ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String filename = zipEntry.getName();
                    if (filename.equals("UPDATE.APP")) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        try {
                            // An existing UPDATE.APP is deleted first; the FileOutputStream below
                            // truncates the file anyway, so a failed delete here is only logged.
                            File oldFile = new File(target_path + target_zipname.replace(".zip", "") + "/" + filename);
                            if (oldFile.exists()) {
                                oldFile.delete();
                                Log.i("file deleted", "");
                            }
                        } catch (Exception fe) {
                            Log.e(TAG, fe.getMessage());
                        }
                        try (FileOutputStream fileOutputStream = new FileOutputStream(target_path + target_zipname.replace(".zip", "") + "/" + filename)) {
                        sendBroadcast(responseIntent.putExtra(FF_UNPACK_SERVICE_KEY, firmwareId + "|unpack_started"));
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the whole archive, so this copies one entry's bytes. Each chunk passes
                        // through the ByteArrayOutputStream, which is reset after every write, so
                        // the file receives exactly the bytes read, in order.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, count);
                            byte[] bytes = byteArrayOutputStream.toByteArray();
                            fileOutputStream.write(bytes);
                            byteArrayOutputStream.reset();
                        }

                        sendBroadcast(responseIntent.putExtra(FF_UNPACK_SERVICE_KEY, firmwareId + "|unpack_ended"));
                        }
                        // closeEntry positions the stream so getNextEntry can continue the scan
                        // after UPDATE.APP.
                        zipInputStream.closeEntry();
                    }
                }
            } catch (Exception ex) {
                Log.e("Unzip Error :: ", ex.toString());
                sendBroadcast(responseIntent.putExtra(FF_UNPACK_SERVICE_KEY, firmwareId + "|unpack_failed"));
                status_unpack = false;
            }
            return status_unpack;
        }

        void stop() {
            stopSelfResult(startId);
        }

    }

    /**
     * Downloads the firmware zip in one HTTP stream, either to HWFF on external storage, resuming
     * from an existing partial file, or into a document tree picked for the SD card. A separate
     * thread broadcasts downloadProgress every 200 ms under FF_DOWNLOAD_SERVICE_KEY until it
     * reaches 100.
     */
    class RunDownload implements Runnable {
        private int startId;
        private Integer firmwareSize;
        private Integer firmwareId;
        private String firmwareLink;
        /**
         * Written by the download thread and read by the polling thread; both download paths set
         * it to 100 when they finish or fail, which is what ends the polling loop and so requests
         * the service stop.
         */
        private volatile Integer downloadProgress;

        public RunDownload(int startId, String firmwareLink, Integer firmwareSize, Integer firmwareId) {
            this.startId = startId;
            this.firmwareLink = firmwareLink;
            this.firmwareSize = firmwareSize;
            this.firmwareId = firmwareId;
            this.downloadProgress = 0;
        }

        @Override
        public void run() {
            Log.i("RunDownload", "run()");
            // final so the inner threads can share it; every broadcast of this task goes through
            // this one intent.
            final Intent intent = new Intent(FF_SERVICE_DOWNLOAD);

            // Broadcasts the current progress every 200 ms until downloadProgress reaches 100,
            // then stops the service: the download has ended.
            Thread downloadRecieve = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean doWork = true;
                    while (doWork) {
                        sendBroadcast(intent.putExtra(FF_DOWNLOAD_SERVICE_KEY, String.valueOf(firmwareId) + "|" + String.valueOf(downloadProgress)));
                        if (downloadProgress == 100) {
                            doWork = false;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    stop();
                }
            });
            // The poller starts before the download thread, so its first reports may show 0.
            downloadRecieve.start();

            String use_sd_card_value = "false";
            try {
                use_sd_card_value = utils.prefRead(getThis(), "use_sd_card");
            } catch (Exception es) {
                Log.e("getSettingState", es.getMessage());
            }

            // Unlike the other tasks, a value other than "false" is handled here, by writing
            // through the storage access framework instead.
            if (use_sd_card_value.equals("false")) {
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            utils.createDirIfNotExists(utils.getExternalPath() + "/", "HWFF");
                            downloadFile(intent, getThis(), firmwareLink, utils.getExternalPath() + "/HWFF/" + utils.getUpdateFilename(firmwareLink), firmwareSize, firmwareId);
                        } catch (Exception download_error) {
                            // Forcing 100 on failure ends the poller, so the service stop is still
                            // requested; receivers then get "id|100" with no download_ended.
                            downloadProgress = 100;
                            Log.e("download", download_error.getMessage());
                        }
                    }
                });
                task.start();
            } else {
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The value passed as to is parsed as a document tree URI inside
                            // downloadFileToSDCard.
                            downloadFileToSDCard(intent, getThis(), firmwareLink, utils.readUriStringToFilesDir(getThis()), firmwareSize, firmwareId);

                        } catch (Exception download_error) {
                            downloadProgress = 100;
                            Log.e("download", download_error.getMessage());
                        }
                    }
                });
                task.start();
            }
        }

        /**
         * Streams from into the file at to in 4096-byte reads. If the file already has bytes, it
         * asks the server for the rest with an open-ended Range header, appends, and starts the
         * count from the existing length. firmwareSize only feeds the percentages; the loop ends
         * when the server closes the stream, not when the count reaches firmwareSize.
         */
        public void downloadFile(Intent responseIntent, Context context, String from, String to, int firmwareSize, int firmwareId) throws Exception {
            int byteCount = 0;
            byte[] buffer = new byte[4096];
            int size = 0;
            // For firmwareSize 2,000,000 this is 20,000; under 100 it is 0, and a division below
            // throws, which the caller catches and turns into progress 100.
            int sizeOnePercent = firmwareSize / 100;
            int progress = 0;
            long local_file_len = new File(to).length();
            FileOutputStream fos;
            InputStream is;
            HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(100000);
            if (local_file_len != 0) {
                // "bytes=N-" asks for everything from offset N to the end; with 500,000 bytes on
                // disk and sizeOnePercent 20,000 the progress starts at 25.
                conn.setRequestProperty("Range", "bytes=" + local_file_len + "-");
                // The true flag appends, so the new bytes follow the partial file instead of
                // replacing it.
                fos = new FileOutputStream(to, true);
                byteCount = (int) local_file_len;
                progress = byteCount / sizeOnePercent;
                downloadProgress = progress;
            } else {
                // Without the append flag the stream truncates the file, which is missing or empty
                // on this branch.
                fos = new FileOutputStream(to);
            }
            try {
            conn.connect();
            is = conn.getInputStream();
            int past_value = progress;
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|download_started"));
            while ((size = is.read(buffer)) != -1) {
                progress = byteCount / sizeOnePercent;
                downloadProgress = progress;
                fos.write(buffer, 0, size);
                byteCount += size;
                if (past_value < progress) {
                    past_value = progress;
                    downloadProgress = progress;
                }
            }
            // The progress in the loop is computed before the chunk is added to byteCount, so
            // for a file of the announced size the last value is 99, and for a file of another
            // size it is another value. Setting 100 once the file is whole ends the polling
            // loop in run().
            downloadProgress = 100;
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|download_ended"));
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|" + 100));
            fos.flush();
            } finally {
                fos.close();
                conn.disconnect();
            }
        }

        /**
         * Writes the download through the storage access framework: it finds or creates an HWFF
         * directory in the picked tree, creates a new document there named from the link, and
         * streams into it while updating a notification on every read. There is no resume here;
         * each call creates a new document.
         */
        public void downloadFileToSDCard(Intent responseIntent, Context context, String from, String to, int firmwareSize, int firmwareId) throws Exception {
            int byteCount = 0;
            byte[] buffer = new byte[4096];
            int size = 0;
            int sizeOnePercent = firmwareSize / 100;
            int progress = 0;
            Uri uri = Uri.parse(to);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
            DocumentFile docFile;
            // Looking HWFF up by display name lets repeat downloads share one directory instead of
            // creating another HWFF each time.
            if (pickedDir.findFile("HWFF") == null) {
                docFile = pickedDir.createDirectory("HWFF").createFile("", utils.getUpdateFilename(from));
            } else {
                docFile = pickedDir.findFile("HWFF").createFile("", utils.getUpdateFilename(from));
            }

            // This method opens the output stream and closes it after the last chunk is written,
            // or when the transfer fails.
            OutputStream outFile = context.getContentResolver().openOutputStream(docFile.getUri());

            // No Range header is sent on this path, so the server returns the whole file every
            // time.
            HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
            try {
            conn.setDoInput(true);
            conn.setConnectTimeout(100000);
            conn.connect();
            InputStream streamIn = conn.getInputStream();

            // The notification is refreshed on every 4096-byte read, not only when the percentage
            // changes.
            FFNotification notification = new FFNotification(getThis(), getString(R.string.download_button), "", R.mipmap.ic_launcher, NotificationEnum.NOTIFICATION_DOWNLOAD_INFO);
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|download_started"));
            int past_value = progress;
            while ((size = streamIn.read(buffer)) != -1) {
                progress = byteCount / sizeOnePercent;
                downloadProgress = progress;
                outFile.write(buffer, 0, size);
                byteCount += size;
                notification.setContentText("Progress : " + progress + "%");
                notification.viewNotification();
                if (past_value < progress) {
                    past_value = progress;
                    downloadProgress = progress;
                }
            }
            // The final 100 is set once the stream ends, since the value inside the loop is
            // computed before each chunk is counted and so stays below 100 for a file of the
            // announced size.
            notification.setContentText("Progress : 100%");
            notification.viewNotification();
            downloadProgress = 100;
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|download_ended"));
            sendBroadcast(responseIntent.putExtra(FF_DOWNLOAD_SERVICE_KEY, firmwareId + "|100"));
            outFile.flush();
            } finally {
                outFile.close();
                conn.disconnect();
            }
        }

        void stop() {
            stopSelfResult(startId);
        }
    }

    /**
     * The tasks change one Intent's extras between broadcasts; each broadcast sends a copy, so it
     * keeps the extras it was sent with where delivery comes later.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }

    /**
     * Inner Runnable classes reach the service as a Context through this method, since this inside
     * them refers to the Runnable.
     */
    public Context getThis() {
        return this;
    }
}
