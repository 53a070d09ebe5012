/*
 * Marker event with no state; its class is the whole message.
 */
package com.zalleria.alo.ui.event;

public class FriendListEvent {

}
