package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Frames commands as [command flag][command][payload length][payload] and queues them on the
 * command thread for the device.
 */
final class CommandSender {

	private static final String TAG = "CommandSender";

	private CommandSender() {
	}

	/**
	 * A payload shorter than payloadLength is padded with zeros. A payload longer than the device
	 * takes (maxPayloadSize) is not sent.
	 */
	static void send(SoundCoreDevice device, int maxPayloadSize, CommandThread commandThread,
			int command, byte[] payload, int payloadLength, int cmdFlag) {
		if (payloadLength > maxPayloadSize || payloadLength > 255) {
			CtUtilityLogger.e(TAG, "send() - command " + command + ": payload of " + payloadLength
					+ " bytes exceeds the device's " + maxPayloadSize);
			return;
		}
		byte[] frame = new byte[3 + payloadLength];
		frame[0] = (byte) cmdFlag;
		frame[1] = (byte) command;
		frame[2] = (byte) payloadLength;
		if (payload != null)
			System.arraycopy(payload, 0, frame, 3, Math.min(payload.length, payloadLength));

		if (commandThread != null)
			commandThread.queue(device, frame);
		else
			device.write(frame);
	}

	/**
	 * Sends to one module of the device: the module id leads the payload.
	 */
	static void send(SoundCoreDevice device, int maxPayloadSize, CommandThread commandThread,
			byte moduleID, int command, byte[] payload, int payloadLength, int cmdFlag) {
		byte[] modulePayload = new byte[1 + payloadLength];
		modulePayload[0] = moduleID;
		if (payload != null)
			System.arraycopy(payload, 0, modulePayload, 1, Math.min(payload.length, payloadLength));
		send(device, maxPayloadSize, commandThread, command, modulePayload, modulePayload.length,
				cmdFlag);
	}
}
