/*
 * Declares the storage operations the rest of the application uses, all addressed by path strings,
 * so an implementation such as LocalDiskHandler can map them onto its own medium. Callers build
 * paths from ycRootDir() or m3RootDir() joined with separator(). Several methods report results by
 * filling a caller-supplied list instead of returning one.
 */
package com.renvalor.ycrash.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface StorageHandler {

	/**
	 * Path joins elsewhere rely on this value; the local implementation returns File.separator.
	 */
	public String separator();

	public String ycRootDir();

	public String m3RootDir();

	public boolean doesFileExist(String filePath);

	/**
	 * On local disk this is the same check as doesFileExist, so a file path also counts.
	 */
	public boolean doesFolderExist(String folderPath);

	/**
	 * @param parentDirWithFullPath base directory to walk down from
	 * @param allDirs will get all the Incident Dirs containing the log files
	 */
	public void getLeafDirectories(String parentDirWithFullPath, List<String> allDirs);

	/**
	 *
	 * @return Default licensee name e.g. company name
	 */
	public String defaultOU();

	/**
	 *
	 * @param storagePath
	 * @return Content of the file in list<String>
	 */
	public List<String> read(String storagePath);

	public InputStream getStream(String gcFileName);

	/**
	 *
	 * @param storagePath
	 * @return list of files in the storagePath
	 */
	public List<String> listFiles(String storagePath);

	/**
	 * Returns only the direct subdirectories of storagePath, not files or deeper levels; the local
	 * implementation returns null on an I/O failure.
	 */
	public List<String> listingsFirstLevel(String storagePath);

	/**
	 * Makes a recursive call to collect all the files from the given folder into result.
	 *
	 * @param folder
	 * @param result
	 */
	public void listFilesRecursively(String folder, List<String> result);

	/**
	 *
	 * @param folder
	 * @param filterToken
	 * @return it will filter any given folder on filesystem based on that given token
	 */
	public List<String> filterFiles(String folder, String filterToken); // NOSONAR

	/**
	 * The local implementation sends this to filterFiles unchanged.
	 */
	public List<String> filterFilesByPrefix(String folder, String token);

	/**
	 * Creates the file at the given path and adds the contents.
	 *
	 * @param storagePath
	 * @param content
	 */
	public void create(String storagePath, List<String> content);

	public void createOrAppend(String storagePath, List<String> content);

	public void create(String storagePath, File file);

	public void create(String storagePath, InputStream is);

	/**
	 * Deletes the file at the given path.
	 *
	 * @param storagePath
	 */
	public void delete(String storagePath);

	/**
	 * Deletes the folder at the given path.
	 *
	 * @param storagePath
	 */
	public void deleteFolder(String storagePath);

	/**
	 *
	 * @param storagePath
	 * @param foldersHistory
	 * @return the smallest numeric sub folder name under storagePath, 0 if there is none
	 */
	public int minFolderName(String storagePath, int foldersHistory);

	/**
	 *
	 * @param storageDir
	 * @param fileName
	 * @return whether the empty folder was created
	 */
	public boolean createEmptyFolder(String storageDir, String fileName);

}
