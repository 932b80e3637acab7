/*
 * Callback that receives an action name, a state and any further results.
 */
package com.mi.misupport.task;

public interface IActionCallBack {
    public void processAction(String action, int state, Object... result);
}
