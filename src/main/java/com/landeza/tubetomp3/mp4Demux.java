package com.landeza.tubetomp3;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the AAC track of an MP4 file into a raw AAC stream, each sample behind a 7-byte ADTS
 * header, as flvDemuxer does for the AAC of an FLV. Any other track is skipped.
 */
public class mp4Demux {

	private int _aacProfile;
	private int _sampleRateIndex;
	private int _channelConfig;

	private int[] sampleSizes;
	private long[] chunkOffsets;
	private int[] stscFirstChunk;
	private int[] stscSamplesPerChunk;

	/**
	 * Returns 0 on success, -2 when the file is no MP4, and -1 when it holds no AAC track or an
	 * IOException occurs.
	 */
	public int convert(String fileToConvert, String fileOut) {
		try {
			RandomAccessFile in = new RandomAccessFile(fileToConvert, "r");
			// As in flvDemuxer, the output file is created before the input is checked.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fileOut));
			try {
				ByteBuffer moov = readMoov(in);
				if (moov == null) {
					return -2;
				}
				if (!findAacTrack(moov)) {
					return -1;
				}
				writeSamples(in, dos);
			} finally {
				dos.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (RuntimeException e) {
			// tables that point outside their boxes: no MP4 that can be read
			return -2;
		}
		return 0;
	}

	// Walks the top-level boxes; the file must open with 'ftyp' and hold a 'moov'.
	private static ByteBuffer readMoov(RandomAccessFile in) throws IOException {
		long pos = 0;
		long length = in.length();
		boolean first = true;
		while (pos + 8 <= length) {
			in.seek(pos);
			long size = in.readInt() & 0xFFFFFFFFL;
			int type = in.readInt();
			int header = 8;
			if (size == 1) {
				size = in.readLong();
				header = 16;
			} else if (size == 0) {
				size = length - pos;
			}
			if (first && type != fourCC("ftyp")) {
				return null;
			}
			first = false;
			if (size < header || pos + size > length) {
				return null;
			}
			if (type == fourCC("moov")) {
				byte[] data = new byte[(int) (size - header)];
				in.readFully(data);
				return ByteBuffer.wrap(data);
			}
			pos += size;
		}
		return null;
	}

	private boolean findAacTrack(ByteBuffer moov) {
		for (ByteBuffer trak : children(moov, "trak")) {
			ByteBuffer mdia = child(trak, "mdia");
			ByteBuffer hdlr = mdia == null ? null : child(mdia, "hdlr");
			if (hdlr == null || hdlr.getInt(8) != fourCC("soun")) {
				continue;
			}
			ByteBuffer stbl = child(child(mdia, "minf"), "stbl");
			if (stbl != null && readConfig(child(stbl, "stsd")) && readTables(stbl)) {
				return true;
			}
		}
		return false;
	}

	// stsd: full box, entry count, then the 'mp4a' entry whose 'esds' holds the AudioSpecificConfig.
	private boolean readConfig(ByteBuffer stsd) {
		if (stsd == null || stsd.remaining() < 16) {
			return false;
		}
		ByteBuffer entry = slice(stsd, 8, stsd.remaining() - 8);
		if (entry.getInt(4) != fourCC("mp4a") || entry.remaining() < 36) {
			return false;
		}
		// 8 bytes of box header and 28 bytes of audio sample entry come before the child boxes.
		ByteBuffer esds = child(slice(entry, 36, entry.getInt(0) - 36), "esds");
		if (esds == null) {
			return false;
		}
		esds.position(4);
		if (!descriptor(esds, 0x03)) {
			return false;
		}
		int flags = esds.get(esds.position() + 2) & 0xFF;
		esds.position(esds.position() + 3);
		if ((flags & 0x80) != 0) {
			esds.position(esds.position() + 2);
		}
		if ((flags & 0x40) != 0) {
			esds.position(esds.position() + 1 + (esds.get(esds.position()) & 0xFF));
		}
		if ((flags & 0x20) != 0) {
			esds.position(esds.position() + 2);
		}
		if (!descriptor(esds, 0x04) || (esds.get(esds.position()) & 0xFF) != 0x40) {
			return false;
		}
		esds.position(esds.position() + 13);
		if (!descriptor(esds, 0x05) || esds.remaining() < 2) {
			return false;
		}
		int config = ((esds.get() & 0xFF) << 8) | (esds.get() & 0xFF);
		_aacProfile = (config >> 11) - 1;
		_sampleRateIndex = (config >> 7) & 0x0F;
		_channelConfig = (config >> 3) & 0x0F;
		return _aacProfile >= 0 && _aacProfile <= 3;
	}

	// Reads a descriptor tag and its length, leaving the buffer at the descriptor's body.
	private static boolean descriptor(ByteBuffer b, int tag) {
		if (b.remaining() < 2 || (b.get() & 0xFF) != tag) {
			return false;
		}
		for (int i = 0; i < 4 && b.hasRemaining(); i++) {
			if ((b.get() & 0x80) == 0) {
				return b.hasRemaining();
			}
		}
		return false;
	}

	private boolean readTables(ByteBuffer stbl) {
		ByteBuffer stsz = child(stbl, "stsz");
		ByteBuffer stsc = child(stbl, "stsc");
		ByteBuffer stco = child(stbl, "stco");
		ByteBuffer co64 = child(stbl, "co64");
		if (stsz == null || stsc == null || (stco == null && co64 == null)) {
			return false;
		}
		int fixedSize = stsz.getInt(4);
		sampleSizes = new int[stsz.getInt(8)];
		for (int i = 0; i < sampleSizes.length; i++) {
			sampleSizes[i] = fixedSize != 0 ? fixedSize : stsz.getInt(12 + 4 * i);
		}
		ByteBuffer offsets = stco != null ? stco : co64;
		chunkOffsets = new long[offsets.getInt(4)];
		for (int i = 0; i < chunkOffsets.length; i++) {
			chunkOffsets[i] = stco != null ? stco.getInt(8 + 4 * i) & 0xFFFFFFFFL : co64.getLong(8 + 8 * i);
		}
		stscFirstChunk = new int[stsc.getInt(4)];
		stscSamplesPerChunk = new int[stscFirstChunk.length];
		for (int i = 0; i < stscFirstChunk.length; i++) {
			stscFirstChunk[i] = stsc.getInt(8 + 12 * i);
			stscSamplesPerChunk[i] = stsc.getInt(12 + 12 * i);
		}
		return true;
	}

	// Samples follow each other inside a chunk; stsc tells how many samples each chunk holds.
	private void writeSamples(RandomAccessFile in, DataOutputStream dos) throws IOException {
		int sample = 0;
		int entry = 0;
		for (int chunk = 0; chunk < chunkOffsets.length && sample < sampleSizes.length; chunk++) {
			while (entry + 1 < stscFirstChunk.length && stscFirstChunk[entry + 1] <= chunk + 1) {
				entry++;
			}
			long offset = chunkOffsets[chunk];
			for (int i = 0; i < stscSamplesPerChunk[entry] && sample < sampleSizes.length; i++, sample++) {
				byte[] data = new byte[sampleSizes[sample]];
				in.seek(offset);
				in.readFully(data);
				offset += data.length;
				flvDemuxer.writeADTSHeader(_aacProfile, _sampleRateIndex, _channelConfig, data.length, dos);
				dos.write(data);
			}
		}
	}

	private static ByteBuffer child(ByteBuffer parent, String type) {
		List<ByteBuffer> found = parent == null ? null : children(parent, type);
		return found == null || found.isEmpty() ? null : found.get(0);
	}

	// The bodies of the direct child boxes of that type.
	private static List<ByteBuffer> children(ByteBuffer parent, String type) {
		List<ByteBuffer> found = new ArrayList<ByteBuffer>();
		int pos = 0;
		while (pos + 8 <= parent.limit()) {
			long size = parent.getInt(pos) & 0xFFFFFFFFL;
			if (size < 8 || pos + size > parent.limit()) {
				break;
			}
			if (parent.getInt(pos + 4) == fourCC(type)) {
				found.add(slice(parent, pos + 8, (int) size - 8));
			}
			pos += (int) size;
		}
		return found;
	}

	private static ByteBuffer slice(ByteBuffer b, int from, int length) {
		if (from < 0 || length < 0 || from + length > b.limit()) {
			return ByteBuffer.allocate(0);
		}
		ByteBuffer copy = b.duplicate();
		copy.position(from);
		copy.limit(from + length);
		return copy.slice();
	}

	private static int fourCC(String type) {
		return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
	}
}
