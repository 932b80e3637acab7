/*
 * Exposes one shared instance whose methods are all native. They toggle and register audio and
 * video packet plugins by name, move screen buffers, and start and stop native recording.
 */
package com.mi.misupport.engine;

public class EnginePluginManager{
    
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static EnginePluginManager sInstance = new EnginePluginManager();
    
    public static EnginePluginManager getInstance(){
        return sInstance;
    }
    
    public native void setAudioPacketPluginOn(boolean isOn);
    
    public native void setVideoPacketPluginOn(boolean isOn);
    
    public native void writeScreenBuffer(int[] buf, int len);
    
    public native int readScreenBuffer(byte[] buf, int len);
    
    public native int clearScreenBuffer();
    
    public native int registerAudioPacketPlugin(String name);
    
    public native int registerVideoPacketPlugin(String name);
    
    public native int startNativeRecord(int srcType, boolean isHardWareCodecOn, int width, int height);
    
    public native int stopNativeRecord();
}
