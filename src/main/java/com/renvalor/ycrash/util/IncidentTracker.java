/*
 * Keeps seven per-month counters (IC, DC, JC, GC, TD, HD, AL) for an organisation's RCA storage,
 * stored as an incident-tracker.txt file of base64-encoded KEY=value lines. getIC reads that file
 * from a month folder. When reading or parsing fails, getIC rebuilds the counts by scanning the
 * month's incidents from DashboardCalendarBuilder and their stored files, then deletes and
 * rewrites the file. getTeamsIC sums getIC over the sibling team folders that already hold a
 * tracker file. The setIC methods write the file in the line order getIC reads back.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentTracker {

    private static final Logger s_logger = LogManager.getLogger(IncidentTracker.class);

    private int IC;
    private int DC;
    private int JC;
    private int GC;
    private int TD;
    private int HD;
    private int AL;

    public IncidentTracker(){}
    /**
     * Leaves GC, TD, HD and AL at zero.
     */
    public IncidentTracker(int IC,int DC,int JC){
        this.IC = IC;
        this.DC = DC;
        this.JC = JC;
    }
    public IncidentTracker(int IC,int DC,int JC,int GC,int TD,int HD,int AL){
        this.IC = IC;
        this.DC = DC;
        this.JC = JC;
        this.GC = GC;
        this.TD = TD;
        this.HD = HD;
        this.AL = AL;

    }



    public int getIC() {
        return IC;
    }

    public void setIC(int IC) {
        this.IC = IC;
    }

    public int getDC() {
        return DC;
    }

    public void setDC(int DC) {
        this.DC = DC;
    }

    public int getGC() {
        return GC;
    }

    public void setGC(int GC) {
        this.GC = GC;
    }

    public int getTD() {
        return TD;
    }

    public void setTD(int TD) {
        this.TD = TD;
    }

    public int getHD() {
        return HD;
    }

    public void setHD(int HD) {
        this.HD = HD;
    }

    public int getAL() {
        return AL;
    }

    public void setAL(int AL) {
        this.AL = AL;
    }

    public int getJC() {
        return JC;
    }

    public void setJC(int JC) {
        this.JC = JC;
    }

    /**
     * Returns the counters for the month folder strDir, or for the request's RCA storage folder
     * when strDir is invalid. A missing folder gives all zeros and is neither scanned nor written.
     * A failure outside the rebuild returns whatever counts were gathered up to that point.
     */
    public static IncidentTracker getIC(HttpServletRequest request, String strDir){
        int IC = 0, DC = 0,JC = 0,GC = 0,TD = 0,HD = 0,AL = 0;
        Org org = CloudUtil.getOrg(request);
        try {
            StoreMan storeMan = new StoreMan(org);
            StorageHandler storage = storeMan.getStorageHandler();
            String storageDir = StringUtil.isValid(strDir) ? strDir : storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
            String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
            if(!storage.doesFolderExist(storageDir)){
                return new IncidentTracker();
            }
            try{
                s_logger.info("Reading from Storage Path: "+storagePath);
                List<String> content = storeMan.read(storagePath);
                s_logger.info("Content: "+content);
                // Each line is base64 text of KEY=value, and only the part after the first '=' is
                // parsed, so "IC=12" gives 12. A one-line file sets only IC and a seven-line file
                // sets every counter. A file of two to six lines, a missing file or a non-numeric
                // value throws into the rebuild below.
                String decodedIC = CodecUtil.base64Decode(content.get(0));
                IC = Integer.parseInt(decodedIC.split("=")[1]);
                if(content.size() > 1){
                    String decodedDC = CodecUtil.base64Decode(content.get(1));
                    DC = Integer.parseInt(decodedDC.split("=")[1]);
                    String decodedJC = CodecUtil.base64Decode(content.get(2));
                    JC = Integer.parseInt(decodedJC.split("=")[1]);
                }
                if(content.size() > 2){
                    String decodedGC = CodecUtil.base64Decode(content.get(3));
                    GC = Integer.parseInt(decodedGC.split("=")[1]);

                    String decodedTD = CodecUtil.base64Decode(content.get(4));
                    TD = Integer.parseInt(decodedTD.split("=")[1]);

                    String decodedHD = CodecUtil.base64Decode(content.get(5));
                    HD = Integer.parseInt(decodedHD.split("=")[1]);

                    String decodedAL = CodecUtil.base64Decode(content.get(6));
                    AL = Integer.parseInt(decodedAL.split("=")[1]);
                }
            } catch (Exception e) {
                s_logger.error("Failed to read the incident-tracker file: " + ExceptionUtil.getDetails(e));
                String[] tokens;
                try {
                    // separator() is used as a regex. When it is a lone backslash the pattern is
                    // invalid, so the doubled form is used instead, which matches one backslash.
                    tokens = storageDir.split(storeMan.separator());
                } catch (PatternSyntaxException exe) {
                    tokens = storageDir.split(storeMan.separator()+storeMan.separator());
                }
                // storage path ends with .../<year>/<month>
                YearMonth ym = new YearMonth(Integer.parseInt(tokens[tokens.length-2]), Integer.parseInt(tokens[tokens.length-1]));
                // the given folder's ou sits above <year>/<month>; otherwise the single default ou
                String ou = StringUtil.isValid(strDir) ? tokens[tokens.length-3] : storeMan.defaultOU(CloudUtil.getOrg(request));
                s_logger.info("Input fields: " + org + ":" + ou + ":" + ym);
                // Only the first incident of each map entry is checked for notes.
                Map<String, List<Incident>> incidents = DashboardCalendarBuilder.process(org, ou, ym, "", "calendar"); // model to show the incidents in calendar
                for (Map.Entry<String, List<Incident>> incident : incidents.entrySet()) {
                    // When that incident has notes, their IC, JC and DC replace the counters and
                    // the break ends the whole scan. GC, TD, HD and AL keep whatever earlier
                    // entries counted.
                    incident.getValue().get(0).setNotes(storeMan.readNotes(incident.getValue().get(0).getStoragePath()));
                    if(incident.getValue().get(0).getNotes() != null){
                        IC = incident.getValue().get(0).getNotes().getIC();
                        JC = incident.getValue().get(0).getNotes().getJC();
                        DC = incident.getValue().get(0).getNotes().getDC();
                        break;
                    } else {
                        // Without notes, every stored file of every incident in the entry is
                        // classified by the first test it matches. GC and thread-dump files each
                        // add to IC, JC and their own counter, while device logs add only to DC.
                        for (Incident inc : incident.getValue()) {
                            List<String> files = new ArrayList<>();
                            storeMan.getStorageHandler().listFilesRecursively(inc.getStoragePath(), files);
                            // These per-incident flags make a heap-dump metadata file and a logs
                            // folder count at most once per incident, however many such files the
                            // incident holds.
                            int hd = 0; int al = 0;
                            for(String file: files){
                                if(file.contains(YCrashDataType.GC.fileName())){
                                    IC++;
                                    JC++;
                                    GC++;
                                } else if(file.contains(YCrashDataType.THREAD_DUMP.fileName())){
                                    IC++;
                                    JC++;
                                    TD++;
                                } else if(hd == 0 && file.contains(storeMan.separator()+"hd"+storeMan.separator()+"hd-metadata.json")){
                                    IC++;
                                    JC++;
                                    hd++;
                                    HD++;
                                } else if(al == 0 && (file.split("/|\\\\")[file.split("/|\\\\").length-2]).equals("logs")){
                                    al++;
                                    AL++;
                                    IC++;
                                    JC++;
                                } else if(YCrashDataType.isDeviceLogs(file)){
                                    DC++;
                                }
                            }
                        }
                    }
                }
                // The stale file is deleted and the rebuilt counts are written to the same path,
                // so later calls read them instead of scanning again.
                storeMan.delete(storagePath);
                s_logger.error("Total incidents count: " + IC);
                setIC(IC, DC, JC, GC, TD, HD, AL, storeMan, storagePath);
                return new IncidentTracker(IC, DC, JC, GC, TD, HD, AL);
            }
        }catch (Exception e){
            s_logger.error("Failed to get the IC: " + ExceptionUtil.getDetails(e));
        }
        return new IncidentTracker(IC, DC, JC, GC, TD, HD, AL);
    }
    /**
     * The counters of every team (OU folder) of the organisation for the month ym (the current
     * month when null), summed. The teams are the folders beside the request's own team folder,
     * whose month folder is .../<ou>/<year>/<month>.
     */
    public static IncidentTracker getTeamsIC(HttpServletRequest request, YearMonth ym) {
        IncidentTracker total = new IncidentTracker();
        try {
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            YearMonth month = ym != null ? ym : YearMonth.buildCurrentYearMonth();
            // This is the month folder of the org's default OU. Going three parents up (month,
            // year, OU) reaches the folder that holds every team folder.
            File ownMonthDir = new File(storeMan.getParentDir(storeMan.defaultOU(org), month, false));
            File teamsDir = ownMonthDir.getParentFile().getParentFile().getParentFile();
            // listFiles gives null when teamsDir is not a readable directory, and the result is
            // then the default OU's own month alone.
            File[] teams = teamsDir != null ? teamsDir.listFiles(File::isDirectory) : null;
            if (teams == null) {
                return getIC(request, ownMonthDir.getPath());
            }
            // Joins the year and month folder names of the own month folder so they can be reused
            // under each team folder.
            String monthPath = ownMonthDir.getParentFile().getName() + storeMan.separator() + ownMonthDir.getName();
            for (File team : teams) {
                String teamMonthDir = team.getPath() + storeMan.separator() + monthPath;
                // Only teams that keep a tracker file count; getIC would otherwise rebuild a
                // missing one.
                if (!storeMan.doesFileExist(teamMonthDir + storeMan.separator() + "incident-tracker.txt")) {
                    continue;
                }
                // A team whose tracker file cannot be parsed is rebuilt and rewritten by getIC
                // before its counts are added. An exception anywhere stops the loop and returns
                // the totals gathered up to that point.
                IncidentTracker teamIC = getIC(request, teamMonthDir);
                total.setIC(total.getIC() + teamIC.getIC());
                total.setDC(total.getDC() + teamIC.getDC());
                total.setJC(total.getJC() + teamIC.getJC());
                total.setGC(total.getGC() + teamIC.getGC());
                total.setTD(total.getTD() + teamIC.getTD());
                total.setHD(total.getHD() + teamIC.getHD());
                total.setAL(total.getAL() + teamIC.getAL());
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the teams IC: " + ExceptionUtil.getDetails(e));
        }
        return total;
    }

    /**
     * Always writes to the request's RCA storage folder, whereas getIC can read any given month
     * folder.
     */
    public static void setIC(int incidentCount,int deviceCount, int jvmCount, int GC, int TD, int HD, int AL, HttpServletRequest request){
        Org org = CloudUtil.getOrg(request);
        StoreMan storeMan = new StoreMan(org);
        String storageDir = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
        String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
        setIC(incidentCount, deviceCount, jvmCount, GC, TD, HD, AL, storeMan, storagePath);
    }

    /**
     * The seven lines must stay in this order, because getIC reads them by position and never by
     * key.
     */
    private static void setIC(int incidentCount,int deviceCount, int jvmCount, int GC, int TD, int HD, int AL, StoreMan storeMan, String storagePath){
        //Create this file if not exists or update this file
        storeMan.create(storagePath,
                Arrays.asList(CodecUtil.base64Encode("IC="+incidentCount),
                        CodecUtil.base64Encode("DC="+deviceCount),
                        CodecUtil.base64Encode("JC="+jvmCount),
                        CodecUtil.base64Encode("GC="+GC),
                        CodecUtil.base64Encode("TD="+TD),
                        CodecUtil.base64Encode("HD="+HD),
                        CodecUtil.base64Encode("AL="+AL)));
    }

}
