package com.mirivo.api.biometric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class that builds touch chip commands, sends them through {@link #transmit(byte[])} and parses their responses.
 */
public abstract class TouchChip
{
	/**
	 * Template format identifier - vendor native format. This template format is different for each biometric technology. 
	 */
	public static final int TEMPLATE_FORMAT_NATIVE      = 0;

	/**
	 * Template format identifier - ANSI INCITS 378 minutiae-based structure.
	 */
	public static final int TEMPLATE_FORMAT_ANSI        = 1;
	
	/**
	 * Template format identifier - ISO/IEC 19794-2 minutiae-based structure (FMR - Finger Minutiae Record).
	 */
	public static final int TEMPLATE_FORMAT_ISO_FMR     = 2;
	
	/**
	 * Template format identifier - ISO/IEC 19794-2 compact minutiae-based structure (FMC_N - Finger Minutiae Card, Normal Format).
	 */
	public static final int TEMPLATE_FORMAT_ISO_FMC_N   = 3;
	
	/**
	 * Template format identifier - ISO/IEC 19794-2 compact minutiae-based structure (FMC_C - Finger Minutiae Card, Compact Format).
	 */
	public static final int TEMPLATE_FORMAT_ISO_FMC_C   = 4;
	
	/**
	 * Uncompressed image.
	 */
	public static final int IMAGE_COMPRESSION_NONE      = 0;
	
	/**
	 * ANSI compliant format. (ANSI INCITS 381-2004 Finger Image-Based Data Interchange Format Record)
	 */
	public static final int IMAGE_FORMAT_ANSI           = 0;
	
	/**
	 * ISO compliant format. (ISO/IEC 19794-4-2005, Finger Image-Based Data Interchange Format Record)<br>
	 * Note that ISO compliant format don't contain Product ID.
	 */
	public static final int IMAGE_FORMAT_ISO            = 1;
	
	/**
	 * Small biometric image size.
	 */
	public static final int IMAGE_SIZE_SMALL            = 0;
	
	/**
	 * Large biometric image size.
	 */
	public static final int IMAGE_SIZE_LARGE            = 1;
	
	/**
	 * Contains information about the identity and slot number of the bio-reference template. This class is used by {@link #checkIdentity()} function.
	 */
	public static class Identity
	{
		private int mSlot;
		private byte[] mIdentity;
		
		/**
		 * Parses a reply of the form slot digits, one separator, identity bytes. The first
		 * non-digit is dropped as the separator, so "12,abc" gives slot 12 and identity "abc". A
		 * reply of digits only leaves an empty identity.
		 */
		Identity(byte[] response)
		{
			int i = 0, c;
			
			for (c = response.length; i < c; i++)
			{
				if (response[i] < '0' || response[i] > '9')
				{
					i++; break;
				}
				
				mSlot = (mSlot * 10) + response[i] - '0';
			}
			
			mIdentity = new byte[response.length - i];
			
			System.arraycopy(response, i, mIdentity, 0, mIdentity.length);
		}
		
		/**
		 * Return an identity index for the slot storing the bio-reference template.
		 * 
		 * @return The identity index for the slot storing the bio-reference template. 
		 */
		public int getSlot() 
		{
			return mSlot;
		}
		
		/**
		 * Returns identity from the slot storing the bio-reference template.
		 * 
		 * @return Identity from the slot storing the bio-reference template.
		 */
		 
		public byte[] getIdentity() 
		{
			return mIdentity;
		}
		
		/**
		 * Returns identity from the slot storing the bio-reference template in string format.
		 * 
		 * @return Identity from the slot storing the bio-reference template in string format.
		 */
		public String getIdentityAsString()
		{
			return new String(mIdentity);
		}
		
		@Override
		public String toString()
		{
			return "Identity [slot=" + this.getSlot() + ",identity=" + this.getIdentityAsString() + "]";
		}

	}
	
	/**
	 * Progress callback for the image download. It is called once with offset 0 and an empty array
	 * before any data arrives. After each chunk it is called again with the offset past that chunk
	 * and the chunk itself.
	 */
	public interface ImageReceiver
    {
        public void onDataReceived(int totalBytes, int currentOffset, byte[] data);
    }
    
	/**
	 * This method parses the command response that comes from TouchChip. 
	 * It reads the leading decimal status code and throws an exception if it is not zero.
	 * 
	 * @return  The response data that follows the status code. 
	 * @see     com.mirivo.api.biometric.TouchChipException
	 * @see     IOException
	 */
	private byte[] parseResponse(byte[] response)
			throws TouchChipException, IOException
	{
		// Skips any leading non-digits, reads the decimal status, drops the one character after it
		// and returns the rest. The device sends the status as a positive number, and it is
		// negated to match the negative codes in TouchChipException. For example, "1043,..."
		// throws "Requested slot was not found".
		int i, code = 0, c;
		
		for (i = 0, c = response.length; i < c; i++)
		{
			if (response[i] >= '0' && response[i] <= '9')
			{
				break;
			}
		}
		
		for (c = response.length; i < c; i++)
		{
			if (response[i] < '0' || response[i] > '9')
			{
				i++; break;
			}
			
			code = (code * 10) + response[i] - '0';
		}
		
		if (code != 0)
		{
			throw new TouchChipException(-code);
		}
		
		// When the reply has no digits at all, the status stays 0 and an empty array is returned
		// instead of an exception.
		byte[] tmp = new byte[response.length - i];
		
		System.arraycopy(response, i, tmp, 0, tmp.length);
		
		return tmp;
	}
	
	private String parseResponseAsString(byte[] response) 
			throws TouchChipException, IOException
	{
		byte[] data = parseResponse(response);
		// Decoded with the platform default charset.
		return new String(data);
	}

	/**
	 * Sends one request and returns the raw reply with its status prefix. Each command here makes
	 * one call, except the image download, which makes one call for the size and one per chunk.
	 */
	protected abstract byte[] transmit(byte[] request) throws IOException;
	
	/**
	 * This function takes several capturing of one and the same finger. The first capturing is used as a reference template. 
	 * All the following should match it.
	 *
	 * @return Identity index for the slot where the bio-reference template is saved.
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @param identity Description for the bio-reference template, which is saved to the chip when the template is saved. 
	 * The maximal length of this parameter should be <i>100 bytes</i>.
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 */
	public int enrolIdentity(byte [] identity)
			throws TouchChipException, IOException
	{
		// The length goes out as a single byte after the 0xA1 opcode. This limit is checked before
		// anything is sent.
		if (identity.length > 100)
		{
			throw new IllegalArgumentException("The parameter \'identity\' contains too much data");
		}
		
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA1);
		boas.write(identity.length);
		boas.write(identity);
		
		byte[] response = transmit(boas.toByteArray());
		
		// The reply payload must be a plain decimal slot number; anything else makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(parseResponseAsString(response));
	}
	
	/**
	 * This function takes several capturing of one and the same finger. The first capturing is used as a reference template. 
	 * All the following should match it.
	 * 
	 * @param identity Description for the bio-reference template, which is saved to the chip when the template is saved. 
	 * The maximal length of this parameter should be <i>100 bytes</i>.
	 * @return Identity index for the slot where the bio-reference template is saved.
	 * In case of certain error or exception cases the method will throw corresponding exception 
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException
	 */
	public int enrolIdentity(String identity)
			throws TouchChipException, IOException
	{
		// Encoded with the platform default charset, so the 100-byte limit applies to the encoded
		// bytes, not to characters.
		return enrolIdentity(identity.getBytes());
	}
	
	/**
	 * This function deletes the template saved in the chip in a user-defined position.
	 * 
	 * @param identityIndex Identity index of the slot where the reference template is stored.
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 */
	public void deleteIdentity(int identityIndex)
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA2);
		// ByteArrayOutputStream.write keeps only the low 8 bits, so index 256 is sent as 0.
		boas.write(identityIndex);
		
		byte[] response = transmit(boas.toByteArray());
		
		parseResponse(response);
	}
	
	/**
	 * This function checks the presence of the scanning finger's template in the chip. 
	 * 
	 * @return If a template is found the slot where it is located as well as the description under the template are returned. 
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 * @see Identity
	 */
	public Identity checkIdentity()
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA3);
		
		byte[] response = transmit(boas.toByteArray());
		
		return new Identity(parseResponse(response));
	}
	
	/**
	 * This function returns a list of the slots where the template for the different fingers are located.
	 * 
	 * @return List of the slots where the template for the different fingers are located.
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException
	 */
	public int[] listSlots()
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA4);
		
		byte[] response = transmit(boas.toByteArray());
		// The reply payload is a comma-separated list of decimal slots, such as "1,4,7". An empty
		// payload means no slots.
		String slots = parseResponseAsString(response);
		String[] array = slots.isEmpty() ? new String[0] : slots.split(",");
		int[] tmp = new int[array.length];
		
		for (int i = 0; i < array.length; i++)
		{
			tmp[i] = Integer.parseInt(array[i]);
		}
		
		return tmp;
	}
	
	/**
	 * This function returns an image from the finger scanned during the template verification. 
	 * 
	 * @return Image from the finger scanned during the template verification.
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 * @see AnsiIso
	 */
	public AnsiIso getIdentity(int size, int format, int compression, ImageReceiver r)
			throws TouchChipException, IOException
	{
		// Each request asks for at most 2044 bytes, so a 5000-byte image is fetched as 2044, 2044
		// and 912.
		final int block_length = 2044;
		// This request must come first. It has the device produce the image and reports its total
		// size, which sizes the buffer.
		final int total = getIdentity(size, format, compression);
		
		int currentOffset = 0;
		byte[] data = new byte[total];
		
		if (r != null)
        {
            r.onDataReceived(total, currentOffset, new byte[0]);
        }
		
		while (currentOffset < total)
	     {
	         byte[] chunk = getImageData(currentOffset, Math.min((total - currentOffset), block_length));
	         
	         System.arraycopy(chunk, 0, data, currentOffset, chunk.length);
	         
	         // Advances by the bytes actually returned, which may be fewer than requested.
	         currentOffset += chunk.length;
	         
	         if (r != null)
	         {
	             r.onDataReceived(total, currentOffset, chunk);
	         }
	     }
	     
	     // Only IMAGE_FORMAT_ISO selects the ISO layout; any other format value is parsed as ANSI.
	     return new AnsiIso(data, format == IMAGE_FORMAT_ISO);
	}
	
	private int getIdentity(int size, int format, int compression)
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		// The request is the opcode, then size, format and compression as one byte each.
		boas.write(0xA6);
		boas.write(size);
		boas.write(format);
		boas.write(compression);
		
		byte[] response = transmit(boas.toByteArray());
		
		byte[] tmp = parseResponse(response);
		int length;
		
		// The payload starts with the image size as 4 big-endian bytes, so 00 00 13 88 gives 5000.
		// A payload shorter than 4 bytes throws ArrayIndexOutOfBoundsException.
		length = (tmp[0] & 0xFF) << 24;
		length |= (tmp[1] & 0xFF) << 16;
		length |= (tmp[2] & 0xFF) << 8;
		length |= (tmp[3] & 0xFF) << 0;
		
		return length;
	}
	
	private byte[] getImageData(int offset, int length) 
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA7);
		// Offset and length each go out as 4 big-endian bytes, and write keeps the low 8 bits of
		// each shift.
		boas.write(offset >> 24);
		boas.write(offset >> 16);
		boas.write(offset >> 8);
		boas.write(offset >> 0);
		boas.write(length >> 24);
		boas.write(length >> 16);
		boas.write(length >> 8);
		boas.write(length >> 0);
		
		byte[] response = transmit(boas.toByteArray());
		
		return parseResponse(response);
	}
	
	/**
	 * This function sends the wipe identity command to the chip.
	 * @throws TouchChipException
	 * @throws IOException 
	 */
	public void wipeIdentity() 
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA8);
		
		byte[] response = transmit(boas.toByteArray());
		
		parseResponse(response);
	}
	
	/**
	 * This function returns a string with information about the connected module.
	 * 
	 * @return String with information about the connected module.
	 * In case of certain error or exception cases the method will throw corresponding exception 
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 */
	public String getLibraryInformation() 
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xA9);
		
		byte[] response = transmit(boas.toByteArray());
		
		return new String(parseResponse(response));
	}
	
	/**
	 * This function gets the template of the scanned finger.
	 * 
	 * @param  format_id Template format. 
	 * This parameter may take one of following values: {@link #TEMPLATE_FORMAT_NATIVE}, {@link #TEMPLATE_FORMAT_ANSI},
	 * {@link #TEMPLATE_FORMAT_ISO_FMR}, {@link #TEMPLATE_FORMAT_ISO_FMC_N} or {@link #TEMPLATE_FORMAT_ISO_FMC_C}
	 * @return The scanned finger template
	 * In case of certain error or exception cases the method will throw corresponding exception
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException
	 */
	public byte [] getTemplate(int format_id) 
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xAA);
		boas.write(format_id);
		
		byte[] response = transmit(boas.toByteArray());
		
		return parseResponse(response);
	}
	
	/**
	 * This function extracts the template from a template list stored in the chip.
	 * 
	 * @param format_id  Template format.
	 * This parameter may take one of following values: {@link #TEMPLATE_FORMAT_NATIVE}, {@link #TEMPLATE_FORMAT_ANSI},
	 * {@link #TEMPLATE_FORMAT_ISO_FMR}, {@link #TEMPLATE_FORMAT_ISO_FMC_N} or {@link #TEMPLATE_FORMAT_ISO_FMC_C}
	 * @param position Position on the chip from where the template should be extracted.
	 * @return The template extracted from the template list stored in the chip.
	 * In case of certain error or exception cases the method will throw corresponding exception 
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 */
	public byte[] getTemplate(int format_id, int position) 
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		// Position is sent before the format, the reverse of the parameter order.
		boas.write(0xAB);
		boas.write(position);
		boas.write(format_id);
		
		byte[] response = transmit(boas.toByteArray());
		
		return parseResponse(response);
	}

	/**
	 * This function writes an external template in the template storage.
	 * 
	 * @param format_id  Template format. 
	 * This parameter may take one of following values: {@link #TEMPLATE_FORMAT_NATIVE}, {@link #TEMPLATE_FORMAT_ANSI},
	 * {@link #TEMPLATE_FORMAT_ISO_FMR}, {@link #TEMPLATE_FORMAT_ISO_FMC_N} or {@link #TEMPLATE_FORMAT_ISO_FMC_C}
	 * @param template  Template that will be written in chip's template storage.
	 * @return Identity index of the slot, where the template is written.
	 * In case of certain error or exception cases the method will throw corresponding exception 
	 * @exception TouchChipException 
	 * @see TouchChipException
	 * @exception IOException 
	 */
	public int setTemplate(int format_id, byte[] template)
			throws TouchChipException, IOException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		
		boas.write(0xAC);
		boas.write(format_id);
		// The template length goes out as 4 big-endian bytes, followed by the template itself.
		boas.write(template.length >> 24);
		boas.write(template.length >> 16);
		boas.write(template.length >> 8);
		boas.write(template.length >> 0);
		boas.write(template);
		
		byte[] response = transmit(boas.toByteArray());
		
		return Integer.parseInt(parseResponseAsString(response));
	}
}
