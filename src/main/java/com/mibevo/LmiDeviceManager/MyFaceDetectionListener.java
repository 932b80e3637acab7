/*
 * Forwards the first detected face's rectangle, rescaled to 0..1, to native code; the static block
 * loads the library that setFaces binds to.
 */
package com.mibevo.LmiDeviceManager;

import android.hardware.Camera;

class MyFaceDetectionListener implements Camera.FaceDetectionListener {

	static {
        System.loadLibrary("conferencemanager");
    }
	    
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		 if (faces.length > 0){
			 // Camera face coordinates span -1000..1000; for example left -500 gives
			 // (-500+1000)/2000 = 0.25.
			 float nleft = (faces[0].rect.left + 1000)/2000.f;
			 float nright = (faces[0].rect.right + 1000)/2000.f;
			 float nbottom = (faces[0].rect.bottom + 1000)/2000.f;
			 float ntop = (faces[0].rect.top + 1000)/2000.f;
			 
			 setFaces(nleft, nright, nbottom, ntop);
		 }
	}
	
	public native static void setFaces(float nleft, float nright, float nbottom, float ntop);
}
