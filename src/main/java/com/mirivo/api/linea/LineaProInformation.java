package com.mirivo.api.linea;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds device details parsed from a '|' separated response in the order serial number,
 * manufacturer, name, model and version. Fields the response does not reach stay null.
 */
public class LineaProInformation {

	/** The Serial Number string */
	private String mSerialNumber;
	
	/** The Manufacturer string */
	private String mManifaturer;
	
	/** The Name string */
	private String mName;
	
	/** The Model string */
	private String mModel;
	
	/** The Version string */
	private String mVersion;
	
	/** The Model nodes list */
	private List<String> mModelNodes = new ArrayList<String>();

	/**
	 * Initialize Information object with the response data
	 * 
	 * @param response
	 *            the '|' separated information bytes
	 */
	LineaProInformation(byte[] response) {
		List<String> lines = new ArrayList<String>();

		// Step 1:
		// Split response into lines
		for (int i = 0, last = 0; i < response.length; i++) {

			// Each separator ends the current field, and consecutive separators yield an empty
			// string, so "A||B" gives "A", "" and "B".
			if (response[i] == '|') {
				lines.add(new String(response, last, i - last));
				last = i + 1;
			} else if (i + 1 == response.length) {
				lines.add(new String(response, last, i - last + 1));
			}
		}
		
		for (String line : lines) {
			System.out.println("Split line: " + line);
		}
		
		// Step 2:
		// Map lines to global information strings
		int len = lines.size();
		if (len > 0) {
			mSerialNumber = lines.get(0);
		}

		if (len > 1) {
			mManifaturer = lines.get(1);
		}

		if (len > 2) {
			mName = lines.get(2);
		}

		if (len > 3) {
			mModel = lines.get(3);
		}

		if (len > 4) {
			mVersion = lines.get(4);
		}
		
		// Step 3:
		// parse model
		if (mModel != null) {
			// The model is read as two-character codes. The "& ~1" drops a trailing odd character,
			// so a length of 7 gives codes starting at 0, 2 and 4.
			for (int i = 0; i < (mModel.length() & ~1); i += 2) {
				String node = mModel.substring(i, i + 2);
				mModelNodes.add(node);
			}
		}
	}

	/**
	 * Gets the serial number.
	 * 
	 * @return The serial number
	 */
	public String getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * Gets the manufaturer.
	 * 
	 * @return The manufaturer name
	 */
	public String getManifaturer() {
		return mManifaturer;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets the model.
	 * 
	 * @return the model
	 */
	public String getModel() {
		return mModel;
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Checks if has opticon engine.
	 * 
	 * @return true, if has opticon engine
	 */
	public boolean hasOpticodeEngine() {
		return containsNode("1B") || containsNode("2B") || containsNode("XB");
	}

	/**
	 * Checks if has newland engine.
	 * 
	 * @return true, if has newland engine
	 */
	public boolean hasNewlandEngine() {
		return containsNode("NB");
	}

	/**
	 * Checks if has intermec engine.
	 * 
	 * @return true, if has intermec engine
	 */
	public boolean hasIntermecEngine() {
		return containsNode("IB");
	}

	/**
	 * Checks if has barcode engine.
	 * 
	 * @return true, if has barcode engine
	 */
	public boolean hasBarcodeEngine() {
		return hasNewlandEngine() || hasOpticodeEngine() || hasIntermecEngine();
	}

	/**
	 * Checks if has encrypted magnetic head.
	 * 
	 * @return true, if has encrypted magnetic head
	 */
	public boolean hasEncryptedMagneticHead() {
		return containsNode("CM") || containsNode("AM");
	}

	/**
	 * Checks if has standard magnetic head.
	 * 
	 * @return true, if has standard magnetic head
	 */
	public boolean hasStandardMagneticHead() {
		return containsNode("PM");
	}

	/**
	 * Checks if has magnetic head.
	 * 
	 * @return true, if has magnetic head
	 */
	public boolean hasMagneticHead() {
		return hasStandardMagneticHead() || hasEncryptedMagneticHead();
	}

	/**
	 * Checks if the model nodes contains specified node.
	 * 
	 * @param node
	 *            The node to check for
	 * @return True, if model nodes contains this node, otherwise false
	 */
	private boolean containsNode(String node) {
		for (String n : mModelNodes) {
			// Compare node strings with ignore case
			if (n.compareToIgnoreCase(node) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if has external speaker.
	 * 
	 * @return true, if has external speaker
	 */
	public boolean hasExternalSpeaker() {
		// Only the exact name "LineaS" reports no external speaker. Any other name, including a
		// different casing or none, reports one.
		if ("LineaS".equals(mName)) {
			return false;
		}
		
		return true;
	}
}
