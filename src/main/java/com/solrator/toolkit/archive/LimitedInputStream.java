package com.solrator.toolkit.archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

//******************************************************************************************************
//class LimitedInputStream
// purpose: to serve as a facade on top of the original input stream you gave us, so we can control
// how many characters we read. This is limited as well to only allow it to be used as an
//  input stream
//******************************************************************************************************
class LimitedInputStream extends FilterInputStream
{
	LimitedInputStream(InputStream in,int lim,boolean skipLineBreaks)
	{
		super(in);
		this.limit=lim;
		this.skipLineBreaks=skipLineBreaks;
	}

	public synchronized void mark(int readLimit)
	{
		// not implemented. no marks
	}

	public synchronized void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported()
	{
		return false;
	}

	public int read() throws IOException
	{
		if (bytesRead >= limit)
		{
			return -1;
		}
		int ch = in.read();
		if (ch >= 0)
		{
			if (skipLineBreaks)
			{
				if ((ch != '\r') && (ch != '\n'))
				{
					bytesRead++;
				}
			}
			else
			{
				bytesRead++;
			}
		}
		return ch;

	}

	public int read(byte b[])
	throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte b[], int off, int len)
	throws IOException
	{
		if (bytesRead >= limit)
		{
			return -1;
		}
		if (len> (limit-bytesRead))
		{
			len=(limit-bytesRead);
		}
		if (len > (b.length-off))
		{
			//cannot fill the buffer at offset off if len is larger than the size of the buffer
			len=b.length-off;
		}
		int count = in.read(b,off,len );
		if (count >= 0)
		{
			//only add to count the number of bytes read that were not line breaks
			if (skipLineBreaks)
			{
				int lineBreaks = 0;
				for (int i = 0;i < count;i++)
				{
					if ((b[i+off] == '\r') || (b[i+off] == '\n'))
					{
						lineBreaks++;
					}
				}
				bytesRead+=(count-lineBreaks);
			}
			else
			{
				bytesRead += count;
			}
		}
		return count;
	}

	public long skip(long n)
	throws IOException
	{
		// skipping not implemented
		return 0;
	}

	public int available()
	throws IOException
	{
		if (in == null)
		{
			return 0;
		}
		return ((in.available() > 0)?1:0);
	}

	public void close()
	{
		// dont close the underlying stream
	}



	private int bytesRead=0;
	private int limit=0;
	private boolean skipLineBreaks=false;
}
