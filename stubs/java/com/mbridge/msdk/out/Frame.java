/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): a frame of campaigns (this
 * stand-in loads none).
 */
package com.mbridge.msdk.out;

public class Frame {
}
