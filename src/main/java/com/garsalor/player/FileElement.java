/*
 * Holds one listed file or folder: its name, parent folder, preview image path and folder flag,
 * plus codec ids, size, duration and added date when the longer constructor builds it from a
 * MEDIAS row. The shorter constructor leaves those numbers at 0 and the added date at -1.
 * Selection, media count, last access date and the new-file flag are set after construction.
 */
package com.garsalor.player;

public class FileElement
{
	private String fname = null;
	private String pfolder = null;
	private String imageID = null;
	private boolean isFolder;
	/**
	 * Stays -1 until setMediaCount is called, so it differs from a counted folder that holds zero
	 * media.
	 */
	private int folder_media = -1;
	private int vcodec;
	private int acodec;
	private int width;
	private int height;
	private int duration;
	/**
	 * -1 marks an unset date in both fields; only the longer constructor sets addedDate, and only
	 * setLastAccessDate sets lastAccessDate.
	 */
	private long addedDate = -1;
	private long lastAccessDate = -1;
	private boolean selected = false;
	private boolean folderHasAtLeastOneNewFile = false;
	
	public FileElement(String fname, String pfolder, boolean isFolder, String imageID)
	{
		this.fname = fname; this.pfolder = pfolder; this.isFolder = isFolder; this.imageID = imageID;
	}
	
	public FileElement(String fname, String pfolder, boolean isFolder, String imageID, int vcodec, int acodec,
			int width, int height, int duration, long addedDate)
	{
		this.fname = fname; this.pfolder = pfolder; this.isFolder = isFolder; this.imageID = imageID;
		this.vcodec = vcodec; this.acodec = acodec;
		this.width = width; this.height = height;
		this.duration = duration; this.addedDate = addedDate;
	}
	
	public String getName()
	{
		return fname;
	}
	
	public String getParentFolder()
	{
		return pfolder;
	}
	
	public String getImageID()
	{
		return imageID;
	}
	
	public boolean isFolder()
	{
		return isFolder;
	}
	
	public void setSelectedState(boolean selected)
	{
		this.selected = selected;
	}
	
	public boolean getSelectedState()
	{
		return selected;
	}
	
	public int getVideoCodec()
	{
		return vcodec;
	}
	
	public int getAudioCodec()
	{
		return acodec;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public long getAddedDate()
	{
		return addedDate;
	}
	
	public long getLastAccessDate()
	{
		return lastAccessDate;
	}
	
	public void setLastAccessDate(long l)
	{
		lastAccessDate = l;
	}
	
	public void setMediaCount(int count)
	{
		folder_media = count;
	}
	
	public int getMediaCount()
	{
		return folder_media;
	}
	
	public void setFolderHasAtLeastOneNewFile(boolean v)
	{
		folderHasAtLeastOneNewFile = v;
	}
	
	public boolean getFolderHasAtLeastOneNewFile()
	{
		return folderHasAtLeastOneNewFile;
	}
	
}
