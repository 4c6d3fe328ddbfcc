package com.zenlelor.util.net;

/**
 * Told about the progress of a WebConnection.
 */
public interface WebConnectionListener
{
	/**
	 * A chunk of a downloadFile body has been written to the stream.
	 *
	 * @param conn the connection
	 * @param buffDownloadedData the buffer holding the chunk
	 * @param copiedSize the number of bytes of the chunk
	 * @param totalDownloadSize the total size given to downloadFile
	 */
	public void onDownloadedData(WebConnection conn, byte[] buffDownloadedData, int copiedSize, long totalDownloadSize);

	/**
	 * An exchange ended without a 200 answer.
	 *
	 * @param nStatus the error code, as getError() gives it
	 */
	public void onError(int nStatus);
}
