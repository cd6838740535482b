/*
 * Checks API keys against acl.txt, reading the file afresh on every call, so edits apply to the
 * next check.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * The access-control list acl.txt in the upload dir: one authorised API key per line.
 */
public class ACLFileStorage {
    public static final String ACL_FILE = "acl.txt";

    private static String aclFilePath() {
        return FileUtil.getUploadDirAbsFilePath() + File.separator + ACL_FILE;
    }

    public static boolean fileExist() {
        // The upload dir is checked first so no path is built from a null directory string.
        return FileUtil.getUploadDirAbsFilePath() != null && new File(aclFilePath()).isFile();
    }

    public static boolean isAuthorized(String apiKey) {
        if (apiKey == null || !fileExist()) {
            return false;
        }
        List<String> keys = FileUtil.readFileContents(aclFilePath());
        for (String key : keys) {
            // Only the file's lines are trimmed; the given key must match exactly, so a key with
            // spaces around it never matches.
            if (apiKey.equals(key.trim())) {
                return true;
            }
        }
        return false;
    }
}
