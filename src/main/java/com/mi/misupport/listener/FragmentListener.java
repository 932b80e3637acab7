/*
 * Callback contract that reports whether a fragment handled a back press.
 */
package com.mi.misupport.listener;

public interface FragmentListener {

    boolean onBackPressed();
}
