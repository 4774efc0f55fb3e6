/*
 * Click callbacks by item position, empty by default so subclasses override only the side they
 * need.
 */
package org.cydavo.primetv.helper;

public abstract class SwipeControllerActions {
    public void onLeftClicked(int position) {}

    public void onRightClicked(int position) {}
}
