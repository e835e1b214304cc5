/*
 * Downloads a tour's API record and media into a "<id>_dl/" staging folder, unpacks its map tiles
 * there, then swaps that folder in for the tour's folder. doInBackground runs the phases in order.
 * Each file goes through doTryDownload, which hands a DownloadFutureTask to a completion service
 * backed by a thread pool and counts it in activeDownloads. waitFinishDownloads then drains that
 * count and rethrows the first failure. Worker threads share nbDownloadItems and progress
 * publishing under progressSyncObject, and every isCancelled poll ends as a
 * PreloadCancelledException that doInBackground turns into a cancelled status and cleanup.
 */
package com.minenix.balado.services.preload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.utilities.HttpConnection;
import com.minenix.balado.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask that downloads a tour and all of its files.
 */
public class AbstractPreloadTourTask
        extends
        AsyncTask<PreloadTourTaskParams, Integer, PreloadTourTaskStatus> {

    /**
     * Attempts per file in call() before it gives up with FAILED; waiting for a network inside an
     * attempt does not use one up.
     */
    private static final int DOWNLOAD_TRY_COUNT = 5;

    /**
     * The tour being fetched; doInBackground reads its id, thumbBase and POIs but never assigns
     * it, so it must be set before the task runs.
     */
    protected TourFull tour;

    /**
     * Set in doInBackground before any download is submitted, so worker log lines always see it.
     */
    private String tag;

    /**
     * Files finished so far across all phases; workers increment it only while holding
     * progressSyncObject.
     */
    private int nbDownloadItems;

    /**
     * Expected file count for the whole run, set once before the first submission and used as the
     * percentage denominator.
     */
    private int nbTotalDownloadItems;

    /**
     * Submitted downloads whose results have not been taken yet; only the doInBackground thread
     * touches it, through doTryDownload and waitFinishDownloads.
     */
    private int activeDownloads = 0;

    /**
     * Built anew in each doInBackground call around that call's pool; results come back in
     * finishing order, not submission order.
     */
    private CompletionService<DownloadResult> completionService;

    /**
     * Makes the counter increment and its publishProgress one step, so two workers finishing
     * together cannot publish out of order.
     */
    private final Object progressSyncObject = new Object();

    /**
     * Thrown wherever isCancelled is polled; call() turns it into a CANCELLED result and
     * doInBackground into ERROR_CANCELLED.
     */
    static private class PreloadCancelledException extends Exception {
    }

    /**
     * Outcome of one file download; the exception is set only for FAILED and holds the last
     * attempt's error.
     */
    static private class DownloadResult {
        static private final int SUCCESS = 0;
        static private final int FAILED = -1;
        static private final int CANCELLED = -2;

        private final int result;
        private Exception exception;

        private DownloadResult(int result) {
            this.result = result;
        }

        private DownloadResult(int result, Exception e) {
            this.result = result;
            this.exception = e;
        }

        private int getResult() {
            return result;
        }

        private Exception getException() {
            return exception;
        }
    }

    /**
     * Fetches one file on a pool thread, waiting for a network and retrying up to
     * DOWNLOAD_TRY_COUNT times, and reports SUCCESS, FAILED or CANCELLED instead of throwing.
     */
    private class DownloadFutureTask implements Callable<DownloadResult> {
        private final String path;
        private final String file_path;
        private String fileName;
        private final PreloadTourTaskParams params;

        /**
         * Initializes a DownloadFutureTask.
         *
         * @param path
         *            Directory to save downloaded file in.
         * @param file_path
         *            URL of file location.
         * @param fileName
         *            Name to assign to file upon download.
         */
        public DownloadFutureTask(PreloadTourTaskParams params, String path,
                                  String file_path, String fileName) {
            this.path = path;
            this.file_path = file_path;
            this.fileName = fileName;
            this.params = params;
        }

        /**
         * Streams the body to path + fileName in 1 KiB chunks. Cancellation is checked before the
         * request and before each chunk is written. An error status throws, so nothing is written
         * and call() tries again. A response without a body writes nothing and returns normally,
         * which call() counts as success.
         */
        public void doDownload() throws Exception {
            byte data[] = new byte[1024];
            Log.d(tag, "Downloading: " + fileName + " to " + path + fileName);

            if (isCancelled())
                throw new PreloadCancelledException();

            Request request = new Request.Builder().url(file_path).build();
            // try-with-resources closes the response even when a status error or cancellation is
            // thrown.
            try (Response response = Utils.getOkHttpClient(params.getContext()).newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code() + " for " + file_path);
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    long contentLength = responseBody.contentLength();

                    long total = 0;
                    int progressBarValue = 0, previousProgressBarValue = 0;

                    try (InputStream in = responseBody.byteStream();
                         OutputStream out = new FileOutputStream(path + fileName)
                    ) {
                        fileName = fileName.replaceAll(":", "");
                        fileName = fileName.replaceAll("\"", "");

                        int count;
                        while ((count = in.read(data)) != -1) {
                            total += count;

                            progressBarValue = (int) (total * 100 / contentLength);
                            if (progressBarValue % 10 == 0
                                    && previousProgressBarValue != progressBarValue) {
                                previousProgressBarValue = progressBarValue;
                            }

                            if (isCancelled())
                                throw new PreloadCancelledException();

                            // The write follows the cancel check, so a cancel mid-file leaves a
                            // partial file in the staging folder.
                            out.write(data, 0, count);
                        }
                    }
                }
            }
        }

        @Override
        public DownloadResult call() throws Exception {
            // Keeps the last attempt's error, so the FAILED result reports why the final try
            // failed.
            Exception caughtException = null;
            try {
                // Example: if all five attempts throw IOException, the loop ends and the fifth
                // IOException travels back in the FAILED result.
                for (int tries = 0; tries < DOWNLOAD_TRY_COUNT; tries++) {
                    // Polls once a second with no time limit, until a cancellation, which ends it
                    // as a CANCELLED result. An interrupt here leaves call() as
                    // InterruptedException, not as a FAILED result.
                    while (!hasActiveNetwork(params.getContext())) {
                        if (isCancelled())
                            throw new PreloadCancelledException();
                        Thread.sleep(1000);
                    }

                    try {
                        doDownload();

                        // Update progress
                        synchronized (progressSyncObject) {
                            nbDownloadItems++;
                            // Float division keeps the ratio from truncating to zero; for example
                            // 1 of 12 files gives 8.33, which ceil raises to 9, and 12 of 12 gives
                            // 100.
                            publishProgress((int) (Math.ceil((nbDownloadItems / (float) nbTotalDownloadItems) * 100)));
                        }

                        // Success! Return.
                        return new DownloadResult(DownloadResult.SUCCESS);
                    } catch (PreloadCancelledException e) {
                        // Cancelled downloads are not retried
                        throw e;
                    } catch (Exception e) {
                        caughtException = e;
                        Log.e(tag, "Error downloading: " + fileName, e);
                    }
                }

                // Downloaded failed.
                return new DownloadResult(DownloadResult.FAILED,
                        caughtException);
            } catch (PreloadCancelledException e) {
                Log.w(tag, "Cancelled download: " + fileName, e);
                return new DownloadResult(DownloadResult.CANCELLED);
            }
        }
    }

    /**
     * Takes one result per download outstanding on entry. Cancelled results are ignored. The first
     * FAILED result, or an interrupt, is rethrown, which leaves later results in the queue and their
     * count in activeDownloads.
     */
    private void waitFinishDownloads() throws Exception {
        // A snapshot is needed because the field shrinks inside the loop; with the field as the
        // bound, 4 outstanding downloads would stop after 2 takes, when i and the field both reach
        // 2.
        final int activeDownloads = this.activeDownloads;

        Log.d(tag, "Waiting on " + activeDownloads + " active downloads.");

        // Wait for all active downloads to complete
        for (int i = 0; i < activeDownloads; i++) {
            try {
                // Blocks until any submitted download finishes, whichever came first.
                Future<DownloadResult> result = completionService.take();

                // Check to see if task was successful. We don't care about
                // result of cancelled task.
                DownloadResult dr = result.get();
                if (dr.getResult() == DownloadResult.FAILED) {
                    // The caller's catch turns this into ERROR_DOWNLOAD unless the task was also
                    // cancelled.
                    throw dr.getException();
                }

            } catch (InterruptedException e) {
                // Only a cancellation interrupts this thread: the wait ends with it.
                Thread.currentThread().interrupt();
                throw e;
            }

            this.activeDownloads--;
        }

        Log.d(tag, "Done waiting.");
    }

    /**
     * Checks for an active network connection.
     *
     * @param context
     *            Context to obtain the ConnectivityManager from.
     * @return True if there is an active network connection, false otherwise.
     */
    private boolean hasActiveNetwork(Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as active, so an attempt may start early; if
        // it fails, that costs one of the tries.
        return (info != null && info.isConnectedOrConnecting());
    }

    private void doTryDownload(PreloadTourTaskParams params, String path, String url, String filename) {
        // Each submit is counted exactly once, matching the one take per count in
        // waitFinishDownloads.
        completionService.submit(new DownloadFutureTask(params, path, url, filename));

        activeDownloads++;
    }

    /**
     * Extracts every entry of the zip into selectedPath + "tiles/", checking cancellation after
     * each 1 KiB chunk; an entry whose resolved path leaves that folder aborts the whole preload
     * with an IOException.
     */
    private void doUnzip(String selectedPath, String zipFileName) throws IOException, PreloadCancelledException {
        InputStream inputStream;
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;

        if (isCancelled())
            throw new PreloadCancelledException();

        try {
            if (!new File(selectedPath + "tiles").exists()) {
                new File(selectedPath + "tiles").mkdirs();
            }
            if (!new File(selectedPath + "tiles/.nomedia").exists()) {
                new File(selectedPath + ".nomedia").mkdirs();
            }

            // The trailing separator makes the prefix test exact, so "/x/tilesB/f" does not pass
            // as inside "/x/tiles/".
            String tilesPath = new File(selectedPath + "tiles").getCanonicalPath()
                    + File.separator;

            inputStream = new FileInputStream(selectedPath + zipFileName);
            zipInputStream = new ZipInputStream(new BufferedInputStream(
                    inputStream));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String uncompressedFileName = zipEntry.getName();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                File uncompressedFile = new File(selectedPath + "tiles" + "/"
                        + uncompressedFileName);
                // Canonical paths resolve "..": an entry named "../a.png" lands beside the tiles
                // folder, not in it, and is refused.
                if (!uncompressedFile.getCanonicalPath().startsWith(tilesPath)) {
                    throw new IOException("Zip entry outside of tiles folder: "
                            + uncompressedFileName);
                }
                // A folder entry only makes its folder; a file's folders are made before it.
                if (zipEntry.isDirectory()) {
                    uncompressedFile.mkdirs();
                    continue;
                }
                // The entry path always contains "tiles/", so the parent exists as a File and
                // mkdirs makes any missing folders.
                uncompressedFile.getParentFile().mkdirs();

                fileOutputStream = new FileOutputStream(uncompressedFile);
                while ((count = zipInputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    byte[] uncompressedData = baos.toByteArray();
                    fileOutputStream.write(uncompressedData);
                    baos.reset();

                    if (isCancelled())
                        throw new PreloadCancelledException();
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } finally {
            // Closes whichever streams were still open when an exception left the loop.
            if (zipInputStream != null)
                zipInputStream.close();

            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    @Override
    protected PreloadTourTaskStatus doInBackground(PreloadTourTaskParams... params) {
        String selectedPath = null;
        String downloadPath = null;

        BaladoDatabaseManager db = null;
        File tourDownloadDirectory = null;
        File tourActualDirectory = null;
        ThreadPoolExecutor tpe = null;

        try {
            // Initialize completion service and thread pool
            tpe = new ThreadPoolExecutor(5, 15, 500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            completionService = new ExecutorCompletionService<DownloadResult>(tpe);

            if (!Utils.isSdAvailable()) {
                // Fails before db or any folder is set, so the catch has nothing to delete and
                // returns ERROR_DOWNLOAD.
                throw new Exception();
            } else {

                db = new BaladoDatabaseManager(params[0].getContext());
                tag = "Preload-" + params[0].getTourId();

                // For tour 42 this gives "<tours folder>42_dl/" for staging and "<tours
                // folder>42/" for the live copy, which stays untouched until the final swap.
                downloadPath = Utils.getMyToursFolder(params[0].getContext()) + tour.getId() + "_dl/";
                selectedPath = Utils.getMyToursFolder(params[0].getContext()) + tour.getId() + "/";

                tourDownloadDirectory = new File(downloadPath);
                tourActualDirectory = new File(selectedPath);

                HttpConnection dl = new HttpConnection(params[0].getContext(),
                        params[0].getApiUrl(), "get", null);

                // Brackets wrap the reply so it parses as a one-element array; its "results"
                // string is kept as is for the database row.
                String jsonAllPois = "[" + dl.getResult() + "]";
                JSONArray jsApi = new JSONArray(jsonAllPois);
                JSONObject jAdo = jsApi.getJSONObject(0);
                String result = jAdo.getString("results");

                // Si la base n'a pas de donnéee
                if (!params[0].isUpdate()) {
                    // A new tour gets its row up front, so the catch can remove it on failure; an
                    // update rewrites its row only after the files are in place.
                    db.toursAddRow(String.valueOf(tour.getId()), result);
                }

                // Creates direcory for downloading files
                if (!tourDownloadDirectory.exists()) {
                    tourDownloadDirectory.mkdirs();
                }

                // Creates actual tour directory if needed
                if (!tourActualDirectory.exists()) {
                    tourActualDirectory.mkdirs();
                }

                // .nomedia directory is needed to trick Android gallery to
                // not
                // show the content and incur lag
                if (!(new File(downloadPath + ".nomedia")).exists()) {
                    (new File(downloadPath + ".nomedia")).mkdirs();
                }

                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<String> urlNames = new ArrayList<String>();
                ArrayList<String> panorama_urls = new ArrayList<String>();
                ArrayList<String> panorama_url_names = new ArrayList<String>();

                // For each POI content that is not "txt", collects its thumbnail if non-empty, its
                // file, and its panorama if present, each saved under the last segment of its URL.
                for (int i=0; i < tour.getPois().size(); i++ ){
                    if (tour.getPois().get(i).getContents() != null) {
                        for (int j=0; j<tour.getPois().get(i).getContents().size(); j++) {
                            // Si c'est pas un text, on récupère les infos.
                            if (!tour.getPois().get(i).getContents().get(j).getType().equals("txt")) {
                                String jsonMeta = "[" + tour.getPois().get(i)
                                        .getContents().get(j).getMetadata() + "]";
                                JSONArray js = new JSONArray(jsonMeta);
                                JSONObject jo = js.getJSONObject(0);

                                String file_path = jo.getString("filePath");
                                String thumbnailUrl = jo.getString("thumbnailUrl");

                                // We only use SSL if available
                                if (Utils.isUsingSSL()) {
                                    file_path = file_path.replace("http:", "https:");
                                    thumbnailUrl = thumbnailUrl.replace("http:", "https:");
                                } else {
                                    file_path = file_path.replace("https:", "http:");
                                    thumbnailUrl = thumbnailUrl.replace("https:", "http:");
                                }

                                String panorama_url = null;
                                if (jo.has("panorama")) {
                                    panorama_url = jo.getString("panorama");

                                    // We only use SSL if available
                                    if (Utils.isUsingSSL()) {
                                        panorama_url = panorama_url.replace("http:", "https:");
                                    } else {
                                        panorama_url = panorama_url.replace("https:", "http:");
                                    }
                                }

                                String divider = "/";


                                String file_path_array[] = null;
                                String thumbnail_array[] = null;
                                String panorama_array[] = null;
                                String fileName = null;
                                String thumbName = null;
                                String panoramaName = null;

                                // On ajoute la thumbnail à la liste des téléchargements
                                if (!thumbnailUrl.equals("")){
                                    thumbnail_array = thumbnailUrl.split(divider);
                                    thumbName = thumbnail_array[thumbnail_array.length - 1];
                                    urls.add(thumbnailUrl);
                                    urlNames.add(thumbName);
                                }

                                file_path_array = file_path.split(divider);
                                fileName = file_path_array[file_path_array.length - 1];

                                urls.add(file_path);
                                urlNames.add(fileName);

                                if (panorama_url != null) {
                                    panorama_array = panorama_url.split(divider);
                                    panoramaName = panorama_array[panorama_array.length - 1];
                                    panorama_urls.add(panorama_url);
                                    panorama_url_names.add(panoramaName);
                                }
                            }
                        }
                    }
                }

                // urls.size() -> nombre de contenus à télécharger,
                // plus les fichiers propres au tour
                nbTotalDownloadItems = urls.size() + panorama_urls.size() + (1) + (1) + (1) + (2);

                String divider2 = "/";
                String thumbBase_array[] = tour.getThumbBase().split(divider2);
                String thumb_max_size;

                String thumbBase_url;

                thumbBase_url = Utils.getEnvironmentUrl(params[0].getContext());

                //Pour chaque tour, téléchargement de sa thumbnail
                    if (thumbBase_array[thumbBase_array.length - 1].equals("default_image.png")) {
                        doTryDownload(params[0], downloadPath, thumbBase_url + "images/" + thumbBase_array[thumbBase_array.length - 1], thumbBase_array[thumbBase_array.length - 1]);
                    } else {
                        doTryDownload(params[0], downloadPath, thumbBase_url + tour.getThumbBase(), thumbBase_array[thumbBase_array.length - 1]);
                    }

                // On définit la densité de l'écran pour adapter le téléchargement de la thumbnail
                if (Utils.isHighDensity(params[0].getContext())) {
                    thumb_max_size = "thumbHD";
                    if (thumbBase_array[thumbBase_array.length - 1].equals("default_image.png")) {
                        doTryDownload(params[0], downloadPath, thumbBase_url + "images/" + thumbBase_array[thumbBase_array.length - 1].replace("image.png", "thumbHD.jpg"), thumbBase_array[thumbBase_array.length - 1].replace("image.png", "thumbHD.jpg"));
                    } else {
                        doTryDownload(params[0], downloadPath, thumbBase_url + tour.getThumbBase().replace("resized", "thumbHD"), thumbBase_array[thumbBase_array.length - 1].replace("resized", "thumbHD"));
                    }
                } else {
                    thumb_max_size = "thumb";
                    if (thumbBase_array[thumbBase_array.length - 1].equals("default_image.png")) {
                        doTryDownload(params[0], downloadPath, thumbBase_url + "images/" + thumbBase_array[thumbBase_array.length - 1].replace("image", "thumb"), thumbBase_array[thumbBase_array.length - 1].replace("image", "thumb"));
                    } else {
                        doTryDownload(params[0], downloadPath, thumbBase_url + tour.getThumbBase().replace("resized", "thumb"), thumbBase_array[thumbBase_array.length - 1].replace("resized", "thumb"));
                    }
                }

                // First wait: both thumbnails must be on disk before one is copied below.
                waitFinishDownloads();

                // On copie la thumbnail dans le dossier définitif
                String fileName = thumbBase_array[thumbBase_array.length - 1].replace("resized", thumb_max_size);
                File sourceFile = new File(downloadPath + File.separator + fileName);
                File destinationFile = new File(selectedPath + File.separator + fileName);
                FileUtils.copyFile(sourceFile, destinationFile);

                // Téléchargement des tiles
                doTryDownload(params[0], downloadPath, thumbBase_url + "map_tiles/circuit" + tour.getId() + "/" + tour.getId() + ".zip", tour.getId() + ".zip");

                // Téléchargement du reste des fichiers
                for (int j = 0; j < urls.size(); j++) {
                    doTryDownload(params[0], downloadPath, urls.get(j), urlNames.get(j));
                }

                // Téléchargement des fichiers panoramas
                for (int j = 0; j < panorama_urls.size(); j++) {
                    doTryDownload(params[0], downloadPath, panorama_urls.get(j), panorama_url_names.get(j));
                }

                // Second wait: the zip must be complete before doUnzip reads it.
                waitFinishDownloads();

                // Décompression des tours tiles
                synchronized (progressSyncObject) {
                    // Tells the listener the install step has begun, in place of a percentage.
                    publishProgress(PreloadTourService.PROGRESS_INSTALLING);
                }

                // Passing downloadPath unpacks into the staging folder, so the tiles move along
                // with it in the final rename.
                doUnzip(downloadPath, tour.getId() + ".zip");
                // Unzipped: the finally block below looks for it only after the folder has moved
                new File(downloadPath + tour.getId() + ".zip").delete();

                //Téléchargement des tuiles par défaut
                doTryDownload(params[0], downloadPath + "tiles/", thumbBase_url + "map_tiles/default_tile_fr.png", "default_tile_fr.png");
                doTryDownload(params[0], downloadPath + "tiles/", thumbBase_url + "map_tiles/default_tile_en.png", "default_tile_en.png");

                waitFinishDownloads();

                synchronized (progressSyncObject) {
                    publishProgress(100);
                }

                // Last cancel check before the old tour folder is removed, the first step that
                // cannot be undone.
                if (isCancelled())
                    throw new PreloadCancelledException();
                Utils.deleteRecursive(tourActualDirectory);
                // A failed rename is reported as ERROR_DOWNLOAD through the catch below.
                if (!tourDownloadDirectory.renameTo(tourActualDirectory))
                    throw new IOException("Could not move " + tourDownloadDirectory + " to " + tourActualDirectory);

                // Mises à jour
                if (params[0].isUpdate()) {
                    // The update's row is written only once the new files have replaced the old
                    // ones.
                    db.toursUpdateRow(Integer.toString(tour.getId()), result);
                }
            }
        } catch (Exception e) {
            PreloadTourTaskStatus status;
            // isCancelled is also checked because a cancel can surface as another exception, such
            // as an interrupt or a FAILED result.
            if (e instanceof PreloadCancelledException || isCancelled()) {
                status = new PreloadTourTaskStatus(PreloadTourTaskStatus.ERROR_CANCELLED);
            } else {
                status = new PreloadTourTaskStatus(PreloadTourTaskStatus.ERROR_DOWNLOAD);
            }

            // An update keeps the existing tour and its row and drops only the staging folder; a
            // new tour loses both its folder and the row added at the start.
            if (params[0].isUpdate()) {
                // Discard the partial download, keep the existing tour
                if (tourDownloadDirectory != null) {
                    Utils.deleteRecursive(tourDownloadDirectory);
                }
            } else {
                // If the actual directory exists, delete it
                if (tourActualDirectory != null) {
                    Utils.deleteRecursive(tourActualDirectory);
                }

                // Remove tour index
                if (db != null) {
                    db.toursDeleteRow(String
                            .valueOf(tour.getId()));
                }
            }

            return status;
        } finally {
            // Ends the pool's threads, and any download still running after a failure or a cancel.
            if (tpe != null)
                tpe.shutdownNow();

            if (downloadPath != null) {
                // Covers a run that stopped between downloading the zip and deleting it; after a
                // successful swap the staging path no longer holds it.
                File zipRemove = new File(downloadPath + tour.getId() + ".zip");
                if (zipRemove.exists())
                    zipRemove.delete();
            }

            if (db != null)
                db.close();
        }

        // Reached only when the try block finishes without an exception.
        return new PreloadTourTaskStatus(PreloadTourTaskStatus.OK);
    }

}
