/*
 * Manages an offline content package on external storage. A zip archive is downloaded over HTTP
 * into a temporary file, with resume support, and releasePackage then moves it into place and
 * extracts it into an offline directory. The list methods read the app's screen data from the
 * extracted database file. Every path derives from getRootPath, so all of them follow the external
 * storage directory. The download runs on a DownloadThread that reports progress and a result code
 * through DownloadCallback, and cancelDownload stops it through the static cancel flag shared with
 * the download loop.
 */
package com.lorbelix.museum.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.minebex.utils.DBUtil;
import com.minebex.utils.FileUtils;
import com.minebex.utils.MyUtils;
import com.minebex.utils.SharedUtils;
import com.lorbelix.application.MyApplication;
import com.lorbelix.museum.wapi.bean.CategoryBean;
import com.lorbelix.museum.wapi.bean.ContentBean;
import com.lorbelix.museum.wapi.constant.Action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("deprecation")
public class OfflineData {
	/**
	 * Single remote archive used by both the size probe and the download, so both always refer to
	 * the same file.
	 */
	private static final String data_url = "http://offline.example/html/offline/offline/data.zip";
	
	/**
	 * Lazily created instance, needed only for the two non-static template methods near the end;
	 * every other member is static.
	 */
	private static OfflineData _instance = null;
	/**
	 * Written by cancelDownload on the caller's thread and read by the download loop on each
	 * chunk; downloadOfflinePackage clears it before each new start.
	 */
	private static boolean _cancelFlag = false;
	
	public static OfflineData getInstance() {
		// Created on first call; later calls return the same object.
		if(_instance == null) {
			_instance = new OfflineData();
		}
		return _instance;
	}
	
	/**
	 * Returns false without touching anything when there is no SD card; otherwise makes sure the
	 * root directory exists, which the download needs because RandomAccessFile in "rw" mode cannot
	 * create a missing parent directory.
	 */
	public static boolean initialize() {
		if(!MyUtils.checkSdCardExists()) {
			return false;
		}
		
		String sd_path = getRootPath();
		MyUtils.makeSureDirExists(sd_path);
		
		return true;
	}
	
	// 获取SD卡上的数据根路径
	public static String getRootPath() {
		// For example, an external storage directory of /sdcard gives a root of /sdcard/lorbelix,
		// and the other path methods build on that, such as /sdcard/lorbelix/offline/data.dat.
		File sdcard = Environment.getExternalStorageDirectory();
		String sdcard_path = sdcard.toString();
		String filename = String.format("%s/lorbelix", sdcard_path);
		return filename;
	}
	
    // 获取文件名
    public static String getZipFilename() {
		// Final archive name: the download never writes here; releasePackage renames the temp file
		// to this name just before extracting.
		String filename = String.format("%s/data.zip", getRootPath());
		return filename;
    }
    
    // 获取临时文件名
    public static String getTempZipFilename() {
		// The download writes and resumes into this file, and its length on disk is the resume
		// offset.
		String filename = String.format("%s/data-temp.zip", getRootPath());
		return filename;
    }
    
    public static String getOfflinePath() {
		// Directory holding the extracted package that all query methods read from.
		String filename = String.format("%s/offline", getRootPath());
		return filename;
    }
    
    public static String getOfflineTempPath() {
		// Holds the previously extracted package while a new one is released, so it can be moved
		// back if extraction or validation fails.
		String filename = String.format("%s/offline-temp", getRootPath());
		return filename;
    }

    // 获取数据文件名
    public static String getOfflineDatabaseFilename() {
		// Whether this file exists and opens is the only test db_open and hasOfflinePkg apply to
		// decide that a package is present.
		String filename = String.format("%s/data.dat", getOfflinePath());
		return filename;
    }
    
    public static String getLocalContentFilename(String filename) {
		// For example, "a.jpg" resolves to <root>/offline/content/a.jpg; the name is inserted as
		// given, without checks.
		String localfile = String.format("%s/content/%s", getOfflinePath(), filename);
    	return localfile;
    }
    
    // 获取版本号文件名
    public static String getVersionFilename() {
    	String filename = String.format("%s/version.txt", OfflineData.getOfflinePath());
    	return filename;
    }
    
    // 获取当前离线包版本
    public static int getVersion() {
    	// Stays 0 when the version file is missing or empty, or when its text is not something
    	// Integer.parseInt accepts, so 0 means "no usable version".
    	int version = 0;
    	String filename = getVersionFilename();
    	if(FileUtils.fileExists(filename)) {
    		String version_content = FileUtils.getFileContent(filename);
    		if(version_content != null && version_content.length() > 0) {
    			try {
    				version = Integer.parseInt(version_content);
    			}
    			catch (Exception e) {
				}
    		}
    	}
    	return version;
    }
    
    
    // 打开数据库
    public static DBUtil db_open() {
    	// Returns null if the database file is absent or DBUtil.db_open reports a non-zero result;
    	// a non-null handle is open and the caller must call db_close on it.
    	String dbfile = OfflineData.getOfflineDatabaseFilename();
    	if(!FileUtils.fileExists(dbfile)) {
    		return null;
    	}
    	DBUtil db = new DBUtil();
    	db.setDBName(dbfile);
    	if(db.db_open(MyApplication.getInstance()) != 0) {
    		return null;
    	}
    	return db;
    }
    
    // 检测是否有离线包
    public static boolean hasOfflinePkg(Context ctx) {
    	// The context argument is not used; a package counts as present exactly when the database
    	// opens, and the handle is closed again at once.
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return false;
    	}
    	else {
    		db.db_close();
    		return true;
    	}
    }
    
    // 删除离线包
	public static void removeAll() {
    	// Removes the final archive and the extracted directory but leaves the temp download file,
    	// so an interrupted download can still resume afterwards.
    	String zipfile = getZipFilename();
    	FileUtils.deleteFile(zipfile);
    	String offline_path = getOfflinePath();
    	FileUtils.deleteDirectory(offline_path);
	}
	
	// 获取离线模式是否禁用
    public static boolean isDisabled() {
    	// Defaults to false, so offline data is used unless the preference has been set to true.
    	boolean disabled = SharedUtils.getBoolean("offline_data_disable", false);
    	return disabled;
    }
    
    // 设置离线模式是否禁用
    public static void setDisabled(boolean disable) {
    	SharedUtils.setBoolean("offline_data_disable", disable);
    }
    
    // 获取zjnb列表数据
    public static ArrayList<CategoryBean> get_zjnb_datalist() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		// Null means offline mode is off; callers get the same null when the database cannot
    		// be opened.
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	// An empty list, not null, comes back when the query gives no cursor or no rows, so
    	// callers can tell "no data" from "offline unavailable".
    	ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
    	final String sql = "select * from zjnb order by id asc";
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				CategoryBean bean = new CategoryBean();
				// Columns are looked up by name on each row, so every named column must exist in
				// the table for the read to succeed.
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			// The cursor is closed before the database handle so no open cursor outlives its
			// connection.
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取馆藏文物首页列表数据
    public static ArrayList<CategoryBean> get_gcww_home_datalist() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
    	// Same mapping into CategoryBean as the zjnb list, from the gcww_home table.
    	final String sql = "select * from gcww_home order by id asc";
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				CategoryBean bean = new CategoryBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取馆藏文物首页-子级列表数据
    public static ArrayList<ContentBean> get_gcww_home_sub_datalist(int categoryId) {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<ContentBean> dataList = new ArrayList<ContentBean>();
    	// The category id is formatted as an integer into the filter; for example, 5 gives "where
    	// cid = 5", and rows come back in ascending id order.
    	final String sql = String.format("select * from gcww_home_sublist where cid = %d order by id asc", categoryId);
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				ContentBean bean = new ContentBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setTitle(c.getString(c.getColumnIndex("title")));
				bean.setThumb(c.getString(c.getColumnIndex("thumb")));
				bean.setTime(c.getString(c.getColumnIndex("time")));
				bean.setDesc(c.getString(c.getColumnIndex("desc")));
				bean.setLevel(c.getString(c.getColumnIndex("level")));
				// star is read as an int while level is read as text, matching the ContentBean
				// setters.
				bean.setStar(c.getInt(c.getColumnIndex("star")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取ztfb列表数据
    public static ArrayList<ContentBean> get_ztfb_datalist() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<ContentBean> dataList = new ArrayList<ContentBean>();
    	// String.format with no arguments only returns the query text unchanged.
    	final String sql = String.format("select * from ztfb order by id asc");
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				ContentBean bean = new ContentBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setTitle(c.getString(c.getColumnIndex("title")));
				bean.setThumb(c.getString(c.getColumnIndex("thumb")));
				bean.setTime(c.getString(c.getColumnIndex("time")));
				bean.setDesc(c.getString(c.getColumnIndex("desc")));
				bean.setLevel(c.getString(c.getColumnIndex("level")));
				bean.setStar(c.getInt(c.getColumnIndex("star")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取lcfb列表数据
    public static ArrayList<CategoryBean> get_lcfb_datalist() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
    	// Category rows from lcfb, mapped the same way as the other category lists.
    	final String sql = "select * from lcfb order by id asc";
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				CategoryBean bean = new CategoryBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取最新公告分类列表
    public static ArrayList<CategoryBean> get_zxgg_category() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
    	// Category list whose ids feed get_zxgg_sub_datalist as its cid filter.
    	final String sql = "select * from zxgg_category order by id asc";
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				CategoryBean bean = new CategoryBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取最新公告子列表
    public static ArrayList<ContentBean> get_zxgg_sub_datalist(int categoryId) {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<ContentBean> dataList = new ArrayList<ContentBean>();
    	// Rows in zxgg_sublist whose cid equals the given category id, mapped into ContentBean.
    	final String sql = String.format("select * from zxgg_sublist where cid = %d order by id asc", categoryId);
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				ContentBean bean = new ContentBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setTitle(c.getString(c.getColumnIndex("title")));
				bean.setThumb(c.getString(c.getColumnIndex("thumb")));
				bean.setTime(c.getString(c.getColumnIndex("time")));
				bean.setDesc(c.getString(c.getColumnIndex("desc")));
				bean.setLevel(c.getString(c.getColumnIndex("level")));
				bean.setStar(c.getInt(c.getColumnIndex("star")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取ggfw分类列表
    public static ArrayList<CategoryBean> get_ggfw_category() {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<CategoryBean> dataList = new ArrayList<CategoryBean>();
    	// Category list whose ids feed get_ggfw_sub_datalist as its cid filter.
    	final String sql = "select * from ggfw_category order by id asc";
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				CategoryBean bean = new CategoryBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }
    
    // 获取ggfw子列表
    public static ArrayList<ContentBean> get_ggfw_sub_datalist(int categoryId) {
    	// 是否禁止使用离线模式
    	if(isDisabled()) {
    		return null;
    	}
    	
    	// 打开数据库
    	DBUtil db = OfflineData.db_open();
    	if(db == null) {
    		return null;
    	}
    	ArrayList<ContentBean> dataList = new ArrayList<ContentBean>();
    	// Rows in ggfw_sublist whose cid equals the given category id, mapped into ContentBean.
    	final String sql = String.format("select * from ggfw_sublist where cid = %d order by id asc", categoryId);
    	Cursor c = db.querySQL(sql);
		if(c != null) {
			while(c.moveToNext()) {
				ContentBean bean = new ContentBean();
				bean.setId(c.getInt(c.getColumnIndex("id")));
				bean.setTitle(c.getString(c.getColumnIndex("title")));
				bean.setThumb(c.getString(c.getColumnIndex("thumb")));
				bean.setTime(c.getString(c.getColumnIndex("time")));
				bean.setDesc(c.getString(c.getColumnIndex("desc")));
				bean.setLevel(c.getString(c.getColumnIndex("level")));
				bean.setStar(c.getInt(c.getColumnIndex("star")));
				bean.setContent(c.getString(c.getColumnIndex("content")));
				dataList.add(bean);
			}
			c.close();
		}
    	db.db_close();
    	return dataList;
    }

	
    // 解压文件夹
	public static boolean unZipFolder(String zipFileString, String outPathString)
	{
		// Returns true only after every entry has been written; an exception, an entry resolving
		// outside the target, or a failed parent mkdirs returns false and leaves any files already
		// extracted in place.
		ZipInputStream inZip = null;
		FileOutputStream out = null;
		try
		{
			inZip = new ZipInputStream(new FileInputStream(zipFileString));
			ZipEntry zipEntry;
			String szName = "";
			// 解压目录的规范路径，用于拒绝跳出该目录的条目
			String outCanonical = new File(outPathString).getCanonicalPath() + File.separator;
	
			// Entries are handled in archive order; getNextEntry also positions the stream at the
			// start of that entry's data.
			while ((zipEntry = inZip.getNextEntry()) != null)
			{
				szName = zipEntry.getName();
	
				if (zipEntry.isDirectory())
				{
					// 去掉末尾的分隔符
					szName = szName.substring(0, szName.length() - 1);
					// A directory entry such as "content/" becomes "content" and is created as
					// <out>/content.
					File folder = new File(outPathString + File.separator + szName);
					// An entry such as "../x/" resolves to a canonical path outside the target
					// directory and stops the whole extraction.
					if (!folder.getCanonicalPath().startsWith(outCanonical)) {
						return false;
					}
					folder.mkdirs();
	
				}
				else
				{
					File file = new File(outPathString + File.separator + szName);
					if (!file.getCanonicalPath().startsWith(outCanonical)) {
						return false;
					}
					// Debug log of the parent directory the entry's file is written into.
					Log.v("devtag", file.getParentFile().getPath());
					if (!file.getParentFile().exists()) {
						if (!file.getParentFile().mkdirs()) {
							return false;
						}
					}
					// Creating or truncating the file before opening the stream means an entry
					// with no data still leaves an empty file.
					file.createNewFile();
	
					// get the output stream of the file
					out = new FileOutputStream(file);
					int len;
					// Reading returns -1 at the end of the current entry, not of the archive, so
					// this loop copies exactly one entry per pass in 1024-byte chunks.
					byte[] buffer = new byte[1024];
					// read (len) bytes into buffer
					while ((len = inZip.read(buffer)) != -1)
					{
						// write (len) byte from buffer at the position 0
						out.write(buffer, 0, len);
						out.flush();
					}
					// Each entry's stream is closed before the next entry; the finally block
					// closes the last reference again, which has no further effect.
					out.close();
				}
			}
			inZip.close();
			return true;
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null) out.close();
				if (inZip != null) inZip.close();
			}
			catch (Exception e)
			{
			}
		}
		// Reached only after an exception.
		return false;
	}
    
    // 解压缩
    public static int releasePackage(Context ctx) {
    	// Result codes: 0 success, 1 no temp download, 2 rename failed, 3 archive missing after
    	// rename, 4 extraction failed, 5 extracted but the database would not open.
    	String tmpfile = OfflineData.getTempZipFilename();
    	if(!FileUtils.fileExists(tmpfile)) {
    		return 1;
    	}
    	
    	// 重命名
    	String zipfile = OfflineData.getZipFilename();
    	// Any earlier final archive is deleted first so the rename target is free.
    	if(FileUtils.fileExists(zipfile)) {
    		FileUtils.deleteFile(zipfile);
    	}
    	if(!FileUtils.renameFile(tmpfile, zipfile)) {
    		return 2;
    	}
    	if(!FileUtils.fileExists(zipfile)) {
    		return 3;
    	}
    	// Normally already gone after the rename; this removes anything left under the temp name.
    	FileUtils.deleteFile(tmpfile);
    	
    	// 解压缩
    	String dst = OfflineData.getOfflinePath();
    	// Stays null when there was no earlier package; when non-null it marks that the old
    	// directory was moved aside and must be restored or deleted.
    	String tmp = null;
    	if(FileUtils.fileExists(dst)) {
    		tmp = OfflineData.getOfflineTempPath();
    		FileUtils.deleteDirectory(tmp);
    		FileUtils.renameFile(dst, tmp);
    	}
		// Extraction always starts in an empty directory, because any earlier contents were moved
		// to the temp path.
		FileUtils.createDirectory(dst);
		// On failure, the partial extraction is discarded and the earlier package, if any, is
		// moved back, so the app keeps its previous data.
		if(!unZipFolder(zipfile, dst)) {
			MyUtils.deleteFile(zipfile);
			FileUtils.deleteDirectory(dst);
			if(tmp != null) {
				FileUtils.renameFile(tmp, dst);
			}
    		return 4;
    	}
		
		// 检测离线包是否有效
		if(!hasOfflinePkg(ctx)) {
			MyUtils.deleteFile(zipfile);
			FileUtils.deleteDirectory(dst);
			if(tmp != null) {
				FileUtils.renameFile(tmp, dst);
			}
			return 5;
		}
		
		// On success only the extracted directory is kept; both the archive and the earlier
		// package are removed.
		MyUtils.deleteFile(zipfile);
		if(tmp != null) {
			FileUtils.deleteDirectory(tmp);
		}
		
		return 0;
    }
    
    // assets读取文件内容
    public String getFromAssets(Context ctx, String fileName){ 
        // Lines are joined without separators, so an asset with the lines "a" and "b" yields "ab";
        // any failure returns "", which looks the same as an empty asset.
        try { 
            InputStreamReader inputReader = new InputStreamReader(ctx.getResources().getAssets().open(fileName) );
            BufferedReader bufReader = new BufferedReader(inputReader); 
            String line = ""; 
            String Result = ""; 
            while((line = bufReader.readLine()) != null) 
                Result += line; 
            bufReader.close();
            return Result; 
        } 
        catch(Exception e) {
            e.printStackTrace(); 
        }
        return "";    
    } 
    
    // 获取模板html内容，目前只有类型3011有模板
    public String getTplContentWithType(int type, Context ctx) {
    	String tplContent = "";
    	
    	// Only Action.ZJNB_DETAIL has a template; every other type gets an empty string.
    	if(type == Action.ZJNB_DETAIL) {
        	tplContent = getFromAssets(ctx, "tpl/tpl_zjnb.html");
    	}
    	
    	return tplContent;
    }
    
    /*
     * 获取离线包总大小，失败返回-1
     */
	public static long getDownloadTotalLength() {
		// Sends the same request headers as the download but without a Range header, so the length
		// is that of the whole file.
		try{
			String remote_url = data_url;
			
 
			URL url = new URL(remote_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", remote_url);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)"); 
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();

			int code = conn.getResponseCode();
			long total_len = 0;
			// Any status other than 200 counts as failure and gives -1.
			if(code != HttpURLConnection.HTTP_OK){
				conn.disconnect();
				return -1;
			}
			// getContentLength also returns -1 when the server sends no length header, so -1 does
			// not always mean an error.
			total_len = conn.getContentLength();
			conn.disconnect();
			return total_len;
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * Both methods are called on the download thread; setProgress gets 0 to 100 after each chunk,
	 * and onFinish gets 0 for complete, 1 for an HTTP or I/O failure, -100 for cancelled, or 100
	 * for a length mismatch.
	 */
	public static interface DownloadCallback {
		public void setProgress(int progress);
		public void onFinish(int retCode);
	}

	/**
	 * The most recently started download thread; the download loop checks its interrupted status
	 * and cancelDownload interrupts it.
	 */
	public static DownloadThread _downloadThread = null;

	public static class DownloadThread extends Thread {
		public DownloadCallback callback = null;

		@Override
		public void run() {
			// The boolean result is dropped here; the thread reports only through the callback.
			doDownloadOfflinePackage(callback);
		}
	}
	
	/*
	 * 下载离线包
	 */
	public static boolean downloadOfflinePackage(DownloadCallback callback) {
		// Cleared before the new thread starts so a cancel from an earlier download does not stop
		// this one at once.
		_cancelFlag = false;
		DownloadThread thread = new DownloadThread();
		thread.callback = callback;
		// Assigned before start because the download loop reads this field to check for
		// interruption.
		_downloadThread = thread;
		thread.start();
		// Always returns true; the actual outcome arrives later through onFinish.
		return true;
	}

	public static void resetDownloadFile() {
		// Deleting the temp file resets the resume offset to zero for the next download.
		String dst_file = getTempZipFilename();
		FileUtils.deleteFile(dst_file);
	}

	/*
	 * 执行离线包下载任务，支持断点续传
	 */
	public static boolean doDownloadOfflinePackage(DownloadCallback callback) {
		long alreadyDownloadSize = 0;
		long totalDownloadLength = 0;
		String dst_file = getTempZipFilename();
		// The length of the partial file is the resume offset; totalDownloadLength starts there so
		// progress also counts bytes from earlier runs.
		alreadyDownloadSize = FileUtils.getFileLength(dst_file);
		totalDownloadLength = alreadyDownloadSize;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		RandomAccessFile file = null;
		
		try{
			int retCode = 0;  //返回值
			
			String remote_url = data_url;
			
 
			URL url = new URL(remote_url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", remote_url);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)"); 
			conn.setRequestProperty("Connection", "Keep-Alive");
			// A range is requested only when some bytes are already on disk; a fresh download asks
			// for the whole file.
			if (alreadyDownloadSize > 0) {
				conn.setRequestProperty("Range", "bytes="+ alreadyDownloadSize + "-");
			}
			conn.connect();
			MyUtils.showLog(String.format("code=%d", conn.getResponseCode()));
			// Any status other than 200 or 206 discards the partial file, so the next attempt
			// starts from zero.
			if(conn.getResponseCode() != 200 && conn.getResponseCode() != 206){
				conn.disconnect();
				resetDownloadFile();
				if(callback != null) {
					callback.onFinish(1);
				}
				return false;
			}
			// 200 means the server ignored the range and sends the whole file, so start over
			if(conn.getResponseCode() == 200) {
				resetDownloadFile();
				alreadyDownloadSize = 0;
				totalDownloadLength = 0;
			}

			// For example, 400 bytes on disk and a 206 response with Content-Length 600 give a
			// total of 1000.
			long total_len = conn.getContentLength() + totalDownloadLength;
			MyUtils.showLog(String.format("length=%d", total_len));
			inStream = conn.getInputStream();
			
			byte[] buffer = new byte[1024];     
			int offset = 0;     
			
			file = new RandomAccessFile(dst_file, "rw");
			// Writing starts at the resume offset, so new bytes are appended after the partial
			// data already on disk.
			file.seek(alreadyDownloadSize);

			// Cancellation and interruption are checked before each read, so the loop stops at a
			// chunk boundary.
			while (!_cancelFlag && !_downloadThread.isInterrupted()
					&& (offset = inStream.read(buffer, 0, 1024)) != -1) {
				file.write(buffer, 0, offset);
				
				totalDownloadLength += offset;
				
				if(callback != null) {
					int progress = 0;
					if(total_len > 0) {
						// For example, 250 of 1000 bytes gives 25; the result is capped at 100,
						// and an unknown total leaves it at 0.
						progress = (int)(totalDownloadLength*100/total_len);
					}
					if(progress > 100) {
						progress = 100;
					}
					callback.setProgress(progress);
				}
			}
			
			MyUtils.showLog("download task end...");
			
			file.close();
			inStream.close();

			// Cancellation sets -100, which then skips the length check below.
			if(_cancelFlag) {
				retCode = -100;
				MyUtils.showLog("cancel by user");
			}
			
			MyUtils.showLog(String.format("total=%d down=%d", total_len, totalDownloadLength));
			// For example, a stream that ends at 900 of 1000 bytes reports 100, and the partial
			// file is kept so a later call resumes from byte 900.
			if(retCode == 0 && totalDownloadLength != total_len) {
				retCode = 100;
			}

			MyUtils.showLog(String.format("retCode=%d", retCode));
			
			if(callback != null) {
				callback.onFinish(retCode);
			}

			// True means the transfer loop ran to its end; the callback's code tells whether the
			// file is complete.
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// Exceptions are reported with the same code 1 as a bad HTTP status, but here the
			// partial file is kept.
			if(callback != null) {
				callback.onFinish(1);
			}
			return false;
		}finally{
			// Closes again in case an exception skipped the closes above; errors while closing are
			// ignored.
			try{
				if(file != null) file.close();
				if(inStream != null) inStream.close();
			}catch(Exception e){
			}
			if(conn != null) conn.disconnect();
		}
	}
	
	public static void cancelDownload() {
		// Does nothing if no download has been started; otherwise it sets the flag and interrupts
		// the thread, and the thread itself then reports -100 through onFinish.
		if(_downloadThread != null) {
			_cancelFlag = true;
			_downloadThread.interrupt();
			MyUtils.showLog("cancel download...");
		}
	}
	
	
}
