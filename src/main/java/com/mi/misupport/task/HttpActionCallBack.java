/*
 * Callback that receives a result code and raw response text.
 */
package com.mi.misupport.task;

public interface HttpActionCallBack {

    public void processAction(int resultCode, String responseData);
}
