/*
 * Reports a numeric error code from the chip, with message text looked up from a fixed table.
 * TouchChip.parseResponse reads the leading decimal status of each reply and, when it is not zero,
 * throws this exception with the negated status, so codes arriving that way are negative. For
 * example a reply starting "1043" becomes code -1043 with the message "Requested slot was not
 * found". The no-argument and message constructors leave the code at 0. Since the class extends
 * IOException, a catch of IOException also catches it, and a catch for this class must come before
 * one for IOException or the compiler rejects it.
 */
package com.mirivo.api.biometric;

import java.io.IOException;

/**
 * If the command returns an error code, then this exception is raise to indicate the error.
 * 
 * @see com.mirivo.api.biometric.TouchChip
 */
public final class TouchChipException extends IOException
{
	/**
	 * Fixed value keeps serialized instances compatible, as IOException is Serializable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Zero when built without a code; otherwise exactly the value passed in, negative when it
	 * comes from TouchChip.
	 */
	private int mErrorCode;

	public TouchChipException()
	{
		mErrorCode = 0;
	}

	public TouchChipException(String msg)
	{
		super(msg); mErrorCode = 0;
	}

	/**
	 * getDescription is static because it runs inside the super(...) call, before the instance
	 * exists; the message is fixed at construction and does not change with later state.
	 */
	public TouchChipException(int errorCode)
	{
		super(getDescription(errorCode)); mErrorCode = errorCode;
	}

	/**
	 * Returns the negative form, so compare against values such as -1043, not the positive status
	 * the chip sent.
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}

	/**
	 * Maps a code to fixed English text. Codes fall into four groups: -30099 to -30001, -1099 to
	 * -1001, -6 to -1, and 0. Values inside those ranges that are not listed, such as -30004,
	 * -1048 or -1020, take the default branch, as do all positive codes.
	 */
	private static String getDescription(int errorCode)
	{
		String result;
		
		switch (errorCode)
		{
		case -30099: result = "Internal error"; break;
		case -30013: result = "Templates or images cannot be combined"; break;
		case -30012: result = "Missing information"; break;
		case -30011: result = "Error in data format"; break;
		case -30010: result = "Error in output encoding"; break;
		case -30009: result = "Error in input decoding"; break;
		case -30008: result = "Unknown data type was provided or requested"; break;
		case -30007: result = "Unknown envelope type was provided or requested"; break;
		case -30006: result = "Provided buffer is too small"; break;
		case -30005: result = "Functionality is not supported by this library version"; break;
		case -30003: result = "Bad parameter was provided"; break;
		case -30002: result = "Memory allocation failure"; break;
		case -30001: result = "Generic error"; break;
		case -1099: result = "No data found"; break;
		case -1098: result = "Last match data don't exist"; break;
		case -1097: result = "Used wrong finger data access rights"; break;
		case -1096: result = "Device is already opened for exclusive access by somebody else"; break;
		case -1095: result = "HW random number generator initialization failed"; break;
		case -1094: result = "Bad symmetric key used"; break;
		case -1093: result = "Key too long case probably due to the export regulations"; break;
		case -1092: result = "Padding error detected during crypto operation"; break;
		case -1091: result = "Requested cryptographic mechanism is not supported"; break;
		case -1090: result = "General crypto error"; break;
		case -1089: result = "Attempt to access non-existing internal NVM file"; break;
		case -1088: result = "NVM read operation failed"; break;
		case -1087: result = "NVM write operation failed"; break;
		case -1086: result = "General NVM error"; break;
		case -1085: result = "Overflow of One Time Password sequence number"; break;
		case -1084: result = "Secure channel has been already established"; break;
		case -1083: result = "Session was not authenticated yet"; break;
		case -1082: result = "Sensor hardware error occurred"; break;
		case -1081: result = "Firmware is missing or corrupted, device is running in safe mode"; break;
		case -1080: result = "Sensor is not calibrated"; break;
		case -1079: result = "Host hardware doesn't support requested communication speed"; break;
		case -1078: result = "Device doesn't work as expected"; break;
		case -1077: result = "Device not found"; break;
		case -1076: result = "Connection interrupted because of suspend request"; break;
		case -1075: result = "Attempt to upgrade to older firmware version"; break;
		case -1074: result = "Asynchronous power shut down"; break;
		case -1073: result = "Gain offset calibration error"; break;
		case -1072: result = "Sensor is not repairable"; break;
		case -1071: result = "Too many bad lines"; break;
		case -1070: result = "The measured values are out of allowable limits"; break;
		case -1069: result = "No sensor"; break;
		case -1068: result = "Attempt to upgrade to same firmware version"; break;
		case -1067: result = "Diagnostics failed"; break;
		case -1066: result = "Sensor latch-up event detected"; break;
		case -1065: result = "Anti spoofing data were not captured"; break;
		case -1064: result = "Calibration failed"; break;
		case -1063: result = "Requested functionality or value of parameter is not supported"; break;
		case -1062: result = "Finger swipe is too bad for image reconstruction"; break;
		case -1061: result = "Purpose parameter or BIR's purpose is invalid for given operation"; break;
		case -1060: result = "I2C EEPROM error occurred"; break;
		case -1059: result = "Touch chip error occurred"; break;
		case -1058: result = "Session was terminated"; break;
		case -1057: result = "General communication error"; break;
		case -1056: result = "Function or service is not implemented"; break;
		case -1055: result = "Power off attempt failed"; break;
		case -1054: result = "Unknown command"; break;
		case -1053: result = "Authentication failed"; break;
		case -1052: result = "Biometric operation canceled"; break;
		case -1051: result = "Failure of template consolidation"; break;
		case -1050: result = "Timeout for biometric operation has expired"; break;
		case -1049: result = "No template was captured in current session"; break;
		case -1046: result = "Access to operation is denied"; break;
		case -1045: result = "Attempt to import anti spoofing info to TFM"; break;
		case -1044: result = " Attempt to export anti spoofing info from TFM"; break;
		case -1043: result = "Requested slot was not found"; break;
		case -1042: result = "Bad biometric template"; break;
		case -1041: result = "Timeout elapsed"; break;
		case -1040: result = "Cannot connect to TFM"; break;
		case -1039: result = "Connection is already opened"; break;
		case -1038: result = "Not enough memory on TFM to process given operation"; break;
		case -1037: result = "TFM has returned wrong or unexpected response"; break;
		case -1036: result = "Invalid form of PT_INPUT_BIR structure"; break;
		case -1033: result = "Function failed"; break;
		case -1010: result = "There is more data to return than the supplied buffer can contain"; break;
		case -1009: result = "Not enough permanent memory to store data"; break;
		case -1008: result = "Passed data are too large"; break;
		case -1007: result = "Failure of external memory allocation function"; break;
		case -1006: result = "Not enough memory to process given operation"; break;
		case -1005: result = "Invalid handle error"; break;
		case -1004: result = "Invalid parameter error"; break;
		case -1003: result = "PerfectTrust API has been already initialized"; break;
		case -1002: result = "PerfectTrust API wasn't initialized"; break;
		case -1001: result = "General or unknown error status"; break;
		case -6: result = "Not enough internal memory for the requested operation"; break;
		case -5: result = "No data"; break;
		case -4: result = "Invalid command parameter"; break;
		case -3: result = "Identify error"; break;
		case -2: result = "Invalid command length"; break;
		case -1: result = "Invalid command"; break;
		// Reachable only by calling the int constructor with 0 directly, since parseResponse
		// throws only for a nonzero status.
		case 0: result = "Success return status"; break;
		default:
			// Unknown codes keep their number in the message, so -7 gives "Unspecify error code
			// -7" and the original value can still be read from the text as well as from
			// getErrorCode.
			result = "Unspecify error code " + errorCode;
			break;
		}
		
		// A message is always produced; no code makes the result null, so the IOException message
		// is never empty for the int constructor.
		return result;
	}
}
