/*
 * Queues Requests on top of BaseQueue, whose lock, list, running and delayPosted flags and handler
 * it uses. enqueue wraps a non-empty list, numbers it, and posts sendTask after 50 ms unless a run
 * is active or already posted. sendTask keeps taking the head request, merges untouched followers
 * into it, builds or reuses a chunk and sends it with HttpSender. It then finishes the chunk,
 * retries it, or stops with pendingResend set when the callback reports no connection. The store
 * registers with NetworkMonitor, so onNetworkChanged can restart a run that stopped that way.
 */
package com.zaltavik.analysis.request.queue;

import com.zaltavik.analysis.request.base.BaseQueue;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.network.http.HttpSender;

import java.util.List;

public class RequestStore extends BaseQueue<Request> implements NetworkChangeListener {

    /**
     * When null, a run skips its opening connectivity check and no finish notifications are sent.
     */
    private RequestCallback callback;

    private int requestSeq;
    /**
     * Set when a run stopped because the callback reported no connection; only then does a network
     * change reschedule.
     */
    private boolean pendingResend;

    public RequestStore(){
        super();
        NetworkMonitor.getInstance().addListener(this);
    }

    public void setCallback(RequestCallback callback){
        this.callback = callback;
    }

    /**
     * True once two or more requests are queued.
     */
    public boolean isBatchReady(){
        return size()>=2;
    }

    /**
     * Reads without the lock, so the count may be stale if another thread is changing the queue.
     */
    public int sizeNoLock(){
        return queue==null?0:queue.size();
    }

    public int size(){
        int size = 0;
        lockRead();
        size = queue==null?0:queue.size();
        unlockRead();
        return size;
    }

    public void enqueue(List list){
        if (list!=null && list.size()>0){
            Request request = new Request(list);
            enqueueRequest(request);
        }
    }

    /**
     * The sequence is assigned under the write lock, so numbers follow queue order. The running
     * and delayPosted flags are read under the same lock, but the post happens after the lock is
     * released.
     */
    private void enqueueRequest(Request request) {
        boolean busy = false;
        boolean alreadyPosted = false;
        lockWrite();
        queue.add(request);
        requestSeq++;
        request.sequence = requestSeq;
        busy = running;
        alreadyPosted = delayPosted;
        unlockWrite();

        if (!busy && !alreadyPosted) {
            delayPosted = true;
            handler.postDelayed(sendTask, 50L);
        }
    }

    /**
     * Uses the same gate as enqueue but with the caller's delay; it does nothing while a run is
     * active or a send is already posted.
     */
    public void scheduleSend(int delay) {
        boolean busy = false;
        boolean alreadyPosted = false;
        lockRead();
        busy = running;
        alreadyPosted = delayPosted;
        unlockRead();

        if (!busy && !alreadyPosted) {
            delayPosted = true;
            handler.postDelayed(sendTask, delay);
        }
    }

    /**
     * Drains the queue from the front. With no connection it sets pendingResend and returns,
     * leaving onNetworkChanged to restart it.
     */
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            try{
                delayPosted = false;
                if (callback != null && !callback.isConnected()){
                    pendingResend = true;
                    return;
                }
                pendingResend = false;

                boolean work = true;
                boolean waitSending = false;
                Request request = null;
                while (work){
                    int size = 0;
                    lockWrite();
                    running = true;
                    size = queue.size();
                    if (size > 0) {
                        request = queue.get(0);
                        // Only a head that has not started chunking and holds fewer than 50
                        // entries absorbs others; merged requests leave the queue and are reported
                        // only through the head.
                        if (request.messages != null && request.getRowIndex() == 0 && request.messages.size() < 50) {
                            // Merge following untouched requests into the first one, up to 50 messages
                            int ii = 1;
                            // After a removal the next request shifts into index ii, so ii stays
                            // put. Example: a head of 10 entries followed by requests of 30 and 40
                            // merges both and ends at 80, because the cap is checked before each
                            // merge.
                            while (ii < size && request.messages.size() < 50) {
                                Request nextRequest = queue.get(ii);
                                if (nextRequest.messages != null && nextRequest.getRowIndex() == 0) {
                                    request.messages.addAll(nextRequest.messages);
                                    queue.remove(nextRequest);
                                    size = queue.size();
                                    continue;
                                }
                                ii++;
                            }
                        }
                    } else {
                        request = null;
                        work = false;
                        // Cleared under the lock, so a request enqueued after this posts a new send.
                        running = false;
                    }
                    unlockWrite();

                    // Reached with a null request only when the queue was empty and work is false,
                    // so the loop ends.
                    if (request == null || request.messages == null) {
                        continue;
                    }
                    // A positive retry count means the last chunk failed, so the same text is
                    // resent; building a new chunk would skip it, since rowIndex has already moved
                    // past it.
                    boolean resume = request.getRetryCount() > 0;
                    if (!resume && !request.hasUnsentItems()){
                        // 避免空消息停留在队列中
                        lockWrite();
                        queue.remove(request);
                        unlockWrite();
                        continue;
                    }
                    String sendMsg = resume?request.getMessages():request.prepareMessages();
                    if (sendMsg == null){
                        // 避免空消息停留在队列中
                        lockWrite();
                        queue.remove(request);
                        unlockWrite();
                        continue;
                    }
                    boolean r = false;
                    try{
                        r = HttpSender.send(sendMsg);
                        // The send count rises only when send returns; an OutOfMemoryError leaves
                        // r false.
                        request.incrementSendCount();
                    }catch (OutOfMemoryError e){
                        e.printStackTrace();
                    }

                    // On success the request stays at the head while entries remain, and the next
                    // pass builds its next chunk.
                    if (r){
                        finishRequest(request, true);
                        continue;
                    }

                    // While connected, the same chunk is resent at once: failures at retry counts
                    // 0, 1 and 2 retry, and the fourth failure gives up.
                    if (request.canRetry() && !request.isSendLimitReached()){
                        if (callback.isConnected()){
                            request.incrementRetry();
                            continue;
                        }else{
                            // Raising the count to at least 1 makes the next run resend this chunk
                            // rather than build a new one.
                            if (request.getRetryCount() == 0){
                                request.incrementRetry();
                            }
                            pendingResend = true;
                            break;
                        }
                    }else{
                        // Giving up removes the request even if entries remain and reports
                        // failure.
                        finishRequest(request, false);
                        if (callback.isConnected()){
                            continue;
                        }else{
                            pendingResend = true;
                            break;
                        }
                    }
                }

                if (!waitSending){
                    lockRead();
                    // Clearing running lets the next enqueue or scheduleSend post sendTask again.
                    running = false;
                    unlockRead();
                }
            }catch (Throwable t){
                t.printStackTrace();
                // Lets a later enqueue or scheduleSend post the send again.
                running = false;
            }
        }
    };

    /**
     * Called once per chunk. Success resets retries so the next chunk is built fresh; the request
     * leaves the queue on failure or once all of its entries are chunked.
     */
    private void finishRequest(Request request, boolean success){
        if (success){
            request.resetRetry();
        }
        if (!success || !request.hasUnsentItems()) {
            lockWrite();
            queue.remove(request);
            unlockWrite();
        }
        if (callback!=null){
            callback.onRequestFinished(request, success);
        }
    }

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        if (pendingResend && connected){
            pendingResend = false;
            scheduleSend(100);
        }
    }

}
