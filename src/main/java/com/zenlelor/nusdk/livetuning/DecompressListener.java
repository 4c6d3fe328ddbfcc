package com.zenlelor.nusdk.livetuning;

/**
 * The listener of the unzip progress of a Decompress.
 */
public interface DecompressListener
{
	/**
	 * Called after each chunk written to the destination directory.
	 *
	 * @param buffChunk
	 *            the buffer holding the chunk
	 * @param chunkSize
	 *            the number of bytes of the chunk
	 * @param totalSize
	 *            the total uncompressed size of the archive
	 */
	public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize);
}
