/*
 * Downloads a set of URLs to files in one directory with OkHttp, keeping at most a set number of
 * downloads in flight and retrying failed ones a limited number of times. A single instance is
 * created by Setup, and the static wrappers hand each call to it. Work moves from mDownloadList to
 * mOperationQueue when a download starts. When a download ends, the URL leaves mOperationQueue,
 * and failed URLs go to mRetryQueue or mFailedList. Each callback's bookkeeping is posted to the
 * main thread, so those changes to the maps and counters happen there one at a time. Progress is
 * the sum of finished files and in-flight fractions.
 */
package jp.bralerex.pokemonsleep.pshttprequest;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PSHttpRequest {
    static private PSHttpRequest sPSHttpRequest = null;

    private OkHttpClient mClient = null;
    private Map<String, String> mDownloadList = null;
    private Map<String, String> mOperationQueue = null;
    private Map<String, Integer> mRetryCountList = null;
    private Map<String,String> mRetryQueue = null;
    private Map<String,String> mFailedList = null;
    /**
     * Caps how many URLs startRequestIfPossible keeps in mOperationQueue at once.
     */
    private int mConcurrency = 3;
    private Activity mActivity = null;
    private String mDirectoryName = null;
    private int mRequestCount = 0;
    private int mFinishCount = 0;
    /**
     * Extra attempts allowed per URL after its first failure, compared against the counts in
     * mRetryCountList.
     */
    private int mRetryCount = 1;
    /**
     * Fraction from 0 to 1 for each URL still downloading; a URL's entry is removed when
     * handleFinish runs for it.
     */
    private Map<String,Float> mProgress = null;
    /**
     * Finished files plus the in-flight fractions, in file units; getProgress divides it by
     * mRequestCount.
     */
    private float mPerAll = 0;
    private boolean mNeedAuth = false;
    private String mAuthUser = null;
    private String mAuthPass = null;

    private static String TAG = "PSHttpRequest";
    private static boolean sShowLog = false;

    /**
     * The timeOut value is in seconds and bounds the connect, each read and the whole call alike.
     */
    public PSHttpRequest(Activity activity, String directoyName, int concurrency,int timeOut,int retryCount) {
        ShowLog("Setup. directory: " + directoyName + "c, concurrency:" + concurrency);
        mActivity = activity;
        mDirectoryName = directoyName;

        mClient = new OkHttpClient().newBuilder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .callTimeout(timeOut,TimeUnit.SECONDS)
                .build();
        // The dispatcher's per-host limit matches the queue's own concurrency cap.
        mClient.dispatcher().setMaxRequestsPerHost(concurrency);
        mOperationQueue = Collections.synchronizedMap(new HashMap<String, String>());
        mDownloadList = Collections.synchronizedMap(new HashMap<String, String>());
        mProgress = Collections.synchronizedMap(new HashMap<String,Float>());
        mRetryCountList = Collections.synchronizedMap(new HashMap<String,Integer>());
        mRetryQueue = Collections.synchronizedMap(new HashMap<String,String>());
        mFailedList = Collections.synchronizedMap(new HashMap<String, String>());
        mConcurrency = concurrency;
        mRetryCount = retryCount;
    }

    /**
     * mkdir creates only the last path element, so this returns false if the parent directory does
     * not exist.
     */
    public boolean setupDirectory() {
        File dir = getSaveDirectory();
        if(!dir.exists()) {
            return dir.mkdir();
        } else {
            return true;
        }
    }

    /**
     * Replaces the map and its count outright, so entries added earlier by addUrlAndDest are
     * dropped.
     */
    public void setDownloadList(HashMap<String, String> downloadList) {
        mDownloadList = downloadList;
        mRequestCount = downloadList.size();
    }

    /**
     * A URL added twice only overwrites its destination in the map, but mRequestCount still grows
     * by one each time.
     */
    public void addUrlAndDest(String url, String dest) {
        mDownloadList.put(url, dest);
        mRequestCount++;
    }

    public void setAuth(String user,String pass) {
        mNeedAuth = true;
        mAuthUser = user;
        mAuthPass = pass;
    }

    /**
     * Only the finished counter is reset; failed and retry bookkeeping from an earlier run is
     * kept.
     */
    public void startDownloadAll(){
        mFinishCount = 0;
        startRequestIfPossible();
    }

    /**
     * Called at the start and again after every finish, failure or retry, so each freed slot pulls
     * in the next pending URL.
     */
    private void startRequestIfPossible(){
        ShowLog("startRequestIfPossible mOperationQueue.size(): " + mOperationQueue.size() + ", mDownloadList.size(): " + mDownloadList.size() + ", mRetryQueue.size():" + mRetryQueue.size());
        // Example: with a cap of 3 and 5 pending URLs, three nested calls each move one URL, and
        // the fourth finds the queue full.
        if (mOperationQueue.size() < mConcurrency && mDownloadList.size() > 0) {
            synchronized (mDownloadList) {
                // start only one entry per call
                for (Map.Entry<String, String> entry : mDownloadList.entrySet()) {
                    String url = entry.getKey();
                    String dest = entry.getValue();
                    startDownload(url, dest);
                    // Removing the entry and then breaking at once means the iterator is never
                    // advanced after the map changes.
                    mDownloadList.remove(url);
                    mOperationQueue.put(url, dest);
                    break;
                }
            }
            // Recurses to fill the next free slot; the recursion stops once the queue is full or
            // mDownloadList is empty.
            startRequestIfPossible();
            return;
        }
        // Retries begin only after every first-pass URL has been started, and then they run as a
        // new batch.
        if (mDownloadList.size() == 0 && mRetryQueue.size()>0){
            ShowLog("startRequestIfPossible setup for retry. mRetryQueue.size():" + mRetryQueue.size());
            // The queue is copied before it is cleared, so URLs that fail again during this batch
            // go into a fresh retry round.
            mDownloadList = new HashMap<>(mRetryQueue);
            mRetryQueue.clear();
            startRequestIfPossible();
        }
    }

    private void startDownload(final String url, final String dest) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // Sends HTTP Basic credentials on every request once setAuth has been called.
        if (mNeedAuth) {
            builder = builder.header("Authorization",Credentials.basic(mAuthUser,mAuthPass));
        }
        final Request request = builder.build();

        // OkHttp runs these callbacks on its own threads, so any change to shared state is passed
        // through runOnUiThread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleRetry(url);
                Log.d("download failed : " ,url + "  :" +e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                ShowLog("onResponse");
                if (!response.isSuccessful()) {
                    int resCode = response.code();
                    // A 403 goes straight to the failed list without using up retries; every other
                    // error status is retried.
                    if(resCode == 403) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFailedList.put(url,mOperationQueue.get(url));
                                mOperationQueue.remove(url);
                                startRequestIfPossible();
                            }
                        });
                    } else {
                        handleRetry(url);
                    }
                    response.close();
                    return;
                }
                try (ResponseBody body = response.body()){
                    // A content-length header takes precedence over the body's own length, which
                    // is -1 when unknown.
                    String headerContentLength = response.headers().get("content-length");
                    long contentLength = body.contentLength();
                    if (headerContentLength != null) {
                        contentLength = Integer.parseInt(headerContentLength);
                    }
                    InputStream input = null;
                    FileOutputStream out = null;
                    File file = null;
                    boolean failed = false;
                    try {
                        input = body.byteStream();
                        file = new File(getSaveDirectory(), dest);
                        out = new FileOutputStream(file);
                        byte[] buff = new byte[2048];
                        int len = 0;
                        int total = 0;
                        while ((len = input.read(buff)) != -1) {
                            out.write(buff, 0, len);
                            total += len;
                            // With no length known (-1), the file shows no partial progress.
                            if (contentLength > 0) {
                                updateProgress(url,(float)total/(float)contentLength);
                            }
                        }
                        // Only posts the progress update; the slot is freed separately in the
                        // finally block, after the streams are closed.
                        handleFinish(url);
                    } catch (IOException e) {
                        ShowLog("download IOException: " + e.getLocalizedMessage());
                        failed = true;
                    } finally {
                        response.close();
                        body.close();
                        try {
                            if (input != null) {
                                input.close();
                            }

                            if (out != null) {
                                ShowLog("file saved: " + file.getPath());
                                out.close();
                            }
                        } catch (IOException e2) {
                            ShowLog("failed to save file:" + url + " : " + e2.getLocalizedMessage());
                        }

                        // A read or write error sends the URL to the retry path; otherwise it
                        // leaves the queue and the next download starts.
                        if (failed) {
                            handleRetry(url);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mOperationQueue.remove(url);
                                    ShowLog("mOperationQueue.remove: " + url);
                                    startRequestIfPossible();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Records this URL's fraction on the main thread and then recomputes the total.
     */
    private void updateProgress(final String url , final float per){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.put(url, per);
                updateProgress();
            }
        });
    }

    /**
     * Example: 2 finished files plus one file at 0.5 gives 2.5, which getProgress divides by 4
     * requests to get 0.625.
     */
    private void updateProgress() {
        float per = 0;
        for (float p : mProgress.values()) {
            per = per + p;
        }
        per += mFinishCount;
        mPerAll = per;
    }

    /**
     * Turns the file's fraction into a whole finished count, so the total does not count it twice.
     */
    private void handleFinish(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.remove(url);
                mFinishCount++;

                updateProgress();
            }
        });
    }

    /**
     * Example with a limit of 2: the first failure sets the count to 1 and queues a retry, the
     * second raises it to 2 and retries, and the third marks the URL failed. Even with a limit of
     * 0, a first failure is still retried once.
     */
    private void handleRetry(final String url){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mRetryCountList.containsKey(url)) {
                    int count = mRetryCountList.get(url);
                    if(count < mRetryCount) {
                        count++;
                        mRetryCountList.put(url,count);
                        mRetryQueue.put(url,mOperationQueue.get(url));
                        ShowLog("HandleRetry after: " + count + ", URL: " + url);
                    } else {
                        mFailedList.put(url,mOperationQueue.get(url));
                        ShowLog("HandleRetry max retry count. URL: " + url);
                    }
                } else {
                    mRetryCountList.put(url,1);
                    mRetryQueue.put(url,mOperationQueue.get(url));
                    ShowLog("HandleRetry init retry count. URL: " + url);
                }
                mOperationQueue.remove(url);
                startRequestIfPossible();
            }
        });
    }

    /**
     * Posting to the main looper keeps these updates in the order they were posted.
     */
    private void runOnUiThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public File getSaveDirectory() {
        return new File(mDirectoryName);
    }

    /**
     * The result is capped at 1; with no requests the division gives NaN, which the cap does not
     * change.
     */
    public float getProgress() {
        float floatPer = mPerAll / mRequestCount;
        if(floatPer > 1.0f) {
            floatPer = 1;
        }
        return floatPer;
    }

    /**
     * Counts both successes and permanent failures, so it reaches getAllCount once every URL has
     * reached an end state.
     */
    public int getFinishCount() {
        return mFinishCount + mFailedList.size();
    }
    public int getAllCount() {
        return mRequestCount;
    }
    public int getErrorCount() { return mFailedList.size();}
    /**
     * Joins the URLs in the map's key order, which HashMap leaves unspecified.
     */
    public String getErrorURLs() {
        return TextUtils.join(",",mFailedList.keySet());
    }


    public boolean checkFile(String fileName) {
        File file = new File(getSaveDirectory(),fileName);
        return file.exists();
    }


    /**
     * Only the first call creates the instance; later calls return true and ignore their arguments
     * until Terminate clears it.
     */
    static public boolean Setup(Activity activity,String directory,int concurrency, int timeOut,int retryCount) {
        ShowLog("Setup Called");
        if (sPSHttpRequest == null) {
            sPSHttpRequest = new PSHttpRequest(activity,directory,concurrency,timeOut,retryCount);
            return sPSHttpRequest.setupDirectory();
        }
        return true;
    }

    /**
     * This and the other static wrappers need a prior Setup, because they call the instance
     * without checking it.
     */
    static public void AddUrlAndDest(String url, String dest){
        sPSHttpRequest.addUrlAndDest(url, dest);
    }

    static public void SetAuth(String user,String pass) {
        sPSHttpRequest.setAuth(user,pass);
    }

    static public void StartRequest() {
        sPSHttpRequest.startDownloadAll();
    }

    static public boolean CheckHasFile(String fileName) {
        return sPSHttpRequest.checkFile(fileName);
    }

    static public float GetProgress() {
        return sPSHttpRequest.getProgress();
    }
    static public int GetFinishCount() {
        return sPSHttpRequest.getFinishCount();
    }
    static public int GetAllCount() {
        return sPSHttpRequest.getAllCount();
    }
    static public int GetErrorCount() {
        return sPSHttpRequest.getErrorCount();
    }
    static public String GetErrorURLs() {
        return sPSHttpRequest.getErrorURLs();
    }
    /**
     * Downloads already queued keep running on the dropped instance.
     */
    static public void Terminate() {
        sPSHttpRequest=null;
    }

    static public void SetLogFlag(boolean flag) {
        sShowLog = flag;
    }

    static private void ShowLog(String string)
    {
        if (sShowLog) {
            Log.d(TAG, string);
        }
    }


}
