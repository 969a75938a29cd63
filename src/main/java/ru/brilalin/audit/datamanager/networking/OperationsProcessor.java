/*
 * Runs response post-processing and persistent-storage tasks on a pool of two background threads,
 * then delivers the results on the main thread. processRequestResult registers itself as the
 * handler's listener and queues a runnable. When onResultProcessed fires, the listener is cleared
 * and a PROCESS_COMPLETED message carrying the handler goes to a main-looper Handler, which calls
 * postProcessedResult. One eagerly created instance is shared through getInstance.
 */
package ru.brilalin.audit.datamanager.networking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.brilalin.audit.datamanager.persistent.AsyncPersistentOperation;
import ru.brilalin.audit.datamanager.persistent.AsyncPersistentRunnable;

public class OperationsProcessor implements AsyncResultHandler.RequestListener {
    private static final int PROCESS_COMPLETED = 1;

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 2;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static OperationsProcessor instance = new OperationsProcessor();

    private final BlockingQueue<Runnable> processorWorkQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum sizes are both 2, and the LinkedBlockingQueue is unbounded. At most two
     * tasks run at once and the rest wait in FIFO order, and by default the keep-alive does not
     * retire the core threads.
     */
    private final ThreadPoolExecutor processorThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, processorWorkQueue);

    private OperationsProcessor() {
    }

    /**
     * Bound to the main looper, so postProcessedResult runs on the UI thread whichever pool thread
     * finished the work.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // gets the result handler from the incoming Message object.
            AsyncResultHandler resultHandler = (AsyncResultHandler) inputMessage.obj;

            switch (inputMessage.what) {
                // The result processing completed
                case PROCESS_COMPLETED: {
                    resultHandler.postProcessedResult();
                }
                break;

                default:
                    super.handleMessage(inputMessage);
            }
        }
    };

    public static OperationsProcessor getInstance() {
        return instance;
    }

    protected void processRequestResult(AsyncResultHandler resultHandler, Object data) {
        resultHandler.setListener(this);
        ResponseProcessorRunnable runnable = new ResponseProcessorRunnable(resultHandler, data);
        processorThreadPool.execute(runnable);
    }

    @Override
    public void onResultProcessed(AsyncResultHandler resultHandler) {
        // The listener is detached before the message is posted, so the handler keeps no reference
        // to this processor afterwards.
        resultHandler.setListener(null);
        handler.obtainMessage(PROCESS_COMPLETED, resultHandler).sendToTarget();
    }

    /**
     * Shares the same two threads as response processing, so storage operations and result parsing
     * queue behind each other.
     */
    public void performAsyncPersistentOperation(AsyncPersistentOperation operation) {
        AsyncPersistentRunnable runnable = new AsyncPersistentRunnable(operation);
        processorThreadPool.execute(runnable);
    }
}
