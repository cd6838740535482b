/*
 * Reads up to lineCount lines from the stream StoreMan opens for a location, closing reader and
 * stream.
 */
package io.cyrizo.util;

import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StreamLineReader 
{
	public static List<String> readLines(StoreMan storeMan, String logLocation, int lineCount) throws IOException
	{
		// lineCount also sets the initial capacity, so a negative value throws.
		List<String> lines = new ArrayList<>(lineCount);
		try(InputStream inputStream = storeMan.getStream(logLocation);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))
			)
		{
			String line;
			int i = 0;
			// readLine runs before the count check, so reaching the limit reads one extra line.
			while((line = reader.readLine()) != null && i < lineCount) 
			{
				lines.add(line);
				i++;
			}
		}
		return lines;
	}
}
