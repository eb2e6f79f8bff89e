/*
 * Event class with no fields; only its type carries meaning.
 */
package com.brinenix.hf.xpxt.event;

public class FavoriteDetailChangeEvent {

}
