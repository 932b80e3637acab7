/*
 * Thread factory for executors whose threads should all run at maximum scheduling priority.
 */
package com.mi.misupport.utils;

import java.util.concurrent.ThreadFactory;

public class MaxPriorityThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        final Thread thread = new Thread(r);
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    }

}
