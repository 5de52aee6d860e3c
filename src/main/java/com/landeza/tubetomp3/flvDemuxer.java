package com.landeza.tubetomp3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies the audio tags of an FLV file into a raw audio stream, and each AAC frame gets an ADTS
 * header. Format and AAC settings are static, shared by every instance.
 */
public class flvDemuxer {
	
	private static int FLV_HEADER_FLAG_HASVIDEO = 0x01;
	private static int FLV_HEADER_FLAG_HASAUDIO = 0x04;
	private static int FLV_TAG_TYPE_META = 0x12;
	private static int FLV_TAG_TYPE_AUDIO = 0x08;
	private static int FLV_TAG_TYPE_VIDEO = 0x09;
	private static boolean HASVideo;
	private static boolean HASAudio;
	static String mOutFormat = "";
	
	// Information access
	private static int _channelConfig; 
	private static int _sampleRateIndex;
	private static int _aacProfile;
	

	
	/**
	 * Returns 0 on success, -2 without the 'FLV\1' signature, and -1 when the audio flag is
	 * missing or an IOException occurs.
	 */
	public int convert(String fileToConvert, String fileOut)
	{
		FileInputStream fstream;
		int nLength = 0;
		
		// Open the file
		final int bufsize = 4096;
		
	    try {
	        fstream = new FileInputStream(fileToConvert);
			BufferedInputStream in = new BufferedInputStream(fstream, bufsize);
			DataInputStream disFLV = new DataInputStream(in);
			
			File outFile =  new File (fileOut);
			FileOutputStream fos = new FileOutputStream(outFile);
			DataOutputStream dos = new DataOutputStream(fos);
			try {
			
			
			byte[] xbData = null;
			int n = 0;
			
			// verify if a FLV
			if (disFLV.readInt() != 0x464C5601 /*'FLV\1'*/) {
				return -2;
			}
			
			n = disFLV.readByte();
			
			HASVideo = false;
			HASAudio = false;
			
			if ((FLV_HEADER_FLAG_HASVIDEO & n) > 0) {
				HASVideo = true;
			}
			
			if ((FLV_HEADER_FLAG_HASAUDIO & n) > 0) {
				HASAudio = true;
			}
			
			if (!HASAudio) {
				return -1;
			}
			
			disFLV.readInt();// header size
			disFLV.readInt();// previous tag size
			
			// Read the entire file
			while (disFLV.available() > 0) {
				// Each tag header is 11 bytes: type, 24-bit size, 4 timestamp bytes, 24-bit stream
				// id.
				int eTagType = disFLV.readByte();
				nLength = getUI24(disFLV);
				int timeStamp = disFLV.readInt();
				getUI24(disFLV);// stream id
				
				if (nLength <= 0) {
					break;
				}
				
				// The first data byte describes the audio format, and the other nLength - 1 bytes
				// are the payload.
				int mediaType = disFLV.readByte() & 0xFF;
				xbData = new byte[nLength - 1];
				disFLV.read(xbData, 0, nLength - 1);
				
				if (eTagType == FLV_TAG_TYPE_AUDIO) {
					getAudioInfo(mediaType);
					// This is a reference comparison. It matches because mOutFormat is assigned
					// this same "aac" literal.
					if (mOutFormat == "aac") {
						writeAACHeader(xbData, timeStamp, dos);
					}
					else {
						dos.write(xbData, 0, nLength-1);
					}
				}
				
				// A failing read of the trailing size field still counts as success.
				try {
					disFLV.readInt();// previous tag size
				} catch (Exception e) {
					dos.close();
					fos.close();
					return 0;
				}
			} // end while
	    	
	    	dos.close();
			fos.close();
			} finally {
				// Also on the early returns and on a failed read or write.
				dos.close();
				disFLV.close();
			}

	    } catch (IOException e1) {
	        e1.printStackTrace();
	        return -1;
	    }
		return 0;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	//// Method to determine Audio format and audio frequency
	private static void getAudioInfo(int inCodeAudio) {
		long channel;
		long audioType;
		long fq;
		long size;
		
		// Example: 0xAF gives audioType 10 (AAC), fq 3, size 1, channel 1. Types without a case
		// keep the previous mOutFormat.
		audioType = inCodeAudio >> 4;
		fq = (inCodeAudio >> 2) & 0x03;
		size = (inCodeAudio >> 1) & 0x01;
		channel = inCodeAudio & 0x01;
		
		switch ((int) audioType) {
		case 0: // Linear PCM, platform endian
			mOutFormat = "wav";
			break;
		case 1: // ADPCM
			break;
		case 2: // MP3
			mOutFormat = "mp3";
			break;
		case 3: // Linear PCM, little endian
			mOutFormat = "wav";
			break;
		case 4: // Nellymoser 16 kHz mono
			break;
		case 5: // Nellymoser 8 kHz mono
			break;
		case 6: // Nellymoser
			break;
		case 7: // G.711 A-law
			break;
		case 8: // G.711 mu-law
			break;
		case 9: // reserved
			break;
		case 10: // AAC
			mOutFormat = "aac";
			break;
		case 11: // Speex
			break;
		case 14: // MP3 8 kHz
			mOutFormat = "mp3";
			break;
		case 15: // Device-specific sound
			break;
		}
	}
	
	///	Read some bits from long data 
	public static int Read(long x, int length) 
	{
		// Returns the top length bits. The shift of x is local, so the caller must shift its own
		// copy.
		int result =  (int) (x >>>  (64 - length));
		x = (x << length);
		return result;
	}

	//	Add some bits to long data
	public static long Write(long x, int length, int value) 
	{
		// Shifts x left by length and appends the low length bits of value, e.g. Write(0, 12,
		// 0xFFF) = 0xFFF.
		long mask = 0xffffffffffffffffL >>> (64 - length);
		x = (x << length) | (value & mask);
		return x;
	}
	
	//	Function use to generate ADTS header from AAC FLV header
	private static void writeAACHeader(byte[] inData, int posStart, DataOutputStream inDos) 
	{
		int startindex = 0;
		int information;
		
		if ((inData.length) < 1) {
			return;
		}
		
		information = inData[startindex] & 0xFF;
		
		// Packet type 0 carries the two-byte AAC config, and any other value is a raw frame.
		if (information == 0) {
			if (inData.length < 3) {
				return;
			}
			
			// Retrieving recording information (two config bytes in the top bits)
			long mTempVal = (long) (((inData[startindex + 1] & 0xFF) << 8) | (inData[startindex + 2] & 0xFF)) << 48;
			
			_aacProfile = Read(mTempVal, 5) - 1;
			mTempVal = (mTempVal << 5);
			
			_sampleRateIndex = Read(mTempVal, 4);
			mTempVal = (mTempVal << 4);
			
			_channelConfig = Read(mTempVal, 4);
			mTempVal = (mTempVal << 4);
		}
		else {			
			int length = inData.length - 1;
			try {
				writeADTSHeader(_aacProfile, _sampleRateIndex, _channelConfig, length, inDos);
				inDos.write(inData, 1, length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//	Writes the 7-byte ADTS header of an AAC frame of length bytes (mp4Demux uses it too)
	static void writeADTSHeader(int aacProfile, int sampleRateIndex, int channelConfig, int length, DataOutputStream inDos) throws IOException
	{
		long mTempVal = 0x00000000000L;
		
		mTempVal = Write(mTempVal, 12, 0xFFF);
		// Mpeg version
		mTempVal = Write(mTempVal, 1, 0);
		
		//Layer
		mTempVal = Write(mTempVal, 2, 0);
		
		// Protection
		mTempVal = Write(mTempVal, 1, 1);
		
		// Profile
		mTempVal = Write(mTempVal, 2, aacProfile);
		
		// Fq index
		mTempVal = Write(mTempVal, 4, sampleRateIndex);
		
		// Private data
		mTempVal = Write(mTempVal, 1, 0);
		
		// Channel index
		mTempVal = Write(mTempVal, 3, channelConfig);
		
		// Original/copy & Home
		mTempVal = Write(mTempVal, 1, 0);
		mTempVal = Write(mTempVal, 1, 0);
		
		// Copyright ID bit & start
		mTempVal = Write(mTempVal, 1, 0);
		mTempVal = Write(mTempVal, 1, 0);
		
		// Frame Length
		mTempVal = Write(mTempVal, 13, length + 7);
		
		// Buffer fullness
		mTempVal = Write(mTempVal, 11, 0x7FF);
		
		// Nb raw block
		mTempVal = Write(mTempVal, 2, 0);
		
		// The fields total 56 bits, so byte 0 is zero and bytes 1 to 7 form the header.
		// Its length counts those 7 bytes plus the payload.
		inDos.write(GetBytes(mTempVal), 1, 7);
	}
	
	public static byte[] GetBytes(long val)
	{
		byte[] buff = new byte[8];

		buff[0] = (byte)(val >> 56);
		buff[1] = (byte)(val >> 48);
		buff[2] = (byte)(val >> 40);
		buff[3] = (byte)(val >> 32);
		buff[4] = (byte)(val >> 24);
		buff[5] = (byte)(val >> 16);
		buff[6] = (byte)(val >> 8);
		buff[7] = (byte)val;

		return buff;
	}
	
	/**
	 * Reads a big-endian 24-bit value. On a failed or short read the bytes stay zero, so a size of
	 * 0 ends the loop.
	 */
	private static int getUI24(DataInputStream br) {
		  byte[] buff = new byte[3];
		  try {
			br.read(buff, 0, 3);
		} catch (IOException e) {}
		return bytesToInt(buff);
	}

	private static int bytesToInt(byte[] bytes)
	{
		int value = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			value <<= 8;
			value += bytes[i] & 0xFF;
		}
		return value;
	}
}
