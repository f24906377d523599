/*
 * Stand-in for the SwipyRefreshLayout library, which no registry serves: the edges a pull can
 * start from.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH
}
