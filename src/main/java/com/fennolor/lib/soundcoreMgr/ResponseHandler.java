package com.fennolor.lib.soundcoreMgr;

/**
 * One link of the chain that received frames run through. A handler that does not take a frame
 * passes it on to the next handler.
 */
abstract class ResponseHandler {

	private ResponseHandler mNextHandler = null;

	/**
	 * @param frame the whole frame, header included.
	 */
	abstract void onResponse(byte[] frame);

	void setNextHandler(ResponseHandler nextHandler) {
		mNextHandler = nextHandler;
	}

	void passOn(byte[] frame) {
		if (mNextHandler != null)
			mNextHandler.onResponse(frame);
	}
}
