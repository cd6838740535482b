/*
 * Implements StorageHandler on the local file system. Path strings become java.io.File or java.nio
 * operations, and most writes, deletes and recursive listings are passed to FileUtil. One eagerly
 * built instance is shared through getInstance. Read-style methods log failures and return null,
 * and the create overloads log and swallow them, so callers check for null rather than catch
 * exceptions. The leaf-directory walk and defaultOU scan directories directly, so their results
 * follow the order in which listFiles returns entries.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.LocalDiskWriter;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskHandler implements StorageHandler {

	private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);

	public static final String ENTITY = "entity";
	public static final String Date = "Date:";
	/**
	 * Built when the class loads; the private constructor keeps this the only instance.
	 */
	private static LocalDiskHandler s_singleton = new LocalDiskHandler();
	public static final String YC_PUBLIC = "yc-public";
	public static final String NULL = "null";
	public static final String HYPHEN = "-";

	private LocalDiskHandler() {
	}

	public static LocalDiskHandler getInstance() {
		return s_singleton;
	}

	/**
	 * A valid licensee name wins. Otherwise the first subdirectory of the yc root, in listFiles
	 * order, that is not entity, not yc-public and not any case of null is taken: with entity/ and
	 * ou1/ under the root, ou1 is returned. A missing or non-directory root gives null. When no
	 * folder qualifies, the invalid licensee value is returned as it came.
	 */
	@Override
	public String defaultOU() {
		// 01 get OU from license file first. If valid then return
		String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
		if (StringUtil.isValid(licenseFileOU)) {
			return licenseFileOU;
		}

		// 02 if not valid, get OU from subfolder
		File ycrashDir = new File(ycRootDir());
		File[] childFiles = ycrashDir.listFiles();
		if (childFiles == null) {
			return null;
		}
		for (File childFile : childFiles) {
			// first directory that is not entity, null or yc-public
			if (childFile.isDirectory() && !childFile.getName().equals(ENTITY) && !childFile.getName().equalsIgnoreCase(NULL)
					&& !childFile.getName().equals(YC_PUBLIC)) {
				return childFile.getName();
			}
		}

		return licenseFileOU;
	}

	@Override
	public void getLeafDirectories(String parentDirString, List<String> allDirs) {
		// Collects File objects first and converts them to absolute paths afterwards; an exception
		// is logged and leaves allDirs with whatever was added before it.
		try {
			List<File> allDirsInFileFormat = new ArrayList<>();
			getLeafDirectories(new File(parentDirString), allDirsInFileFormat);

			for (File file : allDirsInFileFormat) {
				allDirs.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDirString + ", "+ ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Depth-first walk that records a directory when isLeafDirectory accepts it and still descends
	 * into it. An incident folder with an hd subfolder of only files is reported, and so is that
	 * hd folder, since all its children are files. Plain files add nothing.
	 */
	protected static void getLeafDirectories(File parentDir, List<File> allDirs) {
        if (parentDir.isDirectory()) {
        	if (isLeafDirectory(parentDir)) {
        		allDirs.add(parentDir);
        	}
        	File[] childFiles = parentDir.listFiles();
            for (File childFile : childFiles) {
            	getLeafDirectories(childFile, allDirs);
            }
        }
    }

	/**
	 * The first child that settles the question decides, in listFiles order. A child whose path
	 * text ends in hd or logs makes it a leaf, and any other subdirectory rules it out. Only files
	 * or no children count as a leaf. With [logs, data/] it is a leaf; with [data/, logs] it is
	 * not.
	 */
	private static boolean isLeafDirectory(File parentDir) {
		File[] childFiles = parentDir.listFiles();
		for (File childFile : childFiles) {
			// as soon as we find hd or logs, this is a leaf directory
			if (childFile.getAbsolutePath().endsWith("hd") || childFile.getAbsolutePath().endsWith("logs")) {
				return Boolean.TRUE;
			}
			// if one of the subfolder is not hd or logs then it can't be leaf directory
			else if (childFile.isDirectory()) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public List<String> read(String storagePath) {
		try {
			// Null comes back both for a missing path and for a read failure, so callers cannot
			// tell the two apart.
			if (!new File(storagePath).exists()) {
				s_logger.error(storagePath +" doesn't exist!");
				return null;
			}
			return FileUtil.readFileContents(storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", "+ ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public InputStream getStream(String storagePath) {
		try {
			File file = new File(storagePath);
			if (!file.exists()) {
				s_logger.error(storagePath +" doesn't exist!");
				return null;
			}
			// The caller owns the returned stream and must close it.
			return new FileInputStream(file);
		} catch (Exception e) {
			s_logger.error("Failed to get inputstream: " + storagePath + ", "+ ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * All three create overloads only log failures, so the caller gets no signal that nothing was
	 * written.
	 */
	@Override
	public void create(String storagePath, List<String> content) {
		try {
			FileUtil.writeReport(storagePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", "+ ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void create(String storagePath, File file) {
		try {
			FileUtil.write(storagePath, file);
		} catch (Exception e) {
			s_logger.error("Failed to wrrite: " + storagePath + ", "+ ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void create(String storagePath, InputStream is) {
		try {
			FileUtil.write(storagePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to write: " + storagePath + ", "+ ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public String separator() {
		return File.separator;
	}

	@Override
	public String ycRootDir() {
		return FileUtil.getYcrashDir();
	}

	@Override
	public String m3RootDir() {
		return FileUtil.getM3Dir();
	}

	@Override
	public boolean doesFileExist(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Same existence check as doesFileExist, so a plain file at folderPath also gives true.
	 */
	@Override
	public boolean doesFolderExist(String folderPath) {
		return doesFileExist(folderPath);
	}

	/**
	 * Unlike the create overloads there is no try block here, so anything FileUtil throws reaches
	 * the caller.
	 */
	@Override
	public void createOrAppend(String storagePath, List<String> content) {
		FileUtil.writeOrAppend(storagePath, content);

	}

	@Override
	public void delete(String storagePath) {
		FileUtil.delete(storagePath);
	}

	@Override
	public void listFilesRecursively(String storagePath, List<String> result) {
		FileUtil.listFilesRecursively(storagePath, result);
	}

	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		String[] fileNames = FileFilter.filterFiles(parentDir, filterToken);
		if (fileNames == null) {
			return null;
		}
		// Adds the separator only when it is missing, so a match a.log under "/data" or "/data/"
		// becomes "/data/a.log".
		parentDir = parentDir.endsWith(separator()) ? parentDir : parentDir + separator();
		List<String> completeFilePaths = new ArrayList<>(fileNames.length);
		for (String fileName : fileNames) {
			completeFilePaths.add(parentDir + fileName);
		}

		return completeFilePaths;
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		// Passes through unchanged to filterFiles, so the token is matched however
		// FileFilter.filterFiles matches it.
		return filterFiles(parentDir, filterToken);
	}

	@Override
	public List<String> listFiles(String storagePath) {
		return null;
	}

	@Override
	public void deleteFolder(String storagePath) {
		delete(storagePath);

	}

	/**
	 * Parses only subdirectory names that TextUtil accepts as numeric: subfolders 12, 3 and tmp
	 * give 3. A missing directory, no numeric names, or any exception such as a parse failure
	 * gives 0, so 0 also means none.
	 */
	@Override
	public int minFolderName(String storageDir, int foldersLength) {
		try {
			List<Integer> folderNames = new ArrayList<>();

			File directory = new File(storageDir);
			File[] subdirectories = directory.listFiles();

			if (subdirectories == null) {
				return 0;
			}

			for (File subdirectory : subdirectories) {
				if (subdirectory.isDirectory()) {

					if (TextUtil.isNumeric(subdirectory.getName())) {
						folderNames.add(Integer.parseInt(subdirectory.getName()));
					}
				}
			}

			if (folderNames.size() > 0) {
				// The size check above means orElseThrow is never reached.
				return folderNames.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
			}
		} catch (Exception e) {
			s_logger.info("Failed to get start date: " + ExceptionUtil.getDetails(e));
		}

		return 0;
	}

	@Override
	public boolean createEmptyFolder(String filePath, String bucketName) {
		try {
			// Each call builds a fresh LocalDiskWriter, and any exception from it turns into
			// false.
			StorageWriter writer = new LocalDiskWriter();
			return writer.createEmptyFolder(filePath, bucketName);
		} catch (Exception e) {
			s_logger.error("Failed to create an empty folder on local disk - " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public List<String> listingsFirstLevel(String storagePath) {
		try {
			// Keeps only immediate children that are directories, as path strings built from
			// Paths.get; an IOException gives null.
			return Files.list(Paths.get(storagePath)).filter(dir -> Files.isDirectory(dir)).map(Path::toString).collect(Collectors.toList());
		} catch (IOException e) {
			s_logger.error("Failed to get first level dirs on local disk - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

}
