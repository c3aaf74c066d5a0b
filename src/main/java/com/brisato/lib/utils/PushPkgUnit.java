/*
 * Keeps the push messages for one package name, grouped by integer type in a SparseArray of lists,
 * and persists them as delimited strings in a SharedPrefsHelper named "data_" plus the package
 * name. It also lays out that package's image, big-image and APK folders. The constructors set up
 * prefs and paths, then load the cached messages. Each save, update or remove edits the in-memory
 * lists while holding the SparseArray's lock, then rewrites every type's string through
 * saveAllPushData. Loading drops records that fail to parse or that checkPushData rejects. The
 * class also stores per-package settings such as version id, channel code, gid and timestamps.
 */
package com.brisato.lib.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.BrisatoCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 每个handle（包）所对应的
 */
public class PushPkgUnit {
	
	/**
	 * Only a non-null bundle initialises prefs and paths; the package name is read from the "pkg"
	 * key, the same key getBundle writes, so a unit can be rebuilt from its own bundle.
	 */
	public PushPkgUnit(Context context,Bundle data){
		
		if(data!=null){
			this.packageName = data.getString("pkg");
			mContext = context;
			// Prefs must exist before loadPushData, which reads every "msg_" key from them.
			prefs = new SharedPrefsHelper(mContext,"data_"+packageName);
			// Paths are set before loading because checkPushData can delete files through
			// removePushData and clearFiles.
			initPathInfo(context);
			//从缓存文件取出数据
			loadPushData();
		}
		
	}
	
	public PushPkgUnit(Context context,String pkgname){
		
		this.packageName = pkgname;
			mContext = context;
			prefs = new SharedPrefsHelper(mContext,"data_"+packageName);
			initPathInfo(context);
			//从缓存文件取出数据
			loadPushData();

		
	}
		
	public Bundle getBundle(){
		Bundle b = new Bundle();
		b.putString("pkg", packageName);
		return b;
	}
	
	
	/**
	 * Uses the parent of the app cache dir when external storage is not mounted, otherwise the
	 * external storage root. The per-package folders are created only for package names longer
	 * than three characters; for example, "com.a" qualifies but "abc" or null keeps the field
	 * defaults.
	 */
	public void initPathInfo(Context context) {
		if (context == null) {
			return;
		}
		String state = Environment.getExternalStorageState();
		

		if (!TextUtils.equals(state, Environment.MEDIA_MOUNTED)){
			rootPath = context.getCacheDir().getParent();
			rootPath+="/";
		}else {
			rootPath = Environment.getExternalStorageDirectory()+"/";
		}
		
		if (packageName != null && packageName.length() > 3) {
			File f = new File(rootPath + "BrisatoMsg");
			if (!f.exists()) {
				// A single-level mkdir is enough here because rootPath already exists.
				f.mkdir();
			}
			chmodReadable(f.getParentFile());
			chmodReadable(f);
			brisatoDir = rootPath + "BrisatoMsg/" + packageName + "/";
			File f1 = new File(brisatoDir);
			if (!f1.exists()) {
				f1.mkdir();
			}
			
			chmodReadable(f1.getParentFile());
			chmodReadable(f1);
			imgDir	= brisatoDir+"img/";
			filesDir = brisatoDir+"files/";
			bigImgDir = brisatoDir+"bigimg/";
			prepareDir(imgDir);
			prepareDir(filesDir);
			prepareDir(bigImgDir);
		}
	}
	
	
	/**
	 * Unlike initPathInfo, mkdirs also creates any missing parent folders before both levels are
	 * made readable.
	 */
	private static void prepareDir(String cachePath) {
		File f = new File(cachePath);
		if (!f.exists()) {
			f.mkdirs();
		}
		chmodReadable(f.getParentFile());
		chmodReadable(f);
	}

	/**
	 * 其他应用（如安装程序）可以读取和进入，但不能写入
	 */
	static void chmodReadable(File file) {
		// With ownerOnly set to false, read and execute are granted to everyone, so other apps can
		// list and open the folder; write permission is left unchanged.
		file.setReadable(true, false);
		file.setExecutable(true, false);
	}
	
	private Context mContext;
	
	private SharedPrefsHelper prefs;
	
	String packageName;
	
	/**
	 * These defaults are computed before the constructor body runs; initPathInfo replaces them
	 * only when the package name passes its length check.
	 */
	private String rootPath = Environment.getExternalStorageDirectory()+"/";
	
	private String brisatoDir = rootPath+"BrisatoMsg/";
	
	String imgDir = brisatoDir+"img/";
	String bigImgDir = brisatoDir+"bigimg/";
	String filesDir = brisatoDir+"files/";
	
	
	/**
	 * Maps a message type to a List of PushData. The object also serves as the lock for every
	 * method that changes or scans the lists.
	 */
	private SparseArray pushDataByType = new SparseArray();

	
	/**
	 * save all push data to preferences
	 */
	public void saveAllPushData() {
		
		// Each record is written as 14 '#'-separated fields ending with '|', under the key "msg_"
		// plus the type, for example "7#5#0#Hi#...#0|". Title, content and url are stripped in a
		// copy, while fullContent is stripped in place on the stored object, because a stray
		// separator would shift the fields when loadPushData splits them.
		synchronized (pushDataByType) {
		for(int t : PushData.PUSH_DATA_TYPES){
			
		List<PushData> saveList = (List<PushData>) pushDataByType.get(t);
		// A type without a list still writes an empty string, which overwrites the earlier cache
		// for that type.
		String msgcache = "";
		if (saveList != null) {
			for (PushData m : saveList) {
				if(m.fullContent!=null){
					String newContent = m.fullContent.replace("#", "");
					newContent = newContent.replace("|", "");
					m.fullContent = newContent;
				}
				msgcache += m.id + "#" + m.type + "#" + m.imgId + "#"
						+ stripSeparators(m.title) + "#" + stripSeparators(m.content) + "#" + stripSeparators(m.url) + "#" + m.packageName
						+ "#" + m.version + "#" + m.bigimgId+"#"+m.fullContent+"#"+m.md5Img+"#"+m.md5ImgBig+"#"+(m.md5File!=null&&m.md5File.length()!=0?m.md5File:"null")+"#"+m.extime+ "|";
				
			}
		}
		
		if(t==1){
			GlobalLog.d("MSG SAVE TYPE SIZE: "+saveList.size());
		}
		GlobalLog.e("save content type: "+t+" pkg: "+packageName+" ["+msgcache+"]");
		prefs.putString("msg_"+t, msgcache);

		}
		}
		
	}
	
	
	/**
	 * 去掉字段分隔符#和记录分隔符|
	 */
	private static String stripSeparators(String s) {
		return s == null ? null : s.replace("#", "").replace("|", "");
	}

	/**
	 * Sorts the list in place by ascending id, so its last element has the largest id;
	 * checkInstallMsg depends on this order.
	 */
	public static void sortPushData(List<PushData> list){
		
		Collections.sort(list,new Comparator<Object>(){

			@Override
			public final int compare(Object arg0, Object arg1) {
				PushData left = (PushData) arg0;

				PushData right = (PushData) arg1;
				return (int)(left.id-right.id);
			}});
	}
	
	/**
	 * Rejects null input and negative id or type, then stores a copy so later changes by the
	 * caller are not persisted. No duplicate-id check is made here; removePushData deletes every
	 * entry that shares an id.
	 */
	public void savePushData(PushData pushData) {
		if(pushData==null||pushData.id<0||pushData.type<0){
			return;
		}
		PushData temp = new PushData(pushData);
		synchronized (pushDataByType) {
		List<PushData> saveList = (List<PushData>) pushDataByType.get(temp.type);
		if (saveList == null) {
			saveList = new ArrayList<PushData>();
			pushDataByType.append(temp.type, saveList);
		}

		
		saveList.add(temp);
		}
		saveAllPushData();
	}
	

	/**
	 * Replaces a stored record that has the same id. The nested getPushData call takes the same
	 * lock again, which Java's reentrant monitors allow.
	 */
	public void updatePushData(PushData p){
		if(p==null||p.id<0||p.type<0){
			return;
		}
		PushData temp = new PushData(p);
		synchronized (pushDataByType) {
		List<PushData> saveList = (List<PushData>) pushDataByType.get(temp.type);
		if (saveList == null) {
			saveList = new ArrayList<PushData>();
			pushDataByType.append(temp.type, saveList);
			saveList.add(temp);
		}else {
			PushData old = getPushData(temp.id);
			if (old == null) {
				saveList.add(temp);
			}else{
				saveList.remove(old);
				saveList.add(temp);
			}
		}
		}
		saveAllPushData();
	}
	
	
	/**
	 * 从缓存文件中取出所有的信息
	 */
	public void loadPushData() {
		// Rebuilds every type from prefs. A missing key still yields an empty list, so each type
		// in PUSH_DATA_TYPES maps to a list afterwards.
		synchronized (pushDataByType) {
		// parse msg per line
		pushDataByType.clear();
		for(int t : PushData.PUSH_DATA_TYPES){
		String itemString = prefs.getString("msg_"+t);
		if (itemString == null) {
			List<PushData> list = new ArrayList<PushData>();
			pushDataByType.append(t, list);
			continue;
		
		}
		String[] items = itemString
				.split("\\|");
		List<PushData> list = new ArrayList<PushData>();
		for (String item : items) {
			
			PushData d = new PushData();
			String ss[] = item.split("#");
			// Catches fragments that are too short, such as an empty cache: "" splits into [""],
			// which has length 1 and is skipped.
			if (ss.length < 14) {
				continue;
			}
			// A malformed number in any numeric field throws, and the whole record is skipped.
			try{
			d.id = Integer.parseInt(ss[0]);
			
			d.type = Integer.parseInt(ss[1]);
			
			d.imgId = Integer.parseInt(ss[2]);
			
			d.title = ss[3];
			
			d.content = ss[4];
			
			d.url= ss[5];
			d.packageName = ss[6];
			d.version = Integer.parseInt(ss[7]);
			d.bigimgId = Integer.parseInt(ss[8]);
			d.fullContent = ss[9];
			d.md5Img = ss[10];
			d.md5ImgBig = ss[11];
			d.md5File = ss[12];
			d.extime = Long.parseLong(ss[13]);
			d.belongPkg = packageName;
			// The "null" placeholder written by saveAllPushData, and any value under three
			// characters, are normalised to "", which isPassVerifyCode then treats as having no
			// checksum.
			if(d.md5File==null||d.md5File.length()<3||d.md5File.equals("null")){
				d.md5File = "";
			}
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
			
			
			// Records that checkPushData reports as expired or already applied are left out of the
			// rebuilt list.
			if(d.id<0||d.type<0||checkPushData(d)<0){
				continue;
			}
			list.add(d);
		}
		pushDataByType.append(t, list);
		}
		}
	}
	
	
	/**
	 * 检测是否有消息是否已经失效
	 */
	final int checkPushData(PushData data){
		
		
		// Only types 4 and 5 are checked; all other types return 0. An expired record is removed
		// and returns -1. Otherwise it returns 1 while the offered version is newer than the
		// installed one or the lookup gives a negative value. For example, version 12 against
		// installed 10 returns 1, but against installed 12 the record is removed and -1 is
		// returned.
		if(data.type==5||data.type==4){
			
			GlobalLog.v("DATA PKG: " + data.packageName + " CONTEXT PKG: " + mContext.getPackageName() + " DATA VERSION: " + data.version + " CURRENT VERSION: " + BTUtil.getVerCode(mContext));

			if (data.extime > 0 && System.currentTimeMillis() > data.extime)
			{
				removePushData(data.id,true);
			}
			else
			{
				int vcode = BTUtil.getAPKVersion(mContext,data.packageName);
				
				if(vcode<0)
					return 1;
				
				if (data.version > vcode)
				{
					return 1;
				}
				else
				{
					removePushData(data.id,true);
				}
			}
		}else {
			return 0;
		}
		
		return -1;
	}
	
	
	/**
	 * 检测是否有信息是首次出现，要产生提示
	 */
	final int checkGenUpdate(PushData data){
		
		
		// For types 4 and 5 it returns 1 only once per UPDATE_TIP_TIME interval, because it stamps
		// the time as it returns; a repeat call within the interval returns -1. Other types return
		// 0.
		if(data.type==5||data.type==4){
		
			if(isGenUpdateMsg(data.type)){
				setGenUpdateTime(data.type);
				return 1;
			}
		}else {
			return 0;
		}
		
		return -1;
	}
	
	
	/**
	 * Wipes every stored key for this package, while the in-memory lists stay as they are.
	 */
	public void clear(){
		prefs.clearAll();
		Log.v("BrisatoControllerService", "preference is clear: "+packageName);
	}
	
	
	/**
	 * 删除图片、文件和预资源
	 */
	public void clearFiles(PushData m){
		
		if(m==null){
			return ;
		}
			//清除apk
		if(checkAPKFile(m)){
			// The APK is deleted whether or not it passed verification, because checkAPKFile
			// already deletes a file that fails.
			File f = new File(filesDir+m.id+".apk");
			f.delete();
		}
		
		
		
		// checkImgFile also returns true when imgId is 0 or less, so a delete is attempted on a
		// path such as img/0.png, which returns false if the file does not exist.
		if(checkImgFile(m)){
			File file = new File(imgDir + m.imgId + ".png");
			file.delete();
		}
		
		if(checkBigImgFile(m)){
			File file = new File(bigImgDir + m.bigimgId + ".png");
			file.delete();
		}
	}
	
	
	
	/**
	 * 删除指定的PushData和指定的文件
	 * @param id
	 * @param deleteFile 是否删除文件
	 */
	public void removePushData(long id, boolean deleteFile) {
		// The record's type is taken from a copy found by getPushData, and every entry in that
		// type's list with a matching id is removed. Working on a snapshot, for example ids
		// [3,7,7] with id 7, removes index 1 and then index 2-1=1.
		if(id<0){
			return;
		}
		synchronized (pushDataByType) {
			
			PushData msg = getPushData(id);
			
			if(msg==null){
				return;
			}
			
			List<PushData> saveList = (List<PushData>) pushDataByType.get(msg.type);
		if (saveList == null || saveList.size() == 0) {
			return;
		}
		int count = 0;
		List<PushData> temp = new ArrayList<PushData>(); 
		temp.addAll(saveList);
		for (int i=0;i<temp.size(); i++) {
			if(temp.get(i)==null){
				continue;
			}
			if(temp.get(i).id == id){
			
				// earlier removals shift the remaining indices
				saveList.remove(i - count);
			count++;
			}

		}

		
		if(count==0){
			Log.e("PushPkgUnit", "NO REMOVE DATA? "+msg.id);
		}
		else{
			GlobalLog.v("REMOVE PUSH DATA: "+id+" isDeleteFile: "+deleteFile+" FROM: "+packageName+" COUNT: "+count);
		}
		
		
		if(deleteFile){
			clearFiles(msg);
		}
		
		if(mContext!=null){
				//删除通知
				NotificationManager notifMgr = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifMgr != null) {
					
					GlobalLog.i("CANCEL NOTIFICATION: "+msg.id);

					// The notification id is the message id plus 1024, so a notification must be
					// posted with the same offset to be cancelled here.
					notifMgr.cancel((int) (msg.id + 1024));
				}
			}
		}
		
		saveAllPushData();
	}
	
	
	
	/**
	 * 清除指定包名的内容
	 * @param packageName
	 */
	public void clearPushDataByPackageName(String packageName){
		// Iterates a snapshot from getAllPushData so removals do not disturb the loop. The
		// parameter shadows the field, so it is matched against each record's target packageName.
		List<PushData> list = getAllPushData();
		if(list==null){
			return;
		}
		for(PushData d : list){
			
			// checkPushData may remove an expired or installed update record itself; such records
			// are skipped.
			if(checkPushData(d)<0){
				continue;
			}
			
			if(d.packageName!=null&&d.packageName.equals(packageName)){
				removePushData(d.id,true);
			}
			
			
		}
	}
	
	
	/**
	 * The path is built from the Context's own package folder, not from this unit's packageName.
	 */
	public static String getAPKPath(Context context,PushData pushData){
		String p = getFilePath(context);
		if(p==null){
			return null;
		}
		
		return p+pushData.id+".apk";
	}
	
	
	/**
	 * Like the instance version, it sets m.filepath when the file verifies and deletes the file
	 * when it fails.
	 */
	public static boolean checkAPKFile(Context context,PushData m){
		if(m==null){
			return false;
		}
		String p = getFilePath(context);
		if(p==null){
			return false;
		}
		File file = new File(p + m.id + ".apk");
		if (file.exists()) {
			if(isPassVerifyCode(m,file)){
				m.filepath = file.getAbsolutePath();
				return true;
			}else {
				file.delete();
				m.filepath = null;
			}
			
		}
		return false;
	}
	
	
	public boolean checkAPKFile(PushData m){
		File file = new File(filesDir + m.id + ".apk");
		if (file.exists()) {
			if(isPassVerifyCode(m,file)){
				m.filepath = file.getAbsolutePath();
				return true;
			}else {
				file.delete();
				m.filepath = null;
			}
			
		}
		return false;
	}
	
	
	/**
	 * Returns true when no image is expected (imgId 0 or less) or when the PNG exists.
	 */
	public boolean checkImgFile(PushData m){
		if (m.imgId > 0) {
			File file = new File(imgDir + m.imgId + ".png");
			if (file.exists())
				return true;
			else {
				return false;
			}
		}
		
		return true;
	}
	
	
	public boolean checkBigImgFile(PushData m){
	if (m.bigimgId > 0) {
			File file = new File(bigImgDir + m.bigimgId + ".png");
			if (file.exists())
				return true;
			else {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Reloads from prefs first, which reruns checkPushData, then collects records whose big image
	 * file exists across every stored type.
	 */
	public List<PushData> getBigImgList(){
		List<PushData> result = new ArrayList<PushData>();
		loadPushData();
		for(int i=0;i<pushDataByType.size();i++){
			List<PushData> l = (List<PushData>) pushDataByType.valueAt(i);
			if(l!=null&&l.size()>0){
				for(PushData p : l){
					if(p!=null&&p.bigimgId>0&&new File(bigImgDir+p.bigimgId+".png").exists()){
						result.add(p);
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * 从所有的PushData对象中获取基准更新和个性化更新的对象，如果两者都存在，取基准更新 
	 * @return
	 */
	public PushData getUpdateMsg(){
		// A type 5 message takes precedence; type 4 is used only when type 5 has none. Only the
		// first entry of each list is considered.
		List<PushData> list = (List<PushData>) pushDataByType.get(5);
		PushData msg = null;
		if (list != null && list.size() > 0) {
			msg = list.get(0);

		}
		
		if(msg==null){
			list = (List<PushData>) pushDataByType.get(4);
			if (list != null && list.size() > 0) {
				msg = list.get(0);

			}
		}
		
		return msg;
	}
	
	
	/**
	 * Walks type 6 backwards so that removePushData shrinking the list does not shift indices
	 * still to be visited. It returns the first record whose app is not installed and whose APK
	 * verifies.
	 */
	public PushData getInstallMsg(){
		List<PushData> list = (List<PushData>) pushDataByType.get(6);
		if(list!=null&&list.size()>0){
			for(int i=list.size()-1;i>=0;i--){
				PushData p = list.get(i);
				if(BTUtil.isExistApp(mContext, p.packageName)){
					removePushData(p.id,true);
				}else {
					if(checkAPKFile(p)){
						return p;
					}
				}
			}
			
		}
		return null;
	}
	
	/**
	 * After sorting, it walks from the highest id. Records for installed apps are removed. If the
	 * newest remaining record's APK verifies, every older record is removed. Because size is read
	 * again each pass, with ids [1,2,3] where 3 is installed, 3 is removed and 2 becomes the
	 * candidate checked at i==size-1.
	 */
	public void checkInstallMsg(){
		List<PushData> list = (List<PushData>) pushDataByType.get(6);
		if(list!=null&&list.size()>0){
			
			sortPushData(list);
			//忽略其更新，除此外都删除
			boolean findright = false;
			for (int i = list.size() - 1; i >= 0; i--) {
				PushData p = (PushData) list.get(i);
				if(BTUtil.isExistApp(mContext, p.packageName)){
					removePushData(p.id,true);
				}else {
					if(i==list.size()-1){
						if(checkAPKFile(p)){
							findright = true;
						}
					}else{
						if(findright){
							removePushData(p.id,true);
						}
					}
					
				}
			}
			
			
		}
	}
	
	
	/**
	 * 获取所有PushData
	 * @return
	 */
	public List<PushData> getAllPushData(){
		// The result is a new list, but it holds the same PushData objects as the store.
		List<PushData> result = new ArrayList<PushData>();
		
		synchronized (pushDataByType) {
		for(int t : PushData.PUSH_DATA_TYPES){
			List<PushData> l = (List<PushData>) pushDataByType.get(t);
			if(l!=null)
				result.addAll(l);
		}
		}
		return result;
	}
	
	
	/**
	 * 按id获取PushData的副本
	 * @param id
	 * @return
	 */
	public PushData getPushData(long id){
		// Returns a copy of the first match, searching types in PUSH_DATA_TYPES order.
		synchronized (pushDataByType) {
		for(int t : PushData.PUSH_DATA_TYPES){
			List<PushData> l = (List<PushData>) pushDataByType.get(t);
			if(l==null||l.size()==0){
				continue;
			}
			for(PushData p : l){
				if(p.id==id){
					return new PushData(p);
				}
			}
		}
		}
		return null;
	}
	
	
	/**
	 * get data by type
	 * @param type
	 * @return
	 */
public List<PushData> getPushDataList(int type){
		
		// Gives the caller its own list, so changes to the list do not affect the store; an
		// unknown type gives an empty list.
		List<PushData> l = new ArrayList<PushData>();
		List<PushData> d = (List<PushData>) pushDataByType.get(type);
		if(d!=null){
			l.addAll(d);
		}
		
		return l;
	}
	
	
	/**
	 * 获取空间默认id
	 * @return
	 */
	public int getVersionId() {
		// A negative stored value is replaced by 1.
		int i = prefs.getInt("versionid");
		if (i < 0) {
			i = 1;
		}
		return i;
	}

	public void setVersionId(int mVersionId) {
		prefs.putInt("versionid", mVersionId);
	}
	
	
	
	/**
	 * 获取apk code
	 * @return
	 */
	public int getApkCode() {
		int i = prefs.getInt("apkcode");
		if (i < 0) {
			i = 1;
		}
		return i;
	}

	public void setApkCode(int code) {
		prefs.putInt("apkcode", code);
	}

	
	
	public int getIconResId(){
		return prefs.getInt("app_icon_id");
	}
	
	public void setIconResId(int iconId){
		prefs.putInt("app_icon_id",iconId);
	}
	
	
	/**
	 * 获取渠道号
	 * 
	 * @return
	 */
	public String getChannelCode() {
		// Falls back to "N0000" when no channel code is stored.
		String code = prefs.getString("channelcode");
		if (code != null) {
			return code;
		}
		return "N0000";
	}

	public void setChannelCode(String elemCode) {
		prefs.putString("channelcode", elemCode);
	}
	
	

	public String getGid() {
		// String concatenation turns a null result into the text "null".
		return ""+prefs.getStringOrDefault("gid","-1");
	}

	public void setGid(String gid) {
		prefs.putString("gid", gid);
	}
	

	/**
	 * 距上次记录是否已超过一天
	 * @return
	 */
	public boolean isFirstData(){
		long firstdayTime = prefs.getLong("last_first_day");
		// 86400000 ms is 24 hours; for example, a stamp 25 hours old returns true. A stamp of 0
		// also gives true.
		return (System.currentTimeMillis()-firstdayTime)>86400000;
	}
	
	
	public void saveFirstData(){
		prefs.putLong("last_first_day", System.currentTimeMillis());
	}
	
	
	/**
	 * 设置检查服务器更新的时间戳
	 * @param time
	 */
	public void saveCheckServerTime(long time){
		prefs.putLong("check_server_time",time);
	}
	
	
	/**
	 * 获取上次检查服务器时间
	 * @return
	 */
	public long getCheckServerTime(){
		return prefs.getLong("check_server_time");
	}
	
	
	/**
	 * 设置服务器时间
	 * @param time
	 */
	public void saveServerTime(long time){
		prefs.putLong("server_time",time);
	}
	
	
	/**
	 * 获取服务器时间
	 * @return
	 */
	public long getServerTime(){
		return prefs.getLong("server_time");
	}
	
	
	/**
	 * 判断某一类型距上次提示是否已超过提示间隔
	 * @param type
	 * @return
	 */
	public boolean isGenUpdateMsg(int type){
		long l = prefs.getLong("update_gen_time"+type);
		// Elapsed time equal to UPDATE_TIP_TIME already counts as due.
		return System.currentTimeMillis()-l>=BrisatoConfig.getInstance().UPDATE_TIP_TIME;
	}
	
	
	/**
	 * 保存某一更新提示的时间
	 * @param type
	 */
   public void setGenUpdateTime(int type){
		prefs.putLong("update_gen_time"+type,System.currentTimeMillis());
	}
   
   
   /**
    * 判断指定的文件是否通过验证码
    * @param data
    * @param f
    * @return
    */
   public static boolean isPassVerifyCode(PushData data,File f){
	   // A checksum shorter than five characters, including the "" set by loadPushData, passes
	   // without hashing. Otherwise the stored value must equal FileMd5Util's result exactly.
	   String verifyCode = data.md5File;
		if(verifyCode==null||verifyCode.length()<5){
			return true;
		}
		
		String md5 = FileMd5Util.getFileMd5(f);
		
		return TextUtils.equals(verifyCode, md5);
		
   }
   

   /**
    * 基准路径为/mnt/sdcard/BrisatoMsg/包名/
    */
   protected static String getBasePath(Context c){
	   // Chooses the same root as initPathInfo, but only builds the path string and creates no
	   // folders.
	   if(c==null){
		   return null;
	   }
	   
	   String packageName = c.getPackageName();
	   String s=null;
	   if(!TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)){
		   
		   s = c.getCacheDir().getParent();
			s+="/";
		}else {
			s = Environment.getExternalStorageDirectory()+"/";
		}
	   
	   return s+"BrisatoMsg/"+packageName+"/";
   }
   /**
    * Returns the files/ folder under the base path, or null when no Context is given.
    */
   protected static String getFilePath(Context c){
	   String base = getBasePath(c);
	   if(base==null){
		   return null;
	   }
	   return base+"files/";
   }
}
