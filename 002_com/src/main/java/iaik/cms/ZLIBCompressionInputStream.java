/*
 * Wraps a given input stream so that reads return its data deflated (mode 0) or inflated (mode 1),
 * and getInputStream hands out that wrapper.
 */
package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLIBCompressionInputStream implements InputStreamCompressEngine
{
 	/**
 	 * Stays null when the constructor receives a null stream, so getInputStream then returns null.
 	 */
 	private java.io.InputStream inputStream;

	public java.io.InputStream getInputStream()
	{
		return inputStream;
	}


	public ZLIBCompressionInputStream(java.io.InputStream inStream,int compressMode, int bufferSize)
	{
		if(inStream!=null)
			{
				if(compressMode==0)
					{//COMPRESS
						inputStream = new DeflatingInputStream(inStream,new Deflater (),bufferSize);
					}
				else if(compressMode==1)
					{//DECOMPESS
						// A zero or negative buffer size uses the default inflater and buffer of
						// InflaterInputStream.
						if(bufferSize<=0)
							{
								inputStream = new InflaterInputStream(inStream);
							}
						else
							{
								final Inflater inflater = new Inflater ();
								inputStream = new InflaterInputStream(inStream,inflater,bufferSize)
									{
										// Ends the locally created Inflater after closing, even if
										// closing throws, to release its native memory.
										public void close() throws java.io.IOException
										{
											try
												{
													super.close();
												}
											finally
												{
													inflater.end();
												}
										}
									};
							}
					}
				else
					{//unkown compressmode,so throw exception
						throw new IllegalArgumentException("Invalid compression mode (" + compressMode + ")."
														   + " Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
					}
			}
	}



}
