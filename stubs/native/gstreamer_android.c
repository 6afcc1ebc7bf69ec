/* Stand-in for the GStreamer Android library (libgstreamer_android.so): nothing to load here, the stand-in
 * webrtc library sends the video itself. */
int gstreamer_android_stand_in;
