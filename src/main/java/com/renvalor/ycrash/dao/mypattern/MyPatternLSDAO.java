/*
 * Stores the same named stack-line patterns in a file handled by StoreMan, reusing LocalStorageDAO
 * to read and rewrite records. Each pattern is kept as a UniversalObject whose id is the user id,
 * list value 0 the name and list value 1 the stack lines; transformToUniversalObject and
 * transformToMyPattern convert in each direction. Lookups, updates and deletes compare pattern
 * names only and do not check the stored user id. Update and delete load every stored object,
 * change the list in memory and hand the whole list to deleteAllInsertNewObjects. insert, update,
 * deleteMyPattern, selectByUserId and stackPatterns log exceptions and return 0 or an empty result
 * instead of throwing.
 */
package com.renvalor.ycrash.dao.mypattern;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.entity.FTMyPattern;
import com.renvalor.fastthread.entity.StackPattern;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.LocalStorageDAO;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyPatternLSDAO extends LocalStorageDAO<FTMyPattern> implements MyPatternDAO {
	private static final Logger s_logger = LogManager.getLogger(MyPatternLSDAO.class);
	public static final String ENTITY = "entity";
/**************** Common methods ***********************************************/
	public static String initStoragePath(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		// The org comes from CloudUtil.getOrg, with the request's "org" attribute as a fallback,
		// and it chooses the defaultOU folder in the path.
		Org org = CloudUtil.getOrg(request);
		if(org == null) org  = (Org) request.getAttribute("org");
		String folderPath = myPatternFilePath(storeMan,org);
		// if the file is not there then create it.
		if(!storeMan.doesFileExist(folderPath)){
			String emptySpace = "";
			// The file is created holding a single empty-string line; both branches return the
			// same path.
			storeMan.createOrAppend(folderPath, Arrays.asList(emptySpace));
			s_logger.info("Folder path of the mypattern:" +folderPath);
			return folderPath;
		}
		return folderPath;
	}

	public static String myPatternFilePath(StoreMan storeMan, Org org) {
		// Joins the parts with StoreMan's separator, so root "r", OU "o" and separator "/" give
		// r/o/entity/mypattern.txt.
		return storeMan.rootDir() + storeMan.separator() +storeMan.defaultOU(org) + storeMan.separator() + ENTITY + storeMan.separator() + "mypattern.txt";
	}
	@Override
	public String getStoragePath(HttpServletRequest request) {
		// Calls initStoragePath every time, so asking for the path also creates the file when it
		// is absent.
		return initStoragePath(request);
	}
/***************** selectAll ********************************************/
	@Override
	public List<FTMyPattern> selectAll(HttpServletRequest request) {
		return super.selectAll(request);
	}
/******************* Insert *********************************************/
	@Override
	public int insert(String patternName, String stackLines, HttpServletRequest request) {
		try{
			// selectByUserId never returns null and sets the name only when a stored pattern has
			// it, so a non-null name means a duplicate, and 0 is returned without writing
			// anything.
			String userPatternName = selectByUserId(patternName, request).getName();
			if(userPatternName != null){
				return 0;
			}else{
				FTMyPattern ftMyPattern = new FTMyPattern(patternName, stackLines);
				// The record is added through LocalStorageDAO.insert, and 1 counts that one
				// record; any exception yields 0 instead.
				super.insert(ftMyPattern, request);
				return 1;
			}
		}catch(Exception e){
			s_logger.error("Failed to insert at localstorage " +  ExceptionUtil.getBriefDetails(e));
			return 0;
		}
	}
	/*********************** update ********************************/
	@Override
	public int update(String oldPattern, String patternName, String stackLines, HttpServletRequest request) {
		try{
			if(selectByUserId(patternName, request)!=null){
				UniversalObject uo = transformToUniversalObject(new FTMyPattern(patternName, stackLines));
				List<UniversalObject> allRecords = selectAllObjects(request);
					for(Iterator<UniversalObject> it = allRecords.iterator(); it.hasNext();){
						UniversalObject dbUObject = it.next();
						// List value 0 holds the pattern name, as written by
						// transformToUniversalObject. Only the first record named oldPattern is
						// replaced, via UniversalObject.update.
						String pattern = dbUObject.getListValues().get(0);
						if(pattern.equals(oldPattern)){
							dbUObject.update(uo);
							break;
						}
					}
				// The whole list, changed or not, is written back, and 1 is returned even when no
				// record named oldPattern was found.
				deleteAllInsertNewObjects(allRecords, request); 
				return 1;
			}else{
				return 0;
			}
			
		}catch(Exception e){
			s_logger.error("Failed to update at localstorage " +  ExceptionUtil.getBriefDetails(e));
			return 0;
		}
	}
	/************************ selectByUserID ************************/
	@Override
	public FTMyPattern selectByUserId(String pattern, HttpServletRequest request) {
		// Matches by name only, and the result carries just the name, without user id or stack
		// lines. When nothing matches, or reading fails (a null list makes the loop throw), this
		// empty object is returned, so the result is never null.
		FTMyPattern selectedMyPattern = new FTMyPattern();
		try{
			List<FTMyPattern> selectAll = selectAll(request);
			for(FTMyPattern ftMyPattern :selectAll){
				if(ftMyPattern.getName().equals(pattern)){
					selectedMyPattern.setName(pattern);
					return selectedMyPattern;
				}
			}
		}catch(Exception e){
			s_logger.error("Failed to get the list of records in my patterns in EE due to " + ExceptionUtil.getBriefDetails(e));
		}
		return selectedMyPattern;
	}
	/**************************** delete ************************************/
	@Override
	public int deleteMyPattern(HttpServletRequest request, String pattern) {
		// StringUtil.isValid decides whether the looked-up name counts as found; when it does not,
		// nothing is written and 0 is returned.
		try{Boolean isPatternFound = StringUtil.isValid(selectByUserId(pattern, request).getName());
				if(isPatternFound){
					List<UniversalObject> allRecords = selectAllObjects(request);
					for(Iterator<UniversalObject> it = allRecords.iterator(); it.hasNext();){
						UniversalObject dbUObject = it.next();
						String name = dbUObject.getListValues().get(0);
						// Only the first record with that name is removed through the iterator,
						// and the remaining list replaces all stored records.
						if(name.equals(pattern)){
							it.remove();
							break;
						}
					}
					super.deleteAllInsertNewObjects(allRecords, request); 
				return 1;
				}
			}catch(Exception e){
				s_logger.error("Failed at deleteMyPattern at local due to " + ExceptionUtil.getBriefDetails(e));
				return 0;
		}
		return 0;
	}
	/**************** stackPattern *******************************************/
	@Override
	public List<StackPattern> stackPatterns(HttpServletRequest request) {
		// Does the same conversion as stackPatterns in MyPatternDBDAO, but a failure is logged and
		// the patterns built before it are returned.
		List<StackPattern> stackPatterns = new ArrayList<>();
		try {
			List<FTMyPattern> selectAll = selectAll(request);
			if (selectAll == null || selectAll.size() == 0) {
				return stackPatterns;
			}
			for (FTMyPattern ftPattern : selectAll) {
				String name = ftPattern.getName();
				List<String> stackLines = StringUtil.transformToList(ftPattern.getStackLines());
				StackPattern stackPattern = new StackPattern(name, stackLines);
				stackPatterns.add(stackPattern);
			}
		} catch (Exception e) {
			s_logger.error("Failed at stackPatterns at local due to " + ExceptionUtil.getBriefDetails(e));
		}
		return stackPatterns;
	}
	
/***************** transformAll *****************************************/
	@Override
	protected UniversalObject transformToUniversalObject(FTMyPattern ftMyPattern) {
		UniversalObject uo = new UniversalObject();
		// The name must stay at index 0, since update, deleteMyPattern and transformToMyPattern
		// read it there, with the stack lines at index 1.
		uo.setId(ftMyPattern.getUserId());
		uo.addListValue(0, ftMyPattern.getName());
		uo.addListValue(1, ftMyPattern.getStackLines());
		return uo;
	}
	@Override
	protected List<FTMyPattern> transformToBusinessObjects(List<UniversalObject> allRecords) {
		return  transformToMyPatterns(allRecords);
	}
	/********************** transformToMyPattern **************/
	public static List<FTMyPattern> transformToMyPatterns(List<UniversalObject> uos) {
		// Returns null, not an empty list, for null or empty input. If an exception occurs in the
		// loop, the patterns converted before it are returned.
		List<FTMyPattern> ftMyPatterns = new ArrayList<>();
		try {
			if (uos == null || uos.size() == 0) {
				return null;
			}
			for (UniversalObject universalObject : uos) {
				ftMyPatterns.add(transformToMyPattern(universalObject));
			}
		} catch (Exception e) {
			s_logger.error("Failed at transformToMyPatterns at local due to " + ExceptionUtil.getBriefDetails(e));
		}
		return ftMyPatterns;
	}
	public static FTMyPattern transformToMyPattern(UniversalObject uo) {
		// A failure leaves the fields after it unset, and the partly filled object is still
		// returned.
		FTMyPattern ftMyPattern = new FTMyPattern();
		try {
			ftMyPattern.setUserId(uo.getId());
			ftMyPattern.setName(uo.getListValue(0));
			ftMyPattern.setStackLines(uo.getListValue(1));
		} catch (Exception e) {
			s_logger.error("Failed at transformToMyPattern at local due to " + ExceptionUtil.getBriefDetails(e));
		}
		return ftMyPattern;
	}
}
