/*
 * Deletes one stored RCA report on request and always answers with a Gson-serialized Response as
 * JSON. doProcess first checks the CSRF token and then the admin password through
 * vaildatePassword. It then removes the report's incident rows from the DB and evicts any cached
 * heap snapshot for the report. Finally it deletes the storage folder and reports success only if
 * the folder is gone. isAdminPasswordConfiguredEE is a separate check whose result is cached in
 * s_admin_password.
 */
package com.renvalor.ycrash.api;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.eat.util.HeapSnapshotCache;
import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.yccodec.util.SystemPropertyDecrypter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class DeleteRCAReportServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(DeleteRCAReportServlet.class);

    public static final String ERROR_MSG =  "Sorry! Failed to delete RCA Report";

    public static final String DELETE_ERROR_MSG =  "Sorry! It's look like your data has been deleted";

    public static final String PASSWORD_MSG =  "Invalid Password!";
    public static final String PWD_MISSING =  "Please enter password!";
    public static final String ADMIN_PWD_MISSING =  "Please setup password!";

    /**
     * Request parameter that carries the password typed by the user; PROPERTY below names the
     * system property it is compared with.
     */
    public static final String PASSWORD = "password";

    /**
     * isAdminPasswordConfiguredEE reads this property directly, while vaildatePassword reads it
     * through SystemPropertyDecrypter.
     */
    public static final String PROPERTY = "adminPassword";

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * GET and POST both land here, so the same parameters are accepted either way.
     */
    public void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

        Response res = new Response();

        PrintWriter out = response.getWriter();
        response.setContentType("application/json");

        StoreMan storeMan = StoreMan.getInstance(request);

        try {
            // When the check is false, nothing is deleted. The finally block still prints the
            // Response with no status or message set here.
            if (!SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) {
                return;
            }

            String password = request.getParameter(PASSWORD);
            // On failure vaildatePassword has already put the status and message into res, so this
            // branch needs no else.
            if(vaildatePassword(password, res)) {
                String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();

                // Track usage statistics
                UsageStatsLogger.reportDeleted(storageDir);

                YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
                // The DB rows are deleted before the folder is checked. They are removed even when
                // the folder is absent and the DELETE_ERROR_MSG branch runs.
                ycIncidentsDAO.deleteByStorageDir(storeMan.defaultOU(CloudUtil.getOrg(request)), storageDir);

                if(StringUtil.isValid(storageDir) && storeMan.getStorageHandler().doesFolderExist(storageDir)) {
                    // Invalidate cache if any from Heap Hero Reports
                    String hdStoragePath = storageDir + storeMan.separator() + "hd" + storeMan.separator();
                    String hdPath = new HDGetReportDataServlet().getHDFilePath(request, TRUE, hdStoragePath);
                    ISnapshot snapshot = HeapSnapshotCache.getSnapshot(hdPath);
                    s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - "+ hdPath);
                    // The snapshot is evicted only when one was actually cached under this key.
                    if(snapshot != null) {
                        HeapSnapshotCache.removeSnapshot(hdPath);
                    }

                    if(storeMan.isRemoteStorage()) {
                        storeMan.deleteFolder(storageDir);
                    } else {
                        storeMan.delete(storageDir);
                    }
                    // Success is judged by checking again whether the path still exists, not by
                    // any value returned from the delete calls.
                    if(storeMan.doesFileExist(storageDir)) {
                        res.setStatus(FALSE);
                        res.setMessage(ERROR_MSG);
                    } else {
                        res.setStatus(TRUE);
                    }

                } else {
                    res.setStatus(FALSE);
                    res.setMessage(DELETE_ERROR_MSG);
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to delete RCA report: " + ExceptionUtil.getDetails(e));
            res.setStatus(FALSE);
            res.setMessage(ERROR_MSG);
            // The return does not skip the finally block, so the error Response is still written.
            return;
        }  finally {
            out.print(new Gson().toJson(res));
            out.flush();
        }
    }

    /**
     * Lazy cache for isAdminPasswordConfiguredEE: null means not yet computed. The first call
     * stores TRUE or FALSE, and later calls return that value.
     */
    public static Boolean s_admin_password = null;

    /**
     * Gives FALSE outside the enterprise offering. Inside it, gives TRUE only when the raw
     * adminPassword property passes StringUtil.isValid. Any exception logs and caches FALSE.
     */
    public static boolean isAdminPasswordConfiguredEE() {
        if (s_admin_password != null) {
            return s_admin_password;
        }
        try {
            if (!AppOffering.isEnterprise()) {
                s_admin_password = FALSE;
                return s_admin_password;
            }
            String downloadDumpsStr = System.getProperty(PROPERTY);
            s_admin_password = StringUtil.isValid(downloadDumpsStr);
            return s_admin_password;
        } catch (Exception e) {
            s_logger.error("Failed inisAdminPasswordConfiguredEE - " + ExceptionUtil.getBriefDetails(e));
            s_admin_password = FALSE;
            return s_admin_password;
        }
    }

    /**
     * Three checks run in order: password missing, admin password not configured, password
     * mismatch. The first that fails sets its message and FALSE status and returns FALSE. The
     * comparison is an exact, case-sensitive equals against the decrypted property.
     */
    public static Boolean vaildatePassword(String password, Response res){
        if(!StringUtil.isValid(password)) {
            res.setMessage(PWD_MISSING);
            res.setStatus(FALSE);
            return FALSE;
        }

        String adminPasswordProperty = SystemPropertyDecrypter.decryptSystemProperty(PROPERTY);
        if(!StringUtil.isValid(adminPasswordProperty)) {
            res.setMessage(ADMIN_PWD_MISSING);
            res.setStatus(FALSE);
            return FALSE;
        }

        if(!password.equals(adminPasswordProperty)){
            res.setMessage(PASSWORD_MSG);
            res.setStatus(FALSE);
            return FALSE;
        }

        return TRUE;
    }

}
