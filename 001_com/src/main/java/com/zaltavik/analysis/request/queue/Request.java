/*
 * Splits a list of message maps into chunks of joined message text for sending, remembering in
 * rowIndex how far the list has been used. prepareMessages clears the per-chunk state and calls
 * buildChunk, which appends messages and comma-ended ids until a size limit is reached, then moves
 * rowIndex past every entry it scanned. getMessages returns the last built chunk again, for
 * resending. The retry and send counters let RequestStore decide whether to resend that chunk or
 * give up.
 */
package com.zaltavik.analysis.request.queue;

import com.zaltavik.analysis.strings.ConfigKeys;

import java.util.List;
import java.util.Map;

public class Request {

    /**
     * Entries are expected to be maps with message and id keys; any other entry is skipped when
     * chunking but still counted in rowIndex.
     */
    public List messages;
    /**
     * Set by RequestStore when the request is queued, numbered from 1 in enqueue order.
     */
    public int sequence;

    /**
     * Index of the first list entry not yet taken into a chunk; it only grows, by groupSize for
     * each chunk.
     */
    private int rowIndex;
    private int messageCount;
    private int dataSize;
    private int retryCount;
    private int sendCount;
    private String idString;
    private String messageString;

    /**
     * Counts the chunks built over the request's life; reset() does not clear it.
     */
    private int chunkCount;
    private int groupSize;
    /**
     * Compared against summed String lengths in chars; each is halved on an OutOfMemoryError while
     * appending and stays lowered for later chunks.
     */
    private int sizeLimitHigh = 49152;
    private int sizeLimitLow = 16384;

    /**
     * True when the last chunk stopped before the end of the list, because of a size limit or a
     * failed append.
     */
    private boolean full;

    public Request(List list){
        messages = list;
    }

    public boolean isFull(){
        return full;
    }

    public boolean canRetry(){
        // True for counts 0 to 2, so three retries are allowed after the first attempt.
        return retryCount < 3;
    }

    public int getRetryCount(){
        return retryCount;
    }

    public void resetRetry(){
        retryCount = 0;
    }

    public void incrementRetry(){
        retryCount++;
    }

    public void incrementSendCount(){
        sendCount++;
    }

    public boolean isSendLimitReached(){
        return sendCount > 128; // 避免不停的轮训请求
    }

    public String getMessages(){
        return messageString;
    }

    public String getIds(){
        return idString;
    }

    public int getRowIndex(){
        return rowIndex;
    }

    public int getDataSize(){
        return dataSize;
    }

    /**
     * Returns -1 when the map is null, has no id key, or holds another type; a Long is narrowed
     * with intValue, so values outside the int range wrap.
     */
    private int getIdFromMap(Map<String, Object> map){
        if (map!=null && map.containsKey(ConfigKeys.KEY_ID)){
            Object o = map.get(ConfigKeys.KEY_ID);
            if (o instanceof Integer){
                return ((Integer) o);
            }else if (o instanceof Long){
                return ((Long) o).intValue();
            }
        }
        return -1;
    }

    /**
     * Null for a missing key or a non-String value, which makes buildChunk skip the entry.
     */
    private String getMessageFromMap(Map<String, Object> map){
        if (map!=null && map.containsKey(ConfigKeys.KEY_MESSAGE)){
            Object o = map.get(ConfigKeys.KEY_MESSAGE);
            if (o instanceof String){
                return (String)o;
            }
        }
        return null;
    }

    /**
     * False when the list is null or rowIndex has reached its size, including after
     * prepareMessages has emptied the list.
     */
    public boolean hasUnsentItems(){
        if (messages != null){
            return rowIndex < messages.size();
        }
        return false;
    }

    public int getChunkCount(){
        return chunkCount;
    }

    public int getGroupSize(){
        return groupSize;
    }

    /**
     * Clears only per-chunk state; rowIndex, chunkCount, the retry and send counts and the size
     * limits carry over.
     */
    private void reset(){
        messageCount = 0;
        dataSize = 0;
        groupSize = 0;
        idString = null;
        messageString = null;
    }

    /**
     * Returns the next chunk, or null when nothing remains. If building runs out of memory, the
     * whole list is dropped so hasUnsentItems turns false, and RequestStore removes a request that
     * returns null.
     */
    public String prepareMessages(){
        reset();
        try{
            return buildChunk();
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        reset();
        messages.clear();
        System.gc();
        return null;
    }

    /**
     * Scans from rowIndex until adding the next message would reach the active limit; the entry
     * that stops the scan is left for the next chunk.
     */
    private String buildChunk(){
        if (hasUnsentItems()){
            int startindex = rowIndex;
            int datasize = dataSize;
            full = false;
            StringBuilder messageStr = new StringBuilder();
            StringBuilder idStr = new StringBuilder();
            int i;
            if (idString != null){
                idStr.append(idString);
                idString = null;
            }
            if (messageString != null){
                messageStr.append(messageString);
                messageString = null;
            }

            for (i = startindex; i<messages.size(); ++i){
                Object item = messages.get(i);
                if (item instanceof Map){
                    Map<String, Object> dic = (Map)item;
                    String msg = getMessageFromMap(dic);
                    if (msg == null){
                        continue;
                    }

                    // The first 100 messages use the larger size limit, later ones the smaller
                    if (messageCount++ < 100){
                        // messageCount is already incremented, so it is 1 for the first message: a
                        // lone 60000-char message is still sent as one chunk, while a 30000-char
                        // message after 20000 chars stops at 50000 >= 49152.
                        if (datasize + msg.length() >= sizeLimitHigh && messageCount>=2){
                            full = true;
                            break;
                        }
                        boolean addsuccess = false;
                        try{
                            messageStr.append(msg);
                            addsuccess = true;
                        }catch(OutOfMemoryError e){
                            e.printStackTrace();
                            System.gc();
                            sizeLimitHigh /= 2;
                        }
                        // On failure the counter is rolled back and the chunk ends without this
                        // entry, which comes first in the next chunk.
                        if (! addsuccess){
                            messageCount--;
                            full = true;
                            break;
                        }
                        datasize += msg.length();
                        idStr.append(getIdFromMap(dic)).append(",");
                    } else {
                        // datasize still includes the first 100 messages, so if they already total
                        // 16384 chars or more, the chunk ends at the 101st.
                        if (datasize + msg.length() >= sizeLimitLow){
                            full = true;
                            break;
                        }
                        boolean addsuccess = false;
                        try{
                            messageStr.append(msg);
                            addsuccess = true;
                        }catch(OutOfMemoryError e){
                            e.printStackTrace();
                            System.gc();
                            sizeLimitLow /= 2;
                        }
                        if (! addsuccess){
                            messageCount--;
                            full = true;
                            break;
                        }
                        datasize += msg.length();
                        idStr.append(getIdFromMap(dic)).append(",");
                    }
                }
            }

            chunkCount++;
            // Counts every scanned entry, skipped ones included; when the loop does not break, i
            // has reached the end, so rowIndex becomes the list size.
            int groupSize = i-startindex;
            rowIndex += groupSize;
            dataSize = datasize;
            this.groupSize = groupSize;
            idString = idStr.toString();
            messageString = messageStr.toString();
        }
        return messageString;
    }

    /**
     * Joins the ids kept from the current chunk, which it consumes, with the ids of each entry
     * from rowIndex onward; map entries before the last index are followed by a comma.
     */
    public String buildIdString(){
        StringBuilder idStr = new StringBuilder();
        if (idString != null){
            idStr.append(idString);
            if (!idString.endsWith(",")){
                idStr.append(",");
            }
            idString = null;
        }
        int startindex = rowIndex;
        int i;
        for (i = startindex; i<messages.size(); ++i) {
            Object o = messages.get(i);
            if (o instanceof Map){
                Map<String, Object> dic = (Map<String, Object>)o;
                idStr.append(getIdFromMap(dic));
                if (i<messages.size()-1){
                    idStr.append(",");
                }
            }
        }
        return idStr.toString();
    }
}
