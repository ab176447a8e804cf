package ly.shot.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache keeping one file per key, named from the MD5 of the key's toString().
 */
public abstract class BaseCache<KeyT, ValT extends Object> 
{
	private final File mCacheDir;
	private MessageDigest mHash;
	
	/**
	 * Constructor
	 * This cache can be used to save some data on disk
	 * Disk cache directory is the app cache directory plus _path
	 * @param _context Context
	 * @param _path Path of disk cache
	 */
	public BaseCache(Context _context, String _path)
	{
		// create the disk cache directory
		String cacheDir = _context.getCacheDir().getAbsolutePath() + "/" + _path;
		mCacheDir = new File(cacheDir);
		
		if (!mCacheDir.exists())
		{
			// mkdir creates only the last level, and its result is not checked.
			mCacheDir.mkdir();	
		}
		
		try
		{
			mHash = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor
	 * This cache can be used to save some data on disk cache directory
	 * Disk cache directory is the app cache directory
	 * @param _context Context
	 */
	public BaseCache(Context _context)
	{
		// Here the cache directory is the app cache directory itself, so clearAllFile empties that
		// whole directory.
		mCacheDir = _context.getCacheDir();
		
		try
		{
			mHash = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}
	
	protected File getFileByKey(KeyT _key)
	{
		// generate file hash
		byte [] messageDigest;
		
		// A MessageDigest is not thread-safe, so the shared instance is locked. digest() also
		// resets it for the next key.
		synchronized(mHash)
		{
			mHash.update(_key.toString().getBytes());
			messageDigest = mHash.digest();
		}
		
		// convert hash to filename
		String filename = new BigInteger(1, messageDigest).toString(16);
		
		if(filename.length() % 2 != 0)
			filename = "0" + filename;
		
		return new File(mCacheDir, filename);
	}
	
	protected abstract void writeValueToDisk(KeyT _key, ValT _value, OutputStream _os);

	protected abstract ValT readValueFromDisk(KeyT _key, InputStream _is);
	
	/*----------- Public Methods ----------*/
	
	public void putValueToDisk(KeyT _key, ValT _value)
	{
		File file = getFileByKey(_key);
		OutputStream os;
		
		try
		{
			os = new FileOutputStream(file);
			
			writeValueToDisk(_key, _value, os);
			
			os.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void putInputStreamToDisk(KeyT _key, InputStream _value)
	{
		File saveHere = getFileByKey(_key);
		OutputStream os = null;
		
		try 
		{
			os = new FileOutputStream(saveHere);
			final int buffer_size = 1024*40;
            byte[] bytes = new byte[buffer_size]; 
            for (;;) {
              // read returns -1 at the end, which ends the loop. The input stream is not closed
              // here; the caller owns it.
              int count = _value.read(bytes, 0, buffer_size);
              
              if (count <= 0) {
                break;
              }
              os.write(bytes, 0, count);
            }
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// A partial file would later be read as a whole entry.
			saveHere.delete();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			saveHere.delete();
		} 
		finally 
		{
			if(os != null)
			{
				try 
				{
					os.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public ValT getValueFromDisk(KeyT _key)
	throws IOException
	{
		File file = getFileByKey(_key);
		
		if(!file.exists())
			return null;
		
		InputStream is = new FileInputStream(file);
		ValT value = null;
		try
		{
			value = readValueFromDisk(_key, is);
		}
		finally
		{
		 if (is != null) 
		 {
	        is.close();
		 }
		}
		 
		return value;
	}
	
	public boolean isExist(KeyT _key)
	{
		File readFrom = getFileByKey(_key);
		return readFrom.exists();
	}
	
	/**
	 * @return
	 * false : delete failed
	 * true : success or not exist file
	 */
	public boolean clearFileByOne(KeyT _key)
	{
		File readFrom = getFileByKey(_key);
		
		if(!readFrom.exists())
			return true;
		
		return readFrom.delete();
	}
	
	public boolean clearAllFile()
	{
		boolean result = true;
		
		if(mCacheDir != null)
		{
			File[] fileList = mCacheDir.listFiles();
			
			if(fileList != null)
			{
				for(File f : fileList)
				{
					// Subdirectories that are not empty fail to delete and make the result false.
					if(!f.delete())
						result = false;
				}
			}
		}
		return result;
	}
	
}
