/*
 * Queues BatchRequest objects and sends them one chunk at a time from a Runnable posted through
 * mHandler. addData wraps a list and enqueues it. sendTask works from the queue head, merging
 * small unstarted requests, sending each chunk with MessageSender and then retrying or dropping it
 * on failure. The inherited running and scheduled flags are read under the read/write locks, so a
 * new run is posted only when none is active or pending. When the network is lost, waitingNetwork
 * is set and onNetworkChanged restarts sending after reconnect, while the listener hears the
 * outcome of each finished request.
 */
package com.zaltavik.analysis.net.session;

import com.zaltavik.analysis.network.http.MessageSender;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.session.base.RequestQueue;
import com.zaltavik.analysis.utils.Logger;

import java.util.List;

/**
 * 用于异步定时发送事件数据的管理类
 */
public class HttpSession extends
		RequestQueue<BatchRequest> implements
		NetworkChangeListener {

	/**
	 * Set when sending stopped for lack of network; onNetworkChanged reschedules only while it is
	 * true.
	 */
	private boolean waitingNetwork;
	private RequestListener listener;

	/**
	 * Last requestId handed out; it is incremented under the write lock, so ids run 1, 2, 3 in
	 * queue order.
	 */
	private int sequence;
	
	/**
	 * Registers for connectivity callbacks so onNetworkChanged can resume a run that stopped
	 * offline.
	 */
	public HttpSession() {
		NetworkMonitor.getInstance().addListener(this);
	}

	public void setCallback(RequestListener listener) {
		this.listener = listener;
	}

	public boolean hasPendingBatch() {
		return getRequestSize() >= 2;
	}

	public int getRequestCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Reads the size under the read lock.
	 */
	public int getRequestSize() {
		int size = 0;
		lockRead();
		size = items == null ? 0 : items.size();
		unlockRead();
		return size;
	}

	public void addData(List datas) {
		if (datas != null && datas.size() > 0) {
			BatchRequest request = new BatchRequest(datas);
			enqueueRequest(request);
		}
	}

	/**
	 * Adds the request and reads running and scheduled under one write lock, then posts sendTask
	 * after 50 only if neither is set; otherwise the active or pending run finds the request in
	 * the queue.
	 */
	private void enqueueRequest(BatchRequest request) {
		boolean busy = false;
		boolean alreadyPosted = false;
		lockWrite();
		items.add(request);
		sequence++;
		request.requestId = sequence;
		busy = this.running;
		alreadyPosted = this.scheduled;
		unlockWrite();
		if (ALYSDKConstant.sDebugLog) {
			Logger.log("addRequest size: " + items.size());
		}
		if (!busy && !alreadyPosted) {
			this.scheduled = true;
			this.mHandler.postDelayed(this.sendTask,
					50);
		}
	}

	/**
	 * Uses the same posting rule as enqueueRequest with a caller-chosen delay; if a run is active
	 * or already posted, the call only logs.
	 */
	public void scheduleRetry(int delay) {
		boolean busy = false;
		boolean alreadyPosted = false;
		lockRead();
		busy = this.running;
		alreadyPosted = this.scheduled;
		unlockRead();
		if (!busy && !alreadyPosted) {
			this.scheduled = true;
			mHandler.postDelayed(sendTask,
					delay);
		} else {
			if (ALYSDKConstant.sDebugLog) {
				Logger
						.log("doTryAgain 当前任务繁忙，busing："
								+ busy + "，existDelayTrying "
								+ alreadyPosted);
			}
		}
	}

	private Runnable sendTask = new Runnable() {

		@Override
		public void run()
		{
			// Cleared on entry because this post has now run.
			HttpSession.this.scheduled = false;
			// With no listener the check is skipped and sending goes ahead.
			if (listener != null && !listener.isNetworkConnected()) {
				waitingNetwork = true;
				if (ALYSDKConstant.ENABLE_LOG) {
					Logger
							.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
				}

				return;
			} else {
				waitingNetwork = false;
			}
			boolean work = true;
			boolean waitSending = false;
			BatchRequest request = null;
			while (work) {
				int size = 0;
				lockWrite();
				running = true;
				size = items.size();
				if (ALYSDKConstant.sDebugLog) {
					Logger.log("mTryExeHttpSendRequestRun list size: "
							+ items.size());
				}
				if (size > 0) {
					request = items.get(0);
					if (ALYSDKConstant.sDebugLog) {
						Logger
								.log("mTryExeHttpSendRequestRun request: "
										+ request + "，geTryTimes: "
										+ request.getTryTimes());
					}
					// A head that has not started and holds fewer than 50 rows absorbs the whole
					// lists of later unstarted requests until it reaches 50. For example, a 40-row
					// head and a 30-row next request become one 70-row request. Merged requests
					// are removed, and ii is not advanced because the next request shifts into its
					// slot.
					if (request.items != null
							&& request.getRowIndex() == 0 &&
							request.items.size() < 50) {
						// merge send recent request...
						int ii = 1;
						while (ii < size &&
								request.items.size() < 50) {
							BatchRequest req = items
									.get(ii);
							if (req.items != null && req.getRowIndex() == 0) {
								request.items
										.addAll(req.items);
								items.remove(req);
								size = items.size();
								continue;
							}
							ii++;
						}
					}
				} else {
					request = null;
					work = false;
					// Cleared under the same lock that found the queue empty, so an enqueue
					// after this posts a new run.
					running = false;
				}
				unlockWrite();
				if (request != null) {
					if (request.items != null) {
						String message = null;
						// A positive tryTimes means the last message failed, so it is resent as
						// built; otherwise a new chunk is prepared.
						boolean resume = request
								.getTryTimes() > 0;
						if (resume || request.hasMoreData()) {
							message = resume ? request
									.getMessage()
									: request.prepareMessage();
						} else {
							// No rows are left, so the request is removed and the loop takes the
							// next head.
							lockWrite();
							items.remove(request);
							unlockWrite();
							continue;
						}
						if (message != null) {
							if (ALYSDKConstant.sDebugLog) {
								Logger
										.log("[Request-"
												+ request.requestId
												+ "-P"
												+ request
														.getBatchCount()
												+ "]第"
												+ (request
														.getTryTimes() + 1)
												+ "次"
												+ request
														.getLastGroupSize()
												+ "条发送数据的id列表："
												+ request.getIdList());
							}
							boolean success = MessageSender.send(message);
							// Counted after every send, whether it succeeds or not.
							request.incrementSendAttempts();


							if (success) {
								// skip to next batch
								if (ALYSDKConstant.sDebugLog) {
									Logger
											.log("[Request-"
													+ request.requestId
													+ "-P"
													+ request
															.getBatchCount()
													+ "]第"
													+ (request
															.getTryTimes() + 1)
													+ "次发送数据成功");
								}
								// The request stays queued if rows remain, so the next pass
								// prepares its following chunk.
								onRequestFinished(
										request, true);
								continue;
							} else {
								// retry the request
								if (ALYSDKConstant.sDebugLog) {
									Logger
											.log("[Request-"
													+ request.requestId
													+ "-P"
													+ request
															.getBatchCount()
													+ "]第"
													+ (request
															.getTryTimes() + 1)
													+ "次发送数据失败");
								}
								// Since tryTimes starts at 0, a chunk is sent once and retried
								// three times before it is given up.
								if (request.canRetry() && !request.isSendAttemptsExceeded()) {
									if (listener.isNetworkConnected()) {
										// A positive tryTimes makes the next pass resend the same
										// message at once.
										request.incrementTryTimes();
										continue;
									} else {
										if (ALYSDKConstant.sDebugLog) {
											Logger
													.log("[Request-"
															+ request.requestId
															+ "-P"
															+ request
																	.getBatchCount()
															+ "]第"
															+ (request
																	.getTryTimes() + 1)
															+ "网络未连接，中断发送");
										}
										if (request.getTryTimes() == 0) {
											// mark the request so the next run resumes the prepared message
											request.incrementTryTimes();
										}
										if (ALYSDKConstant.sDebugLog) {
											Logger
													.log("mTryExeHttpSendRequestRun failed request: "
															+ request
																	+ "，geTryTimes: "
																	+ request
																			.getTryTimes());
										}
										// The request stays at the head of the queue, and
										// onNetworkChanged restarts sending once the device is
										// connected.
										waitingNetwork = true;
										break;
									}
								} else {
									// Removes the request with its unsent rows and reports
									// failure, then moves on to the next request if still online.
									onRequestFinished(
											request, false);
									if (listener.isNetworkConnected()) {
										if (ALYSDKConstant.sDebugLog) {
											Logger
													.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
										}
										continue;
									} else {
										waitingNetwork = true;
										break;
									}
								}
							}
						} else {
							// A null message removes the request so the loop cannot keep picking
							// it.
							lockWrite();
							items.remove(request);
							unlockWrite();
							continue;
						}
					}
				}
			}
			// Clears running after the loop, including when it ended by break while waiting for
			// network, so a later enqueue or scheduleRetry can post again.
			if (!waitSending) {
				lockRead();
				running = false;
				if (ALYSDKConstant.sDebugLog) {
					Logger
							.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数："
									+ items.size());
				}
				unlockRead();
			}
		}
	};

	/**
	 * Resetting tryTimes on success makes the next pass prepare a new chunk instead of resending
	 * this one. The request is removed if it failed or has no rows left, and the listener is told
	 * in both cases.
	 */
	private void onRequestFinished(BatchRequest request, boolean success) {
		if (ALYSDKConstant.sDebugLog) {
			Logger
					.log("doFinishAfterHttpPost success："
							+ success);
		}
		if (success) {
			request.resetTryTimes();
		}
		if (success && request.hasMoreData()) {
			// keep this request, prepare to send more data
		} else {
			lockWrite();
			items.remove(request);
			unlockWrite();
		}
		if (listener != null) {
			if (ALYSDKConstant.sDebugLog) {
				Logger
						.log("doFinishAfterHttpPost call requestComplete");
			}
			listener.onRequestComplete(request, success);
		}
	}

	@Override
	public void onNetworkChanged(boolean connected, boolean isWifi) {
		if (ALYSDKConstant.sDebugLog) {
			Logger
					.log("ALYHttpSession onNetWorkChanged, connted: "
							+ connected
							+ ",iswifi: " + isWifi
							+ ", waitnetwork: "
							+ waitingNetwork);
		}
		// Restarts only a run that stopped for lack of network, so ordinary connectivity changes
		// post nothing.
		if (waitingNetwork
				&& connected) {
			waitingNetwork = false;

			this.scheduleRetry(100);
		}
	}
}
