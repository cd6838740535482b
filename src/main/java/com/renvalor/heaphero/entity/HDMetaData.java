/*
 * Builds, from one heap dump upload request, the dump's file names and a full set of local and
 * remote (s3) storage paths for the dump and what is derived from it: the compressed copy, the
 * JSON output, the index zip, the leak-suspect file, the metadata file and two progress files. It
 * also records flags and values read from request parameters and app settings. The request
 * constructor runs a fixed chain of compute steps, and each path is built from fields set by
 * earlier steps, so the order of that chain is load-bearing. The deprecated constructors start
 * from an existing local dump path instead and fill the remote paths by trying several strategies
 * in turn. The static reInitialize methods later rename the dump in place after it is converted or
 * reparsed.
 */
package com.renvalor.heaphero.entity;

import com.eat.exception.AnalysisException;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are mutable. Every path is a plain string that is set once by a constructor and can be
 * replaced through a setter. A setter never recomputes dependent paths, so changing hdFileName,
 * for example, leaves localFilePath and s3FilePath as they were.
 */
public class HDMetaData {
    private static final Logger s_logger = LogManager.getLogger(HDMetaData.class);

    /**
     * In the request constructor, localFilePath and localCompressedFilePath sit in the local eat
     * folder, and localJSONFilePath sits in the local superpower folder.
     */
    private String localFilePath;
    private String localJSONFilePath;
    private String localCompressedFilePath;
    private String localEclipseFilePath;
    private String localSuperPowerStoragePath;

    /**
     * These are the remote counterparts of the local paths above. The request constructor builds
     * them from s3StorageRootPath, and the deprecated constructor derives them from the local
     * paths through one of the initS3Paths strategies.
     */
    private String s3FilePath;
    private String s3JSONFilePath;
    private String s3CompressedFilePath;
    private String s3EclipseFilePath;

    /**
     * hdFileName is the sanitized dump name stored on disk. hdCompressedFileName is the name of
     * the compressed copy and defaults to hdFileName plus .zip. displayFileName is the compressed
     * name when the upload came compressed, otherwise hdFileName.
     */
    private String hdFileName;
    private String hdCompressedFileName;
    private String displayFileName;

    private String localIndexFilePath;
    private String s3IndexFilePath;

    private String s3HDMetaDataFilePath;
    private String localHDMetaDataFilePath;

    /**
     * Root directory that ends in hd plus a separator. The eat and superpower folders and the
     * metadata file are all placed under it.
     */
    private String localStorageRootPath;

    private String localEATFolderPath;
    private String s3EATFolderPath;
    private String s3StorageRootPath;
    private String s3SuperPowerStoragePath;
    private String localLeakSuspectFilePath;
    private String s3LeakSuspectFilePath;
    /**
     * Set by buildRequestForYCStoragePath and passed back into it on later calls. It stays null
     * when the request constructor runs under HEAP_HERO, because that path never calls the
     * builder.
     */
    private String timestamp;

    /**
     * A non-null value makes computeHDFileName treat the uploaded name as the compressed file and
     * derive a separate .hprof name.
     */
    private ContentEncoding contentEncoding;

    private boolean isMultipartRequest;
    private boolean isWebRequest;
    private boolean isAndroidDump;
    private boolean isPhdReparsed;
    private boolean isRemoteLocation;
    private boolean isCoolToolsRequest;

    private String timezoneId;
    private String timezone;

    /**
     * Each progress file lives in either the remote or the local folder, depending on whether the
     * request's StoreMan reports remote storage.
     */
    private String eatBgProgressFilePath;
    private String spBgProgressFilePath;

    private boolean isAPIPerformanceReportRequested;
    private boolean isParallelParsing;
    private boolean isOnlyTroubleshootingReport;
    private boolean isOnlyPerformanceReport;

    /**
     * Stays 0 when the fileSize parameter is absent. totalChunks and chunkSequence likewise stay 0
     * when their parameters are absent.
     */
    private long hdFileSize;
    private String contentRange;
    private int totalChunks;
    private int chunkSequence;
    private String apiKey;

    /**
     * Incident values read from the request by computeYCIncidentData. Each one is only read when
     * it is still unset.
     */
    private String appNameForYCIncidentName;
    private String ycIncidentTag;
    private String ycDevice;
    private boolean isYcrashReport;
    private String ycOU;
    /**
     * discardRatio and discardPattern are only ever set through their setters; no constructor
     * assigns them.
     */
    private String discardRatio;
    private String discardPattern;

    private HDFilesStorageStatus hdFilesRemoteStatus;

    /**
     * The Eclipse-related local paths are never computed by any constructor and are filled only
     * through setters.
     */
    private String localEclipseLeakSuspectsFilePath;
    private String localEclipseTopComponentsFilePath;
    private String localEclipseSystemOverviewFilePath;

    public static final String ZIP_EXTENISION = ".zip";
    public static final String JSON_EXTENSION = ".json";
    /**
     * Length of ".json", which is 5. displayName passes it along with the extension when it strips
     * the extension from the JSON file name.
     */
    public static final int JSON_EXTENSION_LEN = JSON_EXTENSION.length();
    public static final String API_PERFORMANCE_REPORT = "performanceReport";
    public static final String FILE_SIZE = "fileSize";
    public static final String CHUNK_SEQUENCE = "chunkSequence";
    public static final String TOTAL_CHUNKS = "totalChunks";
    /**
     * Returned by displayName when neither the local dump path nor the JSON path is usable, or
     * when deriving the name fails.
     */
    public static final String DEFAULT_FILE_NAME = "n/a";

    /**
     * Leaves every path null, every flag false and every number 0.
     */
    public HDMetaData() {
    }

    /**
     * Sets only the content encoding; every path stays null until a setter assigns it.
     */
    public HDMetaData(ContentEncoding ce) {
        this.contentEncoding = ce;
    }

    /**
     * Main constructor. It reads everything from the upload request. The compute calls below must
     * keep their relative order, because most of them read fields written by earlier ones.
     */
    public HDMetaData(HttpServletRequest request) {
        // App is read once here and passed to the path steps. getTimeStamp and getCurrentTimeStamp
        // read App.getApp() again on their own.
        App app = App.getApp();
        // computeRequestType must run before computeTimezone and getTimeStamp, since both branch
        // on isWebRequest.
        computeApiKey(request);
        computeRequestType(request);
        // The encoding has to be known before computeHDFileName, which names the file differently
        // when the upload is compressed. getHDRandomFileName may also switch a Z encoding to ZIP
        // on this field.
        computeContentEncoding(request);
        computeContentRange(request);
        computeChunkData(request);
        // hdFileName must exist before the local root is computed, because under HEAP_HERO
        // getTimeStamp puts the file name into the root directory.
        computeHDFileName(request, app);
        computeHDFileSize(request);
        // timezoneId is set here, before the storage roots, because buildRequestForYCStoragePath
        // passes it to CalendarIncidentBuilder.getTimestamp.
        computeTimezone(request);
        computeYCIncidentData(request);
        computeLocalStoragePathRoot(request, app); // initializes the local storage directory path
        computeS3StorageRootPath(request, app); // initializes the S3 storage directory path
        computeLocalEATFolderPath(app); // initializes the local eat directory path
        computeLocalSuperPowerStoragePath(app, request); // initializes the local superpower directory path
        computeLocalFilePath(); // initializes the local storage path of heap dump
        computeLocalJSONFilePath(app, request); // initializes the local storage path of JSON file which is converted from
                                                // Heap Dump
        computeLocalIndexFilePath(); // initializes the local storage path of the index file generated from heap dump
        computeLocalHDMetaDataFilePath(app); // initializes the local storage path of heap dump metadata

        // Reads localEATFolderPath, so it must stay after computeLocalEATFolderPath.
        computeLocalLeakSuspectFilePath();

        computeS3EATFolderPath(app, request); // initializes the S3 eat directory path
        computeS3SuperPowerStoragePath(app, request); // initializes the S3 superpower directory path
        computeS3FilePath(); // initializes the storage path of heap dump in S3
        computeS3JSONFilePath(app); // initializes the storage path of JSON file in S3
        // Both progress paths choose between a local and a remote folder. They therefore need the
        // local and s3 eat and superpower folders to be computed first.
        computeEATBgProgressPath(request); // initializes the filepath to store the background EAT process progress
        computeSuperPowerBgProgressPath(request); // initializes the filepath to store the background SuperPower process
                                                  // progress
        this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
        // computeS3IndexFilePath and computeS3LeakSuspectFilePath read s3EATFolderPath;
        // computeS3HDMetaDataFilePath reads s3StorageRootPath.
        computeS3IndexFilePath(); // initializes the storage path of index file in S3
        computeS3HDMetaDataFilePath(); // initializes the storage path of heap dump metadata in S3
        computeS3LeakSuspectFilePath();

        // The remaining flags come only from request parameters and settings, so they do not
        // depend on any path.
        computeAPIPerformanceReportRequested(request);
        computeParallelParsing(request);
        computeOnlyTroubleshootingReport(request);
        computeOnlyPerformanceReport(request);
        computeCoolToolsRequest(request);
    }

    /**
     * Returns the given instance's hdFileName, or null when the argument is null.
     */
    private String getCompressedHDFileName(HDMetaData hdMetaData) {
        if (hdMetaData != null) {
            return hdMetaData.getHDFileName();
        }
        return null;
    }

    /**
     * Rebuilds the layout around a dump that is already on disk. For localFilePath /up/dump.hprof,
     * this gives compressed /up/dump.hprof.zip, root /up/hd/, superpower /up/hd/superpower/,
     * metadata /up/hd/hd-metadata.json, eat /up/hd/eat/ and index /up/hd/eat/index.zip. The remote
     * index, metadata and eat paths stay null in this constructor. An invalid path returns at once
     * and leaves every field unset.
     */
    @Deprecated
    public HDMetaData(String localFilePath, HttpServletRequest request) {
        if (!StringUtil.isValid(localFilePath)) {
            return;
        }
        this.localFilePath = localFilePath;
        Path hdAbsoluteFilePath = Paths.get(localFilePath).toAbsolutePath();
        // Built from the absolute form, so the compressed path and the root are absolute even when
        // localFilePath, which is stored as given, is relative.
        this.localCompressedFilePath = hdAbsoluteFilePath + ZIP_EXTENISION;
        // the dump's report folder "hd" beside it, laid out as the request constructor's
        // (hd-metadata.json, superpower/hd-api-response.json): the folder its share link names
        this.localStorageRootPath = hdAbsoluteFilePath.getParent() + File.separator + "hd" + File.separator;
        this.localSuperPowerStoragePath = this.localStorageRootPath + "superpower" + File.separator;
        this.localHDMetaDataFilePath = this.localStorageRootPath + "hd-metadata.json";
        this.localJSONFilePath = this.localSuperPowerStoragePath + YCrashDataType.HEAP_DUMP.fileName();
        // the report folder's troubleshooting folder "eat": the dump under its own name, the engine's index files
        this.hdFileName = hdAbsoluteFilePath.getFileName().toString();
        this.localEATFolderPath = this.localStorageRootPath + "eat" + File.separator;
        this.localIndexFilePath = this.localEATFolderPath + "index.zip";
        // HEAP_HERO skips the request-based strategies and maps the local paths straight to remote
        // ones.
        if (App.getApp() == App.HEAP_HERO) {
            initS3PathsDefault();
            s_logger.info("HH PE: initialized remote storage paths successfullly from defaults");
            return;
        }
        // Each strategy reports failure by returning false rather than throwing, so the chain
        // moves on from WWW to StoreMan to the defaults.
        boolean isSuccess = initS3PathsFromWWW(request);
        if (isSuccess) {
            s_logger.info("initialized remote storage paths successfullly from WWW");
            return;
        }
        isSuccess = initS3PathsFromStoreMan(request);
        if (isSuccess) {
            s_logger.info("initialized remote storage paths successfullly from StoreMan");
            return;
        }
        // This is the only remaining fall back option
        initS3PathsDefault();
        s_logger.info("initialized remote storage paths successfullly from defaults");
    }

    /**
     * Sets only the three given paths. Names, roots and every other path stay null.
     */
    @Deprecated
    public HDMetaData(String compressedFilePath, String localFilePath, String s3FilePath) {
        this.localCompressedFilePath = compressedFilePath;
        this.s3FilePath = s3FilePath;
        this.localFilePath = localFilePath;
    }

    /**
     * Asks the local disk handler for a WhereWhenWho built from the directory that holds
     * localFilePath, then asks the request's StoreMan for the RCA storage directory of that
     * WhereWhenWho. It returns false when no WhereWhenWho is found or when any step throws,
     * including a null localFilePath.
     */
    public boolean initS3PathsFromWWW(HttpServletRequest request) {
        try {
            String storageLocalDir = new File(this.localFilePath).getParent();
            WhereWhenWho www = StoreMan.getLocalDisk().generateWWW(storageLocalDir, false);
            if (www == null) {
                return Boolean.FALSE;
            }
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(www, Workflow.RCA, false, false);
            return initS3PathsFromStoreDir(storageRemoteDir);
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsFromWWW: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Maps each local path to a remote one through StorageUtil.buildS3FilePath. If one call
     * throws, the fields assigned before it keep their new values and the method returns false.
     */
    public boolean initS3PathsDefault() {
        try {
            this.s3FilePath = StorageUtil.buildS3FilePath(this.localFilePath);
            this.s3JSONFilePath = StorageUtil.buildS3FilePath(this.localJSONFilePath);
            this.s3CompressedFilePath = StorageUtil.buildS3FilePath(this.localCompressedFilePath);
            this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsDefault: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Lets the request's StoreMan compute the RCA storage directory directly from the request,
     * without a WhereWhenWho.
     */
    public boolean initS3PathsFromStoreMan(HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(request, Workflow.RCA);
            return initS3PathsFromStoreDir(storageRemoteDir);
        } catch (Exception e) {
            s_logger.error("Failed to compute initS3PathsFromStoreMan: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Each remote path is the remote directory followed by the base name of its local counterpart.
     * With directory a/b/ and local /up/dump.hprof, the result is a/b/dump.hprof. The directory is
     * joined without adding a separator, so it must already end with one.
     */
    public boolean initS3PathsFromStoreDir(StringBuilder storageRemoteDir) {
        if (storageRemoteDir == null) {
            return Boolean.FALSE;
        }
        this.s3FilePath = storageRemoteDir + new File(this.localFilePath).getName();
        this.s3JSONFilePath = storageRemoteDir + new File(this.localJSONFilePath).getName();
        this.s3CompressedFilePath = storageRemoteDir + new File(this.localCompressedFilePath).getName();
        // The Eclipse path is only rewritten when it already has a value; otherwise it stays null.
        this.s3EclipseFilePath = this.s3EclipseFilePath != null
                ? storageRemoteDir + new File(this.localEclipseFilePath).getName()
                : null;
        return Boolean.TRUE;
    }

    /**
     * Prefers the base name of localFilePath. If that name contains "--", it is passed through
     * ParserUtil.plough with that delimiter. Without a local dump path, the JSON file's base name
     * gets the same treatment and then loses its trailing .json.
     */
    public String displayName() {
        try {
            String fileName = null;
            if (StringUtil.isValid(this.localFilePath)) {
                fileName = new File(localFilePath).getName();
                return fileName.contains("--")
                        ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN)
                        : fileName;
            }

            // Neither path is usable, so the fixed placeholder is returned.
            if (!StringUtil.isValid(this.localJSONFilePath)) {
                return DEFAULT_FILE_NAME;
            }

            fileName = new File(localJSONFilePath).getName();
            String jsonFileName = fileName.contains("--")
                    ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN)
                    : fileName;
            return ParserUtil.ploughBeforeLastIndex(jsonFileName, HDMetaData.JSON_EXTENSION,
                    HDMetaData.JSON_EXTENSION_LEN);
        } catch (Exception e) {
            // Any failure while deriving the name falls through to DEFAULT_FILE_NAME instead of
            // propagating.
            s_logger.error("Failed to compute oriignal file name: " + ExceptionUtil.getDetails(e));
        }
        return DEFAULT_FILE_NAME;
    }

    @Override
    public String toString() {
        // Lists only path fields and the remote storage status. Names, flags and request values
        // are left out of the log text.
        return "HDMetaData [localFilePath=" + localFilePath + ", localJSONFilePath=" + localJSONFilePath
                + ", localCompressedFilePath=" + localCompressedFilePath + ", "
                + "localEclipseFilePath=" + localEclipseFilePath + ", "
                + "s3FilePath=" + s3FilePath
                + ", s3JSONFilePath=" + s3JSONFilePath + ", s3CompressedFilePath=" + s3CompressedFilePath
                + ", s3EclipseFilePath=" + s3EclipseFilePath + ", "
                + "hdFilesRemoteStatus=" + hdFilesRemoteStatus
                + ", localEclipseLeakSuspectsFilePath=" + localEclipseLeakSuspectsFilePath
                + ", localEclipseTopComponentsFilePath=" + localEclipseTopComponentsFilePath
                + ", localEclipseSystemOverviewFilePath=" + localEclipseSystemOverviewFilePath + "]";
    }

    /**
     * Derives hdFileName, hdCompressedFileName and displayFileName. For an uncompressed upload
     * named dump.hprof, these come out as dump.hprof, dump.hprof.zip and dump.hprof. When the
     * upload is compressed and the app is not HEAP_HERO, dump.gz becomes hdFileName dump.hprof,
     * and the compressed name becomes dump.hprof. followed by the encoding's fileExtension().
     */
    private void computeHDFileName(HttpServletRequest request, App app) {
        s_logger.info("Computing HD file name...");
        String fileName = getFileName(request);
        // For a compressed upload, the uploaded name is kept as the compressed name, and the
        // stored dump name swaps its last extension for .hprof. A name without a dot, such as
        // dump, gets .hprof appended.
        if (this.contentEncoding != null) {
            hdCompressedFileName = fileName;
            int lastIndx = fileName.lastIndexOf(".");
            fileName = (lastIndx != -1 ? (fileName.substring(0, lastIndx) + ".hprof") : (fileName + ".hprof"));
        }
        // Splitting at the last dot and joining again returns the same name when there is a dot.
        // Without a dot, it appends .hprof. The compressed name is then rebuilt from the final
        // dump name, or cleared when the upload is uncompressed.
        if (App.HEAP_HERO != app && !AppOffering.isCoolToolsRequest(request)) {
            String originalExtension = ".hprof";
            int lastIndx = fileName.lastIndexOf(".");
            if (lastIndx != -1) {
                originalExtension = fileName.substring(lastIndx, fileName.length());
                fileName = fileName.substring(0, lastIndx);
            }
            fileName = fileName + originalExtension;
            hdCompressedFileName = (contentEncoding != null ? (fileName + "." + contentEncoding.fileExtension()) : null);
        }
        this.hdFileName = fileName;
        // displayFileName is chosen before the .zip default is filled in, so an uncompressed
        // upload shows its own name rather than the zip name.
        this.displayFileName = !StringUtil.isValid(this.hdCompressedFileName) ? fileName : this.hdCompressedFileName;
        this.hdCompressedFileName = !StringUtil.isValid(this.hdCompressedFileName) ? (fileName + ZIP_EXTENISION)
                : this.hdCompressedFileName;
        s_logger.info("Computed HD file name - " + this.hdFileName);
        s_logger.info("Computed display file name - " + this.displayFileName);
        s_logger.info("Computed compressed file name - " + this.hdCompressedFileName);
    }

    /**
     * A fileSize value that is not a valid long throws NumberFormatException. Nothing here catches
     * it, so construction fails.
     */
    private void computeHDFileSize(HttpServletRequest request) {
        String sizeStr = request.getParameter(FILE_SIZE);
        if (StringUtil.isValid(sizeStr)) {
            hdFileSize = Long.valueOf(sizeStr);
            return;
        }
        hdFileSize = 0;
    }

    /**
     * Without a timezoneId parameter, non-web requests fall back to the server's zone id,
     * base64-encoded; web requests keep the empty or null value. timezone takes the parameter when
     * it is present, otherwise GCAPIServlet.getTimeZone().
     */
    private void computeTimezone(HttpServletRequest request) {

        timezoneId = request.getParameter("timezoneId");
        if (!StringUtil.isValid(timezoneId)){
            if(!isWebRequest) {            
                timezoneId = CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId());
            }
        }

        // In the request constructor the timezone field is still null at this point, so the branch
        // is taken. The local variable inside shadows the field.
        if (!StringUtil.isValid(timezone)){
            String timezone = request.getParameter("timezone");
            
            this.timezone = StringUtil.isValid(timezone)?timezone:GCAPIServlet.getTimeZone();
        }
    }

    /**
     * Each incident value is read only while it is unset, so a value that is already present is
     * never overwritten from the request.
     */
    private void computeYCIncidentData(HttpServletRequest request) {
        if (!StringUtil.isValid(appNameForYCIncidentName)) {
            appNameForYCIncidentName = request.getParameter("appName");
        }
        if (!StringUtil.isValid(ycIncidentTag)) {
            ycIncidentTag = request.getParameter("tags");
        }
        if (!StringUtil.isValid(ycDevice)) {
            ycDevice = CalendarIncidentBuilder.getDevice(request);
        }
        if (!isYcrashReport) {
            isYcrashReport = AppOffering.isYCrashReport(request);
        }
        if(!StringUtil.isValid(ycOU)) {
            ycOU = YCReceiverServlet.computeOU(request);
        }
    }

    /**
     * Outside HEAP_HERO, the root comes from a local-disk StoreMan fed with a child request (see
     * buildRequestForYCStoragePath). Under HEAP_HERO, it is the dated upload directory followed by
     * the timestamp segment. Later HEAP_HERO steps put FileUtil.getUploadDirAbsFilePath() and a
     * separator in front of this value.
     */
    private void computeLocalStoragePathRoot(HttpServletRequest request, App app) { // root storage directory ending in hd/
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
            StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);
            ycStoragePath.append("hd").append(storeMan.separator()); // appends hd/
            this.localStorageRootPath = ycStoragePath.toString();
            return;
        }
        // Uses Calendar.getInstance(), so the date part follows the server's default time zone.
        String archivedPath = StorageUtil.getLocalUploadDir(Calendar.getInstance());
        StringBuilder pathBuilder = new StringBuilder(archivedPath);
        pathBuilder
                .append(getTimeStamp(request, hdFileName))
                .append("hd").append(File.separator); // appends hd/
        this.localStorageRootPath = pathBuilder.toString();
    }

    /**
     * Returns the local root followed by eat and the platform separator.
     */
    private String getEATStoragePath() { // <local storage root>/eat/
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(this.localStorageRootPath).append("eat")
                .append(File.separator);
        return pathBuilder.toString();
    }

    /**
     * Outside HEAP_HERO, the folder is root/eat/. Under HEAP_HERO, the absolute upload directory
     * is placed in front: upload dir /data/up with root x/hd/ gives /data/up/x/hd/eat/.
     */
    private void computeLocalEATFolderPath(App app) {
        StringBuilder eatStoragePathBuilder = new StringBuilder();
        eatStoragePathBuilder.append(this.localStorageRootPath).append("eat")
                .append(File.separator); // ts/hd/eat/
        if (App.HEAP_HERO != app) {
            this.localEATFolderPath = eatStoragePathBuilder.toString();
            return;
        }
        StringBuilder pathBuilder = new StringBuilder();
        String uploadDir = FileUtil.getUploadDirAbsFilePath();
        pathBuilder.append(uploadDir).append(File.separator).append(eatStoragePathBuilder);
        this.localEATFolderPath = pathBuilder.toString();
    }

    /**
     * Chooses the remote eat folder when the request's StoreMan stores remotely, otherwise the
     * local one. It leaves the progress path null when the chosen folder is not valid.
     */
    private void computeEATBgProgressPath(HttpServletRequest request) {
        StoreMan storeMan = StoreMan.getInstance(request);
        boolean isRemote = storeMan.isRemoteStorage();
        String eatFolderPath = isRemote ? this.s3EATFolderPath : this.localEATFolderPath;
        if (!StringUtil.isValid(eatFolderPath)) {
            this.eatBgProgressFilePath = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(eatFolderPath).append("hd-eat-bg-progress.txt");
        this.eatBgProgressFilePath = sb.toString();
    }

    /**
     * Follows the same choice for the superpower folder. The path is null when the folder chosen
     * for the current storage type is not valid.
     */
    private void computeSuperPowerBgProgressPath(HttpServletRequest request) {
        StoreMan storeMan = StoreMan.getInstance(request);
        boolean isRemote = storeMan.isRemoteStorage();
        String spFolderPath = isRemote ? this.s3SuperPowerStoragePath : this.localSuperPowerStoragePath;
        if (!StringUtil.isValid(spFolderPath)) {
            this.spBgProgressFilePath = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(spFolderPath).append("hd-superpower-bg-progress.txt");
        this.spBgProgressFilePath = sb.toString();
    }

    /**
     * Under HEAP_HERO, the absolute upload directory is placed in front of the root, the same way
     * the local eat and superpower folders are built.
     */
    private void computeLocalHDMetaDataFilePath(App app) {
        StringBuilder pathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            pathBuilder.append(this.localStorageRootPath).append("hd-metadata.json"); // ts/hd/hd-metadata.json
            this.localHDMetaDataFilePath = pathBuilder.toString();
            return;
        }
        String uploadDir = FileUtil.getUploadDirAbsFilePath();
        pathBuilder.append(uploadDir).append(File.separator).append(this.localStorageRootPath)
                .append("hd-metadata.json"); // ts/hd/hd-metadata.json
        this.localHDMetaDataFilePath = pathBuilder.toString();
    }

    /**
     * Depends on localEATFolderPath already ending in a separator, since the file name is appended
     * directly.
     */
    private void computeLocalIndexFilePath() {
        StringBuilder indexFileBuilder = new StringBuilder();
        indexFileBuilder.append(this.localEATFolderPath).append("index.zip"); // ts/hd/eat/index.zip
        this.localIndexFilePath = indexFileBuilder.toString();
    }

    private void computeLocalLeakSuspectFilePath() {
        StringBuilder leakSuspectFileBuilder = new StringBuilder();
        leakSuspectFileBuilder.append(this.localEATFolderPath).append("leak-suspect.json"); // ts/hd/eat/leak-suspect.json
        this.localLeakSuspectFilePath = leakSuspectFileBuilder.toString();
    }

    /**
     * The dump is stored under hdFileName inside the eat folder. The compressed copy goes either
     * under hdCompressedFileName or, when that is unset, under hdFileName plus .zip.
     */
    private void computeLocalFilePath() {
        StringBuilder hdFilePathBuilder = new StringBuilder();
        hdFilePathBuilder.append(this.localEATFolderPath).append(this.hdFileName); // ts/hd/eat/hd.hprof

        this.localFilePath = hdFilePathBuilder.toString();

        hdFilePathBuilder = new StringBuilder();
        // After computeHDFileName has defaulted the compressed name to hdFileName plus .zip, both
        // branches produce the same path.
        if (!StringUtil.isValid(this.hdCompressedFileName)) {
            hdFilePathBuilder.append(this.localEATFolderPath).append(this.hdFileName).append(ZIP_EXTENISION); // ts/hd/eat/hd.hprof.zip
            this.localCompressedFilePath = hdFilePathBuilder.toString();
            return;
        }

        hdFilePathBuilder.append(this.localEATFolderPath).append(hdCompressedFileName); // ts/hd/eat/hd.hprof.gz
        this.localCompressedFilePath = hdFilePathBuilder.toString();
    }

    /**
     * Both branches give the superpower folder followed by the HEAP_DUMP file name. The request
     * parameter plays no part in the result.
     */
    private void computeLocalJSONFilePath(App app, HttpServletRequest request) {
        StringBuilder jsonFilePathBuilder = new StringBuilder();
        if(App.HEAP_HERO != app) {
            jsonFilePathBuilder.append(this.localSuperPowerStoragePath)
            .append(YCrashDataType.HEAP_DUMP.fileName());
     this.localJSONFilePath = jsonFilePathBuilder.toString();
     return;
        }
        jsonFilePathBuilder.append(this.localSuperPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
        this.localJSONFilePath = jsonFilePathBuilder.toString();
    }

    /**
     * Outside HEAP_HERO, the remote root uses the request's StoreMan and a second child request,
     * which reuses the timestamp stored by the first. Under HEAP_HERO, it copies the local root
     * with backslashes turned into slashes: a\b\hd\ becomes a/b/hd/.
     */
    private void computeS3StorageRootPath(HttpServletRequest request, App app) { // root storage directory ending in hd/
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder ycStoragePath = getYCStoragePath(request, storeMan);
            ycStoragePath.append("hd").append(storeMan.separator()); // appends hd/
            this.s3StorageRootPath = ycStoragePath.toString();
            return;
        }
        String localStorageRootPath = this.localStorageRootPath;
        this.s3StorageRootPath = localStorageRootPath.replace("\\", "/");
    }

    /**
     * No separator is added, so this relies on s3StorageRootPath ending in one, as both branches
     * of computeS3StorageRootPath ensure.
     */
    private void computeS3HDMetaDataFilePath() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(this.s3StorageRootPath).append("hd-metadata.json");
        this.s3HDMetaDataFilePath = pathBuilder.toString();
    }

    /**
     * Outside HEAP_HERO, the folder name is followed by the separator of the request's StoreMan.
     * Under HEAP_HERO, the absolute upload directory is placed in front and File.separator is
     * used.
     */
    private void computeLocalSuperPowerStoragePath(App app, HttpServletRequest request) { // <root>/superpower/

        StringBuilder pathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            pathBuilder.append(this.localStorageRootPath).append("superpower")
                    .append(storeMan.separator()); // ts/hd/superpower/
            this.localSuperPowerStoragePath = pathBuilder.toString();
            return;
        }
        String uploadDir = FileUtil.getUploadDirAbsFilePath();
        pathBuilder.append(uploadDir) // upload dir
                .append(File.separator).append(this.localStorageRootPath) // ts/hd/
                .append("superpower").append(File.separator); // ts/hd/superpower/
        this.localSuperPowerStoragePath = pathBuilder.toString();
    }

    /**
     * Under HEAP_HERO, the remote folder always ends in a forward slash, whatever the platform
     * separator is.
     */
    private void computeS3SuperPowerStoragePath(App app, HttpServletRequest request) {
        
        StringBuilder pathBuilder = new StringBuilder();
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            pathBuilder.append(this.s3StorageRootPath).append("superpower").append(storeMan.separator());
            this.s3SuperPowerStoragePath = pathBuilder.toString();
            return;
        }
        pathBuilder.append(this.s3StorageRootPath).append("superpower").append("/");
        this.s3SuperPowerStoragePath = pathBuilder.toString();
    }

    /**
     * Under HEAP_HERO, backslashes in the root are turned into slashes and the folder ends in a
     * forward slash. Otherwise the StoreMan separator is used.
     */
    private void computeS3EATFolderPath(App app, HttpServletRequest request) {

        StringBuilder pathBuilder = new StringBuilder();
        String s3StorageRootPath = this.s3StorageRootPath;
        if (App.HEAP_HERO != app) {
            StoreMan storeMan = StoreMan.getInstance(request);
            pathBuilder.append(s3StorageRootPath)
                    .append("eat").append(storeMan.separator()); // <root>/hd/eat/
            this.s3EATFolderPath = pathBuilder.toString();
            return;
        }
        pathBuilder.append(s3StorageRootPath.replace("\\", "/")).append("eat")
                .append("/");
        this.s3EATFolderPath = pathBuilder.toString();
    }

    /**
     * The index and leak-suspect remote files sit directly inside the remote eat folder, mirroring
     * their local layout.
     */
    private void computeS3IndexFilePath() {
        StringBuilder indexFileBuilder = new StringBuilder();
        indexFileBuilder.append(this.s3EATFolderPath).append("index.zip"); // eatfolder/index.zip
        this.s3IndexFilePath = indexFileBuilder.toString();
    }

    private void computeS3LeakSuspectFilePath() {
        StringBuilder leakSuspectFileBuilder = new StringBuilder();
        leakSuspectFileBuilder.append(this.s3EATFolderPath).append("leak-suspect.json"); // eatfolder/leak-suspect.json
        this.s3LeakSuspectFilePath = leakSuspectFileBuilder.toString();
    }

    /**
     * Mirrors computeLocalFilePath on the remote side. The difference is that, without a
     * compressed name, the compressed path is the remote dump path plus .zip.
     */
    private void computeS3FilePath() {
        StringBuilder hdFilePathBuilder = new StringBuilder();
        hdFilePathBuilder.append(this.s3EATFolderPath).append(this.hdFileName); // <root>/hd/eat/hd.hprof

        this.s3FilePath = hdFilePathBuilder.toString();

        hdFilePathBuilder = new StringBuilder();
        if (!StringUtil.isValid(this.hdCompressedFileName)) {
            hdFilePathBuilder.append(this.s3FilePath).append(ZIP_EXTENISION); // .zip in the end
            this.s3CompressedFilePath = hdFilePathBuilder.toString();
            return;
        }

        hdFilePathBuilder.append(this.s3EATFolderPath).append(hdCompressedFileName); // <root>/hd/eat/hd.hprof.gz
        this.s3CompressedFilePath = hdFilePathBuilder.toString();
    }

    /**
     * Under HEAP_HERO, backslashes are turned into slashes before the HEAP_DUMP file name is
     * appended.
     */
    private void computeS3JSONFilePath(App app) {
        StringBuilder jsonFilePathBuilder = new StringBuilder();
        String superPowerStoragePath = this.s3SuperPowerStoragePath;
        if (App.HEAP_HERO != app) {
            jsonFilePathBuilder.append(superPowerStoragePath).append(YCrashDataType.HEAP_DUMP.fileName());
            this.s3JSONFilePath = jsonFilePathBuilder.toString();
            return;
        }
        jsonFilePathBuilder.append(superPowerStoragePath.replace("\\", "/"))
                .append(YCrashDataType.HEAP_DUMP.fileName());
        this.s3JSONFilePath = jsonFilePathBuilder.toString();
    }

    /**
     * Builds the directory segment that goes under the upload directory. It takes the part of ts
     * after the first T, so ts ending in T10-05-07 gives 10-05-07 followed by a separator. Under
     * HEAP_HERO, the sanitized dump name and StorageUtil.FILE_DELIMITER come first.
     */
    public String getTimeStamp(HttpServletRequest request, String hdFileName) {
        StringBuilder tsBuider = new StringBuilder();
        try {
            String ts = request.getParameter("ts");
            // Only non-web requests get a generated timestamp when ts is missing.
            if (!StringUtil.isValid(ts)) {
                if (!isWebRequest) { // HH PE
                    ts = getCurrentTimeStamp();
                }
            }
            // A ts without a T makes the index 1 lookup throw. That is caught below, and the
            // builder is returned still empty.
            String time = ts != null ? toPathSegment(ts.split("T")[1]) : null;
            App app = App.getApp();
            // Under HEAP_HERO, prefixing the sanitized dump name gives each upload its own
            // directory even when two share the same second.
            if (app == App.HEAP_HERO) { // Append heap dump file name
                tsBuider.append(TextUtil.removeNonAlphanumeric(hdFileName))
                        .append(StorageUtil.FILE_DELIMITER);
            }
            tsBuider.append(time).append(File.separator);
        } catch (Exception e) {
            s_logger.error("Failed to append timestamp directory in storage path - " + ExceptionUtil.getDetails(e));
        }
        return tsBuider.toString();
    }

    /**
     * Removes slashes, backslashes and the platform separator, then removes ".." until none
     * remains. 10-05/../07 becomes 10-05..07 and then 10-0507, so the value cannot climb out of
     * its directory. Null returns null.
     */
    private static String toPathSegment(String value) {
        if (value == null) {
            return null;
        }
        String segment = value.replace("/", "").replace("\\", "").replace(File.separator, "");
        while (segment.contains("..")) {
            segment = segment.replace("..", "");
        }
        return segment;
    }

    /**
     * Produces year-month-dayThour-minute-second from the default-zone calendar, with each field
     * padded to two digits. Calendar.MONTH counts from 0, so 1 is added.
     */
    public static String getCurrentTimeStamp() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        StringBuilder tsBuilder = new StringBuilder();
        tsBuilder
                .append(year).append("-")
                .append(month >= 10 ? month : "0" + month).append("-")
                .append(day >= 10 ? day : "0" + day)
                .append("T")
                .append(hour >= 10 ? hour : "0" + hour)
                .append("-").append(minute >= 10 ? minute : "0" + minute)
                .append("-").append(second >= 10 ? second : "0" + second);
        App app = App.getApp();
        // Under HEAP_HERO, milliseconds are appended after a dash and padded: 5 becomes 005, 42
        // becomes 042, and 123 stays 123.
        if (app == App.HEAP_HERO) {
            int millis = now.get(Calendar.MILLISECOND);
            String ms = null;
            if (millis < 1) {
                ms = "000" + String.valueOf(millis);
            } else if (millis < 10) {
                ms = "00" + String.valueOf(millis);
            } else if (millis < 100) {
                ms = "0" + String.valueOf(millis);
            } else {
                ms = String.valueOf(millis);
            }
            tsBuilder.append("-").append(ms);
        }
        return tsBuilder.toString();
    }

    /**
     * Delegates the RCA storage directory to the given StoreMan, passing a child request that
     * carries the timestamp, device, data type and API key.
     */
    private StringBuilder getYCStoragePath(HttpServletRequest request, StoreMan storeMan) {
        MockHttpServletRequest mockRequest = buildRequestForYCStoragePath(request);
        StringBuilder storageDir = storeMan.computeStorageDir(mockRequest, Workflow.RCA);
        return storageDir;
    }

    /**
     * The child request carries ts, de, dt=hd and apiKey, plus the organisation that CloudUtil
     * copies over. The computed timestamp is saved in this.timestamp, so a later call passes it
     * back in. Each call replaces the childRequest attribute on the original request.
     */
    public MockHttpServletRequest buildRequestForYCStoragePath(HttpServletRequest request) {
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        String ts = CalendarIncidentBuilder.getTimestamp(request, this.timestamp, this.timezoneId);
        this.timestamp = ts;
        childRequest.setParameter("ts", ts);
        childRequest.setParameter("de",
                CalendarIncidentBuilder.getDevice(request));
        childRequest.setParameter("dt", "hd");
        childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
        request.setAttribute("childRequest", childRequest);
        CloudUtil.setOrgInChildRequest(request, childRequest);
        return childRequest;
    }

    /**
     * Failure is rethrown as AnalysisException, which aborts the constructor before any name or
     * path is computed.
     */
    private void computeContentEncoding(HttpServletRequest request) {
        try {
            this.contentEncoding = PayloadReaderOne.getContentEncoding(request, null);
        } catch (Exception e) {
            s_logger.error("Failed to get content encoding of heap dump - " + ExceptionUtil.getDetails(e));
            throw new AnalysisException(e.getMessage());
        }
    }

    /**
     * The header is null when the request does not send Content-Range.
     */
    private void computeContentRange(HttpServletRequest request) {
        try {
            this.contentRange = request.getHeader("Content-Range");
        } catch (Exception e) {
            s_logger.error("Failed to get the content-range from the request - " + ExceptionUtil.getBriefDetails(e));
        }
    }


    /**
     * A missing parameter leaves its field at 0. A non-numeric one throws NumberFormatException,
     * which is not caught here.
     */
    private void computeChunkData(HttpServletRequest request) {
        String chunkSequenceStr = request.getParameter(CHUNK_SEQUENCE);
        String totalChunksStr = request.getParameter(TOTAL_CHUNKS);
        if(StringUtil.isValid(chunkSequenceStr)){
            this.chunkSequence = Integer.valueOf(chunkSequenceStr);
        }
        if(StringUtil.isValid(totalChunksStr)) {
            this.totalChunks = Integer.valueOf(totalChunksStr);
        }
    }

    private void computeApiKey(HttpServletRequest request) {
        this.apiKey = YCReceiverServlet.getAPIKey(request);
    }

    /**
     * isRemoteLocation is true when the location parameter holds a valid value, whatever URL it
     * contains.
     */
    private void computeRequestType(HttpServletRequest request) {
        this.isMultipartRequest = ServletFileUpload.isMultipartContent(request);
        this.isWebRequest = isWebRequest(request);
        String locationURL = request.getParameter("location");
        this.isRemoteLocation = StringUtil.isValid(locationURL) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns true only for an isWebUpload parameter equal to true, ignoring case. Any other
     * value, a missing value or an exception gives false.
     */
    private boolean isWebRequest(HttpServletRequest request) {
        try {
            String isWebUpload = request.getParameter("isWebUpload");
            if (StringUtil.isValid(isWebUpload) && "true".equalsIgnoreCase(isWebUpload)) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed to check whether the request is API or WEB request - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Deletes the original dump and its compressed copy, then renames the metadata to the
     * converted file. dump.hprof becomes dump.hprof-convJava.hprof, and the compressed name swaps
     * its last extension for .zip, so dump.hprof.gz becomes dump.hprof.zip. The JSON, index and
     * display names are not touched.
     */
    public static void reInitializeAndroidPath(HDMetaData metadata, HttpServletRequest request) {
        try {
            s_logger.info("Started deleting android HD from - " + metadata.getLocalFilePath());
            FileUtil.delete(metadata.getLocalFilePath());
            s_logger.info("Android HD has been deleted from - " + metadata.getLocalFilePath());

            s_logger.info("Started deleting android compressed HD from - " + metadata.getLocalCompressedFilePath());
            FileUtil.delete(metadata.getLocalCompressedFilePath());
            s_logger.info("Android compressed HD has been deleted from - " + metadata.getLocalCompressedFilePath());
            
            s_logger.info("Reinitializing file and file paths for the java HPROF file generated from android dump...");
            String hdFileName = metadata.getHDFileName() + "-convJava.hprof";
            // The compressed name comes from the old compressed name, not from the new dump name.
            String hdCompressedFileName = metadata.getHDCompressedFileName().substring(0, metadata.getHDCompressedFileName().lastIndexOf(".")) + ".zip";
            metadata.setHDFileName(hdFileName);
            metadata.setHDCompressedFileName(hdCompressedFileName);

            // Keeps everything up to the last separator and puts the new name after it. A path
            // with no separator makes substring throw; the catch below handles that.
            String filePath = new StringBuffer().append(metadata.getLocalFilePath().substring(0, metadata.getLocalFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdFileName).toString();
            String compressedFilePath = new StringBuffer().append(metadata.getLocalCompressedFilePath().substring(0, metadata.getLocalCompressedFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdCompressedFileName).toString();
            
            metadata.setLocalFilePath(filePath);
            metadata.setLocalCompressedFilePath(compressedFilePath);
            
            // Remote paths are split on the StoreMan separator rather than File.separator, since
            // they follow the storage's own layout.
            StoreMan storeMan = StoreMan.getInstance(request);
            String s3FilePath = new StringBuffer().append(metadata.getS3FilePath().substring(0, metadata.getS3FilePath().lastIndexOf(storeMan.separator()))).append(storeMan.separator()).append(hdFileName).toString();
            String s3CompressedFilePath = new StringBuffer().append(metadata.getS3CompressedFilePath().substring(0, metadata.getS3CompressedFilePath().lastIndexOf(storeMan.separator()))).append(storeMan.separator()).append(hdCompressedFileName).toString();
            
            metadata.setS3FilePath(s3FilePath);
            metadata.setS3CompressedFilePath(s3CompressedFilePath);
            
            s_logger.info("Reinitialization completed. Updated file name and paths - " + metadata);

        } catch (Exception e) {
            // A failure is logged and swallowed, so the caller carries on with whichever fields
            // were already updated.
            s_logger.info("Failed to reinitialize file path for java HPROF converted from android dump - "
                    + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Deletes only the compressed copy; the dump file itself stays. dump.hprof is renamed
     * dump.hprof.phd, and the compressed name swaps its last extension for .zip. The path handling
     * matches reInitializeAndroidPath.
     */
    public static void reInitializePHDPath(HDMetaData metadata, HttpServletRequest request) {
        try {
            s_logger.info("Started deleting invalid compressed HD from - " + metadata.getLocalCompressedFilePath());
            FileUtil.delete(metadata.getLocalCompressedFilePath());
            s_logger.info("Invalid compressed HD has been deleted from - " + metadata.getLocalCompressedFilePath());
                        
            s_logger.info("Reinitializing file and file paths for the .phd file...");
            String hdFileName = metadata.getHDFileName() + ".phd";
            String hdCompressedFileName = metadata.getHDCompressedFileName().substring(0, metadata.getHDCompressedFileName().lastIndexOf(".")) + ".zip";
            metadata.setHDFileName(hdFileName);
            metadata.setHDCompressedFileName(hdCompressedFileName);

            String filePath = new StringBuffer().append(metadata.getLocalFilePath().substring(0, metadata.getLocalFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdFileName).toString();
            String compressedFilePath = new StringBuffer().append(metadata.getLocalCompressedFilePath().substring(0, metadata.getLocalCompressedFilePath().lastIndexOf(File.separator))).append(File.separator).append(hdCompressedFileName).toString();
            
            metadata.setLocalFilePath(filePath);
            metadata.setLocalCompressedFilePath(compressedFilePath);
            
            StoreMan storeMan = StoreMan.getInstance(request);
            String s3FilePath = new StringBuffer().append(metadata.getS3FilePath().substring(0, metadata.getS3FilePath().lastIndexOf(storeMan.separator()))).append(storeMan.separator()).append(hdFileName).toString();
            String s3CompressedFilePath = new StringBuffer().append(metadata.getS3CompressedFilePath().substring(0, metadata.getS3CompressedFilePath().lastIndexOf(storeMan.separator()))).append(storeMan.separator()).append(hdCompressedFileName).toString();
            
            metadata.setS3FilePath(s3FilePath);
            metadata.setS3CompressedFilePath(s3CompressedFilePath);
            
            s_logger.info("Updated file name and paths - " + metadata);

        } catch (Exception e) {
            // As in the Android variant, a failure is only logged. The fields changed before it
            // keep their new values.
            s_logger.info("Failed to reinitialize file path for .phd file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Boolean.valueOf gives true only for the text true, ignoring case. A missing parameter gives
     * false.
     */
    private void computeAPIPerformanceReportRequested(HttpServletRequest request) {
        String flag = request.getParameter(API_PERFORMANCE_REPORT);
        this.isAPIPerformanceReportRequested = Boolean.valueOf(flag);
    }

    /**
     * The three report flags come from app settings tied to the request, not from request
     * parameters.
     */
    private void computeParallelParsing(HttpServletRequest request) {
        this.isParallelParsing = AppSettings.PARALLEL_PROCESSING.get(request).getStatus();
    }

    private void computeOnlyTroubleshootingReport(HttpServletRequest request) {
        this.isOnlyTroubleshootingReport = AppSettings.ONLY_TROUBLE_SHOOT.get(request).getStatus();
    }

    private void computeOnlyPerformanceReport(HttpServletRequest request) {
        this.isOnlyPerformanceReport = AppSettings.ONLY_PERFORMANCE_REPORT.get(request).getStatus();
    }

    private void computeCoolToolsRequest(HttpServletRequest request) {
        this.isCoolToolsRequest = AppOffering.isCoolToolsRequest(request);
    }

    /**
     * Takes the first valid name from the request attribute, then the request parameter, then the
     * multipart file part, and finally a random name. Whichever is chosen passes through
     * TextUtil.removeNonAlphanumeric.
     */
    private String getFileName(HttpServletRequest request) {
        String fileName = (String) request.getAttribute("fileName");
        if (!StringUtil.isValid(fileName)) {
            fileName = request.getParameter("fileName");
        }
        if (!StringUtil.isValid(fileName)) {
            fileName = PayloadReaderOne.getFileNameFromPart(request);
        }
        if (!StringUtil.isValid(fileName)) {
            fileName = getHDRandomFileName(request);
        }
        return TextUtil.removeNonAlphanumeric(fileName);
    }

    /**
     * Returns a random UUID with .hprof, or with the encoding's extension when one is set. Z is
     * switched to ZIP in the field itself as a side effect, so computeHDFileName and later readers
     * see ZIP.
     */
    private String getHDRandomFileName(HttpServletRequest request) {
        String ce = null;
        if (contentEncoding != null) {
            if (ContentEncoding.Z == contentEncoding) {
                ce = ContentEncoding.ZIP.fileExtension();
                contentEncoding = ContentEncoding.ZIP;
            } else {
                ce = contentEncoding.fileExtension();
            }
        }
        String extension = ce == null ? ".hprof" : "." + ce;
        return UUID.randomUUID() + extension;
    }

    public String getLocalCompressedFilePath() {
        return localCompressedFilePath;
    }

    public void setLocalCompressedFilePath(String compressedFilePath) {
        this.localCompressedFilePath = compressedFilePath;
    }

    public String getS3FilePath() {
        return s3FilePath;
    }

    public void setS3FilePath(String s3FilePath) {
        this.s3FilePath = s3FilePath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getS3JSONFilePath() {
        return s3JSONFilePath;
    }

    public void setS3JSONFilePath(String s3jsonFilePath) {
        this.s3JSONFilePath = s3jsonFilePath;
    }

    public String getLocalJSONFilePath() {
        return localJSONFilePath;
    }

    public void setLocalJSONFilePath(String localJSONFilePath) {
        this.localJSONFilePath = localJSONFilePath;
    }

    public String getS3CompressedFilePath() {
        return s3CompressedFilePath;
    }

    public void setS3CompressedFilePath(String s3CompressedFilePath) {
        this.s3CompressedFilePath = s3CompressedFilePath;
    }

    public HDFilesStorageStatus getHdFilesRemoteStatus() {
        return hdFilesRemoteStatus;
    }

    public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus) {
        this.hdFilesRemoteStatus = hdFilesRemoteStatus;
    }

    public String getLocalEclipseLeakSuspectsFilePath() {
        return localEclipseLeakSuspectsFilePath;
    }

    public void setLocalEclipseLeakSuspectsFilePath(String localEclipseLeakSuspectsFilePath) {
        this.localEclipseLeakSuspectsFilePath = localEclipseLeakSuspectsFilePath;
    }

    public String getLocalEclipseTopComponentsFilePath() {
        return localEclipseTopComponentsFilePath;
    }

    public void setLocalEclipseTopComponentsFilePath(String localEclipseTopComponentsFilePath) {
        this.localEclipseTopComponentsFilePath = localEclipseTopComponentsFilePath;
    }

    public String getLocalEclipseFilePath() {
        return localEclipseFilePath;
    }

    public void setLocalEclipseFilePath(String localEclipseFilePath) {
        this.localEclipseFilePath = localEclipseFilePath;
    }
    
    public String getS3EclipseFilePath() {
        return s3EclipseFilePath;
    }

    public void setS3EclipseFilePath(String s3EclipseFilePath) {
        this.s3EclipseFilePath = s3EclipseFilePath;
    }

    public String getLocalEclipseSystemOverviewFilePath() {
        return localEclipseSystemOverviewFilePath;
    }

    public void setLocalEclipseSystemOverviewFilePath(String localEclipseSystemOverviewFilePath) {
        this.localEclipseSystemOverviewFilePath = localEclipseSystemOverviewFilePath;
    }

    public String getHDFileName() {
        return hdFileName;
    }

    /**
     * Setting the name does not move localFilePath or s3FilePath. reInitializeAndroidPath and
     * reInitializePHDPath update those paths themselves after calling this.
     */
    public void setHDFileName(String fileName) {
        this.hdFileName = fileName;
    }

    public String getHDCompressedFileName() {
        return hdCompressedFileName;
    }

    public void setHDCompressedFileName(String compressedFileName) {
        this.hdCompressedFileName = compressedFileName;
    }

    public String getLocalIndexFilePath() {
        return localIndexFilePath;
    }

    public String getS3IndexFilePath() {
        return s3IndexFilePath;
    }

    public String getS3HDMetaDataFilePath() {
        return s3HDMetaDataFilePath;
    }

    public String getLocalHDMetaDataFilePath() {
        return localHDMetaDataFilePath;
    }

    public String getLocalStorageRootPath() {
        return localStorageRootPath;
    }

    public String getS3StorageRootPath() {
        return s3StorageRootPath;
    }

    public String getLocalEATFolderPath() {
        return localEATFolderPath;
    }

    public String getS3EATFolderPath() {
        return s3EATFolderPath;
    }

    public String getLocalSuperPowerStoragePath() {
        return localSuperPowerStoragePath;
    }

    public String getS3SuperPowerStoragePath() {
        return s3SuperPowerStoragePath;
    }

    /**
     * Holds the timestamp that buildRequestForYCStoragePath used for the storage directories, or
     * whatever setTimestamp assigned later.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    /**
     * Changing the encoding here renames nothing; the names and paths computed at construction
     * stay as they are.
     */
    public void setContentEncdoing(ContentEncoding contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getDisplayFileName() {
        return displayFileName;
    }

    public void setDisplayFileName(String displayFileName) {
        this.displayFileName = displayFileName;
    }

    public boolean isMultipartRequest() {
        return isMultipartRequest;
    }

    public void setMultipartRequest(boolean isMultipartRequest) {
        this.isMultipartRequest = isMultipartRequest;
    }

    /**
     * True only when the isWebUpload parameter was true. It decides whether a missing timezoneId
     * or ts gets a server-side default.
     */
    public boolean isWebRequest() {
        return isWebRequest;
    }

    public void setWebRequest(boolean isWebRequest) {
        this.isWebRequest = isWebRequest;
    }

    public boolean isAndroidDump() {
        return isAndroidDump;
    }

    public void setAndroidDump(boolean isAndroidDump) {
        this.isAndroidDump = isAndroidDump;
    }

    public boolean isPhdReparsed() {
        return isPhdReparsed;
    }

    public void setPhdReparsed(boolean isPhdReparsed) {
        this.isPhdReparsed = isPhdReparsed;
    }

    public boolean isRemoteLocation() {
        return isRemoteLocation;
    }

    public void setRemoteLocation(boolean isRemoteLocation) {
        this.isRemoteLocation = isRemoteLocation;
    }

    /**
     * Null when the folder chosen for the storage type was not valid during construction.
     */
    public String getEatBgProgressFilePath() {
        return eatBgProgressFilePath;
    }

    public void setEatBgProgressFilePath(String eatBgProgressFilePath) {
        this.eatBgProgressFilePath = eatBgProgressFilePath;
    }

    public String getSpBgProgressFilePath() {
        return spBgProgressFilePath;
    }

    public void setSpBgProgressFilePath(String spBgProgressFilePath) {
        this.spBgProgressFilePath = spBgProgressFilePath;
    }

    /**
     * Reflects the performanceReport request parameter, false unless it was the text true.
     */
    public boolean isAPIPerformanceReportRequested() {
        return isAPIPerformanceReportRequested;
    }

    public void setAPIPerformanceReportRequested(boolean isAPIPerformanceReportRequested) {
        this.isAPIPerformanceReportRequested = isAPIPerformanceReportRequested;
    }

    /**
     * Holds the fileSize parameter as sent, or 0 when it was absent. It is not measured from the
     * stored file.
     */
    public long getHdFileSize() {
        return hdFileSize;
    }

    public void setHdFileSize(long hdFileSize) {
        this.hdFileSize = hdFileSize;
    }

    public String getLocalLeakSuspectFilePath() {
        return localLeakSuspectFilePath;
    }

    public void setLocalLeakSuspectFilePath(String localLeakSuspectFilePath) {
        this.localLeakSuspectFilePath = localLeakSuspectFilePath;
    }

    public String getS3LeakSuspectFilePath() {
        return s3LeakSuspectFilePath;
    }

    public void setS3LeakSuspectFilePath(String s3LeakSuspectFilePath) {
        this.s3LeakSuspectFilePath = s3LeakSuspectFilePath;
    }

    public boolean isParallelParsing() {
        return isParallelParsing;
    }

    public void setParallelParsing(boolean isParallelParsing) {
        this.isParallelParsing = isParallelParsing;
    }

    public boolean isOnlyTroubleshootingReport() {
        return isOnlyTroubleshootingReport;
    }

    public void setOnlyTroubleshootingReport(boolean isOnlyTroubleshootingReport) {
        this.isOnlyTroubleshootingReport = isOnlyTroubleshootingReport;
    }

    public boolean isOnlyPerformanceReport() {
        return isOnlyPerformanceReport;
    }

    public void setOnlyPerformanceReport(boolean isOnlyPerformanceReport) {
        this.isOnlyPerformanceReport = isOnlyPerformanceReport;
    }

    /**
     * Holds the raw Content-Range header as received; it is not parsed here.
     */
    public String getContentRange() {
        return contentRange;
    }

    public void setContentRange(String contentRange) {
        this.contentRange = contentRange;
    }

    /**
     * totalChunks and chunkSequence come straight from the request parameters, with no check that
     * the sequence is within the total.
     */
    public int getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }

    public int getChunkSequence() {
        return chunkSequence;
    }

    public void setChunkSequence(int chunkSequence) {
        this.chunkSequence = chunkSequence;
    }

    public boolean isCoolToolsRequest() {
        return isCoolToolsRequest;
    }

    /**
     * For non-web requests without a timezoneId parameter, this is the base64-encoded server zone
     * id rather than a plain id.
     */
    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setCoolToolsRequest(boolean isCoolToolsRequest) {
        this.isCoolToolsRequest = isCoolToolsRequest;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Overwriting the timestamp changes no stored path. It only affects later calls to
     * buildRequestForYCStoragePath.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppNameForYCIncidentName() {
        return appNameForYCIncidentName;
    }

    public void setAppNameForYCIncidentName(String appNameForYCIncidentName) {
        this.appNameForYCIncidentName = appNameForYCIncidentName;
    }

    public String getYcIncidentTag() {
        return ycIncidentTag;
    }

    public void setYcIncidentTag(String ycIncidentTag) {
        this.ycIncidentTag = ycIncidentTag;
    }

    public String getYcDevice() {
        return ycDevice;
    }

    public void setYcDevice(String ycDevice) {
        this.ycDevice = ycDevice;
    }

    public boolean isYcrashReport() {
        return isYcrashReport;
    }

    public void setYcrashReport(boolean isYcrashReport) {
        this.isYcrashReport = isYcrashReport;
    }

    /**
     * Holds the timezone parameter, or GCAPIServlet.getTimeZone() when the parameter was missing.
     */
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getYcOU() {
        return ycOU;
    }

    public void setYcOU(String ycOU) {
        this.ycOU = ycOU;
    }

    /**
     * No constructor reads discardRatio or discardPattern from the request; only these setters
     * assign them.
     */
    public String getDiscardRatio() {
        return discardRatio;
    }

    public void setDiscardRatio(String discardRatio) {
        this.discardRatio = discardRatio;
    }

    public String getDiscardPattern() {
        return discardPattern;
    }

    public void setDiscardPattern(String discardPattern) {
        this.discardPattern = discardPattern;
    }
}
