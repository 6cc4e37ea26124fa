/*
 * One entry of a cache manifest, filled by Gson from its exposed fields, naming an asset by key
 * and typed as a color, file or image. validate checks that the entry is usable locally. Colors
 * always pass. Files and images must exist at the path LocalCache derives for them and, when a
 * hash is given, match its MD5. Any other type fails. An optional delegate receives the result
 * together with a message.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CacheItem
{
	@Expose
	@SerializedName(value="assetKey")
	public String key;

	@Expose
	@SerializedName(value="type")
	public CacheItemType itemType;

	@Expose
	public String color;

	@Expose
	public String hash;

	@Expose
	public boolean isGlobal;

	@Expose
	public String url;

	@Expose
	@SerializedName(value="width")
	public int imageWidth;

	public ImageSet imageSet;

	public boolean validate()
	{
		return validate(null);
	}

	public boolean validate(ValidateDelegate delegate)
	{
		if (itemType == CacheItemType.Color)
		{
			if (delegate != null)
			{
				delegate.onValidateComplete(true, "Found Color");
			}

			return true;
		}
		else if (itemType == CacheItemType.File || itemType == CacheItemType.Image)
		{
			String filePath = LocalCache.getFilePathForCacheItem(this);
			File file = new File(filePath);
			if (!file.exists())
			{
				if (delegate != null)
				{
					delegate.onValidateComplete(false, String.format("File does not exist at: %s", filePath));
				}

				return false;
			}
			else if (!StringUtils.isNotEmpty(hash))
			{
				// With an empty or null hash there is nothing to compare, so an existing file is
				// accepted as valid.
				if (delegate != null)
				{
					delegate.onValidateComplete(true, String.format("Empty hash for: %s", filePath));
				}

				return true;
			}
			else
			{
				String downloadedFileHash = null;
				try
				{
					InputStream is = new FileInputStream(filePath);
					byte[] buffer = new byte[is.available()];
					is.read(buffer, 0, is.available());

					is.close();
					downloadedFileHash = LocalCache.md5Hash(buffer);
				}
				catch (Exception e) {}

				// Any read or digest failure leaves the computed hash null, which counts as a
				// mismatch.
				boolean isValid = (downloadedFileHash != null && downloadedFileHash.equals(hash));
				if (delegate != null)
				{
					String errorString = isValid
							? String.format("Hash matches for: %s", filePath)
							: String.format("Hash mismatch for: %s. Downloaded file hash:%s != Expected hash:%s", filePath, downloadedFileHash, hash);
					delegate.onValidateComplete(isValid, errorString);
				}

				return isValid;
			}
		}
		else
		{
			if (delegate != null)
			{
				delegate.onValidateComplete(false, "Unknown item type");
			}

			return false;
		}
	}

	public enum CacheItemType {
		@SerializedName(value="color")
		Color,

		@SerializedName(value="file")
		File,

		@SerializedName(value="image")
		Image
	};

	public interface ValidateDelegate
	{
		void onValidateComplete(boolean isValid, String message);
	}
}
