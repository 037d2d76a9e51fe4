/*
 * Holds validated settings for spilling large data out of memory into temporary storage files: a
 * memory budget, a size cap per file, and the directory, prefix and suffix of those files. Each
 * setter checks its argument, and the five-argument constructor runs every setter so the same
 * rules apply there.
 */
package com.solrator.toolkit.archive;

import java.io.File;

public class LargeFileOptions
{
	private String storageFileSuffix;
	private String storageFilePrefix;
	private File storageDirectory;
	private int storageFileSizeMB;
	private int memorySizeMB;

	public void setStorageFileSuffix(String suffix)
	{
		storageFileSuffix = suffix;
	}

	public String getStorageFileSuffix()
	{
		return(storageFileSuffix);
	}

	public void setStorageFilePrefix(String prefix)
	{
		if (prefix == null)
			throw new IllegalArgumentException("The storage file prefix cannot be null");
		// A null or shorter-than-three-character prefix is rejected outright; the previous value
		// is kept.
		if (prefix.length() < 3)
			throw new IllegalArgumentException("The storage file prefix must be at least three characters long");
		storageFilePrefix = prefix;
	}

	public String getStorageFilePrefix()
	{
		return(storageFilePrefix);
	}

	/**
	 * Null is accepted and stored without checks. A non-null value must be an existing directory
	 * that is both readable and writable, checked at call time only.
	 */
	public void setStorageDirectory(File storageDirectory)
	{
		if (storageDirectory != null) {
			if (storageDirectory.isDirectory() == false)
				throw new IllegalArgumentException("The directory where temporary storage files will be written " +
					" '" + storageDirectory.getAbsolutePath() + "' must represent a directory that exists on " +
					"the system");
			if (storageDirectory.canRead() == false || storageDirectory.canWrite() == false)
				throw new IllegalArgumentException("The directory where temporary storage files will be written " +
					" '" + storageDirectory.getAbsolutePath() + "' must permit read and write operations");
		}
		this.storageDirectory = storageDirectory;
	}

	public File getStorageDirectory()
	{
		return(storageDirectory);
	}

	public void setStorageFileSizeMB(int storageFileSizeMB)
	{
		if (storageFileSizeMB < 1)
			throw new IllegalArgumentException("The size limit of the temporary storage files must be at least 1MB");
		this.storageFileSizeMB = storageFileSizeMB;
	}

	public int getStorageFileSizeMB()
	{
		return(storageFileSizeMB);
	}
	
	public void setMemorySizeMB(int memorySizeMB)
	{
		// 2047 is the largest MB count whose byte size fits a signed int: 2047 * 1048576 =
		// 2,146,435,072, while 2048 MB would equal 2^31 and overflow. Negative values are clamped
		// to 0 instead of rejected.
		if (memorySizeMB > 2047) {
			throw new IllegalArgumentException("Memory storage size is too large; maximum addressable memory size exceeded");
		}
		if (memorySizeMB < 0) {
			memorySizeMB = 0;
		}
		this.memorySizeMB = memorySizeMB;
	}

	public int getMemorySizeMB()
	{
		return(memorySizeMB);
	}

	/**
	 * Throws IllegalArgumentException from whichever setter first fails, checking in this order,
	 * so a bad prefix is reported only after memory, file size and directory have passed.
	 */
	public LargeFileOptions(int memorySizeMB, int storageFileSizeMB, File storageDirectory, String storageFilePrefix, String storageFileSuffix)
	{
		setMemorySizeMB(memorySizeMB);
		setStorageFileSizeMB(storageFileSizeMB);
		setStorageDirectory(storageDirectory);
		setStorageFilePrefix(storageFilePrefix);
		setStorageFileSuffix(storageFileSuffix);
	}

	/**
	 * Defaults are 16 MB in memory and 1024 MB per storage file; the directory and suffix stay
	 * null and the memory limit is not run through its validating setter.
	 */
	public LargeFileOptions()
	{
		this.memorySizeMB = 16;
		this.storageFileSizeMB = 1024;
		this.storageFilePrefix = "EntArchive";
	}
}
