/*
 * Splits one list of row maps into a series of size-limited messages. prepareMessage starts a
 * fresh chunk at rowIndex, and buildMessage joins the "value" strings of the following rows until
 * a size cap is reached, recording their "ID"s as a comma list. rowIndex, dataSize, scanCount,
 * idList and messageText carry state between calls, so chunks must be built in order, and
 * hasMoreData tells when the list is used up. The tryTimes and sendAttempts counters let a sender
 * decide whether to resend the current chunk or give up.
 */
package com.zaltavik.analysis.net.session;

import java.util.List;
import java.util.Map;

/**
 * 批次数据
 * 
 */
public class BatchRequest
{
    /**
     * Size cap while fewer than 100 non-null values have been scanned since prepareMessage; a
     * chunk stops before any value that would bring its length to this or more.
     */
    private static final int BATCH_SIZE = 49152;
    /**
     * Lower cap used once scanCount passes 100; dataSize keeps counting, so a chunk already past
     * 16384 stops at the next value.
     */
    private static final int MESSAGE_SIZE = 16384;

    /**
     * Rows to send, each expected as a Map with "ID" and "value" keys; other entries are skipped
     * but still advance rowIndex. HttpSession appends to this list when it merges requests.
     */
    public List items;
    /**
     * 该拼接条数据每组的数据大小
     */
    private int dataSize;

    /**
     * 该条数据总体的发送次数
     */
    private int sendAttempts;

    /**
     * 该条数据总体的失败重发次数
     */
    private int tryTimes;

    /**
     * 拼接成一条是的ID列表
     */
    private String idList;

    /**
     * 拼接成一条的字符串
     */
    private String messageText;

    /**
     * Sequence number set by HttpSession when the request is queued and printed in its log lines.
     */
    public int requestId;
    /**
     * Set when the last build stopped because the next value would pass the size cap; cleared at
     * the start of each build.
     */
    private boolean full;
    private int batchCount;
    private int groupSize;
    /**
     * Non-null values looked at since the last prepareMessage, including the one that ended a
     * chunk; it selects which size cap applies.
     */
    private int scanCount;
    /**
     * Index of the first row not yet put into a chunk; it advances by the group size after each
     * build.
     */
    private int rowIndex;

    public BatchRequest(List items) {
        this.items = items;
    }

    public boolean isFull() {
        return full;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public void resetTryTimes() {
        this.tryTimes = 0;
    }

    /**
     * Allows three retries: with tryTimes at 0, 1 or 2 this is true, and at 3 it is false.
     */
    public boolean canRetry() {
        return tryTimes < 3;
    }

    public void incrementTryTimes() {
        tryTimes++;
    }

    public void incrementSendAttempts()
    {
        sendAttempts++;
    }

    /**
     * Turns true after the 129th send; the count covers all chunks of the request and is never
     * reset.
     */
    public boolean isSendAttemptsExceeded() {
        return sendAttempts > 128;
    }

    public String getMessage() {
        return messageText;
    }

    public String getIdList() {
        return idList;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * Returns the row's "ID" as an int, or -1 when the map is null, lacks the key or holds another
     * type; Long values are narrowed with intValue.
     */
    private int readId(Map<String, Object> obj)
    {
        int ret = -1;
        if (obj != null && obj.containsKey("ID"))
        {
            Object id = obj.get("ID");
            if (id instanceof Integer) {
                ret = ((Integer) id).intValue();
            } else if (id instanceof Long) {
                ret = ((Long) id).intValue();
            }
        }
        return ret;
    }

    /**
     * Returns "value" only when it is a String; otherwise null, which makes buildMessage skip the
     * row.
     */
    private String readValue(Map<String, Object> obj)
    {
        String ret = null;
        if (obj != null && obj.containsKey("value"))
        {
            Object value = obj.get("value");
            if (value instanceof String) {
                ret = (String) value;
            }
        }
        return ret;
    }

    public boolean hasMoreData() {
        if (items != null)
        {
            return rowIndex < items.size();
        }
        return false;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public int getLastGroupSize() {
        return groupSize;
    }

    /**
     * Clears the running size, scan count, text and IDs so buildMessage starts a new chunk instead
     * of appending to the one just sent.
     */
    public String prepareMessage()
    {
        scanCount = 0;
        dataSize = 0;
        groupSize = 0;
        idList = null;
        messageText = null;
        return buildMessage();
    }

    /**
     * Called directly, it continues from the stored messageText, idList and dataSize, so it
     * extends the current chunk; with no rows left it returns the last messageText unchanged.
     */
    public String buildMessage()
    {
        if (hasMoreData())
        {
            int startindex = this.rowIndex;
            int datasize = this.dataSize;
            this.full = false;
            StringBuilder messageStr = new StringBuilder();
            StringBuilder idStr = new StringBuilder();
            if (idList != null)
            {
                idStr.append(idList);
                idList = null;
            }
            if (messageText != null)
            {
                messageStr.append(messageText);
                messageText = null;
            }
            int i;
            for (i = startindex; i < items.size(); i++)
            {
                Object o = items.get(i);
                if (o instanceof Map)
                {
                    Map<String, Object> obj = (Map) o;
                    String msg = this.readValue(obj);
                    if (msg != null)
                    {
                        // The first value is always taken because scanCount is then 1. Example:
                        // for values of 30000 and 20000 chars, the first gives datasize 30000; the
                        // second would reach 50000 >= 49152 with scanCount 2, so full is set and
                        // the chunk holds one row.
                        if (this.scanCount++ < 100)
                        {
                            if (datasize + msg.length() >= BATCH_SIZE && this.scanCount >= 2) {
                                this.full = true;
                                break;
                            }
                            datasize += msg.length();
                            messageStr.append(msg);
                            idStr.append(this.readId(obj)).append(",");
                        } else
                        {
                            if (datasize + msg.length() >= MESSAGE_SIZE) {
                                this.full = true;
                                break;
                            }
                            datasize += msg.length();
                            messageStr.append(msg);
                            idStr.append(this.readId(obj)).append(",");
                        }
                    }
                }
            }
            this.batchCount++;
            // Counts every row passed over, non-Map rows and null values included, so skipped rows
            // are not visited again.
            int groupSize = i - startindex;
            this.rowIndex += groupSize;
            this.dataSize = datasize;
            this.groupSize = groupSize;
            this.idList = idStr.toString();
            this.messageText = messageStr.toString();
            return this.messageText;
        }
        return this.messageText;
    }

    /**
     * Joins any stored IDs with the IDs of every row from rowIndex to the end, comma separated; it
     * clears idList but leaves rowIndex where it is.
     */
    public String buildIdList()
    {
        StringBuilder idStr = new StringBuilder();
        if (this.idList != null)
        {
            idStr.append(this.idList);
            if (!this.idList.endsWith(",")) {
                idStr.append(",");
            }
            this.idList = null;
        }
        int startindex = this.rowIndex;
        for (int i = startindex; i < items.size(); i++)
        {
            Object o = items.get(i);
            if (o instanceof Map)
            {
                Map<String, Object> obj = (Map) o;
                idStr.append(this.readId(obj));
                if (i < items.size() - 1)
                    idStr.append(",");
            }
        }
        return idStr.toString();
    }

}
