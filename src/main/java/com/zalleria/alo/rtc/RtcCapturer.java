/*
 * Pairs a VideoCapturer with a flag telling whether it uses the front camera.
 */
package com.zalleria.alo.rtc;

import org.webrtc.VideoCapturer;

public class RtcCapturer {
  public VideoCapturer capturer;
  public boolean isFrontCamera;

  public RtcCapturer(VideoCapturer capturer, boolean isFrontCamera) {
    this.capturer = capturer;
    this.isFrontCamera = isFrontCamera;
  }
}
