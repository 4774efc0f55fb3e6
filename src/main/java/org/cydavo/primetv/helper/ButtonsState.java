/*
 * Three visibility states for buttons: none shown, left shown, or right shown.
 */
package org.cydavo.primetv.helper;

enum ButtonsState{
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
