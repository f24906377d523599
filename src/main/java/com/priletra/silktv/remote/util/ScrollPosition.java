/*
 * Int constants for a scroll position: first 0, last 1, scroll 2.
 */
package com.priletra.silktv.remote.util;

public interface ScrollPosition {

  public static final int first   = 0;
  public static final int last    = 1;
  public static final int scroll  = 2;

}
