package com.zenlelor.nusdk.livetuning;

import java.util.ArrayList;

/**
 * The Class PackSpec.
 */
public class PackSpec
{
	/** The version of the pack. */
	public int Version = 0;
	/** The destination names of the files of the pack. */
	public ArrayList<String> Files = new ArrayList<String>();
}
