/*
 * Runs as a thread that copies text line by line from an input stream to a print stream, decoding
 * with the given charset or the platform default and pausing 10 ms after each line. It stops at
 * end of input or on a read error, then flushes the print stream and closes the reader, leaving
 * the print stream open.
 */
package com.lf.digester.io;

import java.beans.Beans;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

public class StreamRedirector extends Thread {

	private InputStream istream;
	private PrintStream pstream;
	private String encoding;

	public StreamRedirector() throws InstantiationException
	{
		if (Beans.isDesignTime())
			return;

		throw new InstantiationException("Do not use this constructor!");
	}

	public StreamRedirector(InputStream inputStream, PrintStream printStream, String charsetEncoding)
	{
		if ((inputStream == null) || (printStream == null))
			throw new NullPointerException();
		istream = inputStream;
		pstream = printStream;
		encoding = (charsetEncoding != null ? charsetEncoding : Charset
				.defaultCharset().name());
	}

	@Override
	public void run()
	{
		int fluxSleep = 10;
		// read output
		BufferedReader br = null;
		try
		{
			// An unknown charset name throws UnsupportedEncodingException here, which is an
			// IOException, so nothing is copied.
			br = new BufferedReader(new InputStreamReader(istream, this.encoding));
			for (String line = null; (line = br.readLine()) != null;)
			{
				pstream.println(line);

				try
				{
					sleep(fluxSleep);
				}
				catch (Exception e)
				{

				}
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				pstream.flush();
				if (br != null)
					br.close();
			}
			catch (Exception e)
			{

			}
		}
	}
	
}
