/*
 * Process-wide store of an unread count with one optional listener. setMessageCount always stores
 * the value but calls the listener only when the value differs from the previous one, so setting 3
 * twice notifies once. A listener registered later must read getMessageCount to learn the current
 * value.
 */
package com.solvobex.solvobex.utils;

/**
 * 保存未读悄悄话数，数量变化时通知监听者
 */
public class MessageWatcher {

    private static MessageWatcher sInstance;

    private int mMessageCount;
    private OnMessageListener mListener;

    public static synchronized MessageWatcher instance() {
        if (sInstance == null) {
            sInstance = new MessageWatcher();
        }
        return sInstance;
    }

    public void startWatch(OnMessageListener listener) {
        mListener = listener;
    }

    public void stopWatch() {
        mListener = null;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int count) {
        boolean changed = count != mMessageCount;
        mMessageCount = count;
        if (changed && mListener != null) {
            mListener.onMessageChanged(count);
        }
    }

    public interface OnMessageListener {
        void onMessageChanged(int unreadCount);
    }
}
