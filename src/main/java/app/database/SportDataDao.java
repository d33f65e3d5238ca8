/*
 * Reads and writes the app's local SQLite tables for one account: the user profile row, paired
 * devices by type, cycling sport records, heart-rate history, and the disease and drug reference
 * lists. Each instance gets the database helper and the current account id once, in its
 * constructor. Account-scoped queries and inserts use that captured id, while several deletes and
 * updates match only on startTime, type or deviceId, across all accounts. Write methods catch SQL
 * exceptions and at most print them, so callers get no failure signal. Rows of the user, device
 * and sport tables are mapped to objects by column position, so the table column order must match
 * these reads.
 */
package app.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.UserDeviceBean;

import medical.DiseaseDetail;
import medical.DiseaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SportDataDao {

	private DatabaseHelper dbHelper;
	/**
	 * Read once at construction, so account-scoped queries keep using this id until a new instance
	 * is created.
	 */
	private String accountId = "";
	/**
	 * Opened once in the constructor and used by every write. The disease, drug, heart-history and
	 * user-row reads and hasUser ask the helper for a handle on each call instead.
	 */
	private SQLiteDatabase database;
	public  SportDataDao() {
		super();
		dbHelper = DatabaseHelper.getInstance(DKApplication.getInstance());
		accountId = SettingsStore.getInstance().getAccountId();
		database = dbHelper.getReadableDatabase();
	}
	/**
	 * 
	 * @param fieldName   字段名
	 * @param fieldValue  字段值
	 * 更新用户表字段的值
	 */
	public void updateUserField(String fieldName,String fieldValue){
		// getUserRow returns null unless exactly one row matches the current account and its first
		// column is non-negative, and in that case nothing is written.
		Object[] userRow =  this.getUserRow();
		if (userRow== null) {
			return;
		}
		Integer userId = (Integer) userRow[0];
		// The first column is the row's integer id, and a positive id means the row is updated in
		// place. fieldName is joined into the SQL text, so it must be a real column of the user
		// table; only the value is bound.
		if(userId > 0){
			database.execSQL("update user " + " set " + fieldName + "=?" + " where accountId =?", new Object[] {fieldValue, accountId });
		}else{//不存在
			// Reached only when the row's id is 0, because a null row has already returned. The
			// inserted row holds only this one field.
			ContentValues values = new ContentValues();
			values.put(fieldName, fieldValue);
			try {
				database.insert("user ", null, values);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 将运动历史纪里的心跳更新  存进数据库
	 * @param startTime
	 * @param heartStr
	 */
	public void updateAvgHeart(String startTime, String heartStr) {
		try {
			// Matches by startTime alone, so every account's records with that start time get the
			// new average.
			database.execSQL("update sportData"
					+ " set avgHeart =? " + " where startTime =?", new Object[] { heartStr, startTime});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearSportData() {
		try {
			// Removes the records of all accounts, not only the current one.
			database.execSQL("delete from sportData");
		} catch (Exception e) {
		}
	}
	
	/**
	 * 删除所有用户设备
	 */
	public void clearUserDevices() {
		try {
			// Removes the devices of all accounts.
			database.execSQL("delete from userdevice");
		} catch (Exception e) {
		}
	}
	
	public void deleteUserDeviceByType(String type) {
		try {
			// Matches type only, so devices of this type are removed for every account.
			// insertUserDevice calls this to keep one device per type.
			database.execSQL("delete from userdevice where type=?",new String[]{type});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 删除指定设备
	 */
	public void deleteUserDevice(String deviceId, String type) {
		try {
			// Needs both deviceId and type to match, and it does not filter by account.
			database.execSQL("delete from userdevice where deviceId=? and type=?",new String[]{deviceId,type});
		} catch (Exception e) {
		}
	}
	/**
	 * 删除运动历史记录
	 * @param startTime
	 */
	public void deleteSportDataByStartTime(String startTime) {
		try {
			// Not limited to the current account. saveSportData uses this to replace a record that
			// has the same start time.
			database.execSQL("delete from sportData where startTime=?",new String[]{startTime});
		} catch (Exception e) {
		}
	}
	
	/**
	 * The accountId parameter shadows the field, so the caller picks the account.
	 */
	public void deleteSportDataForStartTime(String startTime, String accountId) {
		try {
			database.execSQL("delete from sportData where startTime=? and accountId=?",new String[]{startTime, accountId});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 清空用户信息表
	 */
	public void clearUsers() {
		try {
			// Empties the user table for all accounts.
			database.execSQL("delete from user ");
		} catch (Exception e) {
		}
	}
	/**
	 * 删除用户信息
	 * @param accountId
	 */
	public void deleteUserByAccountId(String accountId) {
		try {
			// Uses the parameter, which shadows the field; insertUser calls this before inserting
			// again.
			database.execSQL("delete from user where accountId =?",
					new Object[] { accountId });
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取当前用户的设备
	 * @return
	 */
	public ArrayList<UserDeviceBean> getUserDevices(){
		// Columns are read by position. Column 0 is skipped, and columns 1 to 6 are deviceId,
		// name, alias, type, accountId and instruction, the order insertUserDevice writes them in.
		Cursor cursor = database.rawQuery("select * from userdevice where accountId=? ", new String[] { accountId });
		ArrayList<UserDeviceBean> userDeviceBeans = new ArrayList<UserDeviceBean>();
		if(cursor != null && cursor.getCount() > 0){
			while (cursor.moveToNext()) {
				UserDeviceBean device = new UserDeviceBean();
				device.setDeviceId(cursor.getString(1));
				device.setDeviceName(cursor.getString(2));
				device.setDeviceAlias(cursor.getString(3));
				device.setType(cursor.getString(4));
				device.setAccountId(cursor.getString(5));
				device.setInstruction(cursor.getString(6));
				userDeviceBeans.add(device);
			}
		}
		// If the account has no devices, the list comes back empty.
		cursor.close();
		return  userDeviceBeans;
	}
	
	
	//通过设备模式获取用户设备
	public String getDeviceName(String type){
		// Not filtered by account. The loop returns the name in column 2 of the first matching
		// row, and an empty string comes back when there is no match or the read fails.
		Cursor cursor = database.rawQuery("select * from userdevice where type=?", new String[] {type });
		try {
			if(cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()) {
					 String deviceName = cursor.getString(2);
					 cursor.close();
					 return deviceName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return "";
	}
	
	/**
	 * 获取所有疾病
	 * @return
	 */
	
	public ArrayList<HashMap<String, String>> getAllDiseases(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HashMap<String, String>> arrays=new ArrayList<HashMap<String, String>>();
		
		// Each map holds the dname value under "name" and the disid value under "id", the id that
		// getIllness looks up.
		Cursor cursor = db.rawQuery("select * from alldisease", null);
		while(cursor.moveToNext()){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("name", cursor.getString(cursor.getColumnIndex("dname")));
			map.put("id", cursor.getString(cursor.getColumnIndex("disid")));
			arrays.add(map);
		}
		cursor.close();
		return arrays;
	}
	public DiseaseDetail getIllness(String id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		DiseaseDetail detail=new DiseaseDetail();
		Cursor cursor = db.rawQuery("select * from ills where disid=?", new String[] { id });
		// Only the first matching row is read. An unknown id returns an empty DiseaseDetail, not
		// null.
		if(cursor.moveToFirst()){
			detail.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
			detail.setAttention(cursor.getString(cursor.getColumnIndex("attention")));
			detail.setCause(cursor.getString(cursor.getColumnIndex("cause")));
			detail.setCheckups(cursor.getString(cursor.getColumnIndex("checkups")));
			detail.setConSymptoms(cursor.getString(cursor.getColumnIndex("con_symptoms")));
			detail.setCure(cursor.getString(cursor.getColumnIndex("cure")));
			detail.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
			detail.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			detail.setDiagnosis(cursor.getString(cursor.getColumnIndex("diagnosis")));
			detail.setDisid(cursor.getInt(cursor.getColumnIndex("disid")));
			detail.setName(cursor.getString(cursor.getColumnIndex("name")));
			detail.setPrevention(cursor.getString(cursor.getColumnIndex("prevention")));
			detail.setSymptoms(cursor.getString(cursor.getColumnIndex("symptoms")));
		}
		cursor.close();
		return detail;
	}
	
	public DiseaseInfo getMedical(String id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		DiseaseInfo info=new DiseaseInfo();
		String sql;
		String[] args;
		// A null id drops the filter, so the first row of the whole medical table is returned.
		if(id!=null){
			sql="select * from medical where mid = ?";
			args=new String[] { id };
		}
		else{
			sql="select * from medical";
			args=null;
		}
		Cursor cursor = db.rawQuery(sql, args);
		// With no rows, the caller gets a DiseaseInfo whose fields were never set.
		if(cursor.moveToFirst()){
			info.setAdUrl(cursor.getString(cursor.getColumnIndex("ad_url")));
			info.setMid(cursor.getString(cursor.getColumnIndex("mid")));
			info.setChemicals(cursor.getString(cursor.getColumnIndex("chemicals")));
			info.setChineseName(cursor.getString(cursor.getColumnIndex("chinese_name")));
			info.setContrindiction(cursor.getString(cursor.getColumnIndex("contrindiction")));
			info.setEffects(cursor.getString(cursor.getColumnIndex("effects")));
			info.setImage(cursor.getString(cursor.getColumnIndex("image")));
			info.setInteraction(cursor.getString(cursor.getColumnIndex("interaction")));
			info.setPharmacology(cursor.getString(cursor.getColumnIndex("pharmacology")));
			info.setPrecautions(cursor.getString(cursor.getColumnIndex("precautions")));
			info.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			info.setSideEffect(cursor.getString(cursor.getColumnIndex("side_effect")));
			info.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
		}
		cursor.close();
		return info;
	}
	
	public ArrayList<HashMap<String, String>> getAllDrugs(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HashMap<String, String>> arrays=new ArrayList<HashMap<String, String>>();
		
		// Same map shape as getAllDiseases, filled from the ttitle and did columns.
		Cursor cursor = db.rawQuery("select * from alldrugs", null);
		while(cursor.moveToNext()){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("name", cursor.getString(cursor.getColumnIndex("ttitle")));
			map.put("id", cursor.getString(cursor.getColumnIndex("did")));
			arrays.add(map);
		}
		cursor.close();
		return arrays;
	}
	
	/**
	 * 获取心率历史记录
	 * @return
	 */
	public ArrayList<HashMap<String,Object>> getHeartHistory(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordered by startTime descending and capped at 50 rows. startTime and heart come from
		// columns 1 and 2.
		Cursor cursor = db.rawQuery("select * from heart_history " + " where accountId=? " 
				+" ORDER BY startTime desc limit 50", new String[] { accountId });
		ArrayList<HashMap<String,Object>> listMaps = new ArrayList<HashMap<String,Object>>();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("startTime", cursor.getString(1));
				map.put("heart", cursor.getString(2));
				listMaps.add(map);
			}
		}
		cursor.close();
		return listMaps;
	}
	/**
	 * 获取所有心跳为0的运动历史记录
	 * @return
	 */
	public ArrayList<BicycleUploadBean> getZeroHeartSportData() {
		// avgHeart is bound and compared as the string "0". These are the current account's
		// records that updateAvgHeart can later fill in by startTime.
		Cursor cursor = database.rawQuery("select * from sportData" + " where accountId=? and avgHeart=?", new String[] { accountId ,"0"});
		ArrayList<BicycleUploadBean> datas = new ArrayList<BicycleUploadBean>();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				BicycleUploadBean sportData = new BicycleUploadBean();
				// Columns 1 to 11 are read in the order saveSportData inserts modelId through
				// avgCadence. accountId is not copied into the bean.
				sportData.setModelId(cursor.getString(1));
				sportData.setSumMileage(cursor.getString(2));
				sportData.setSumCalorie(cursor.getString(3));
				sportData.setSumCircle(cursor.getString(4));
				sportData.setSumDuration(cursor.getString(5));
				sportData.setStartTime(cursor.getString(6));
				sportData.setEndTime(cursor.getString(7));
				sportData.setDeviceType(cursor.getString(8));
				sportData.setAvgSpeed(cursor.getString(9));
				sportData.setAvgHeart(cursor.getString(10));
				sportData.setAvgCadence(cursor.getString(11));
				datas.add(sportData);
			}
		}
		cursor.close();
		return datas;
	}
	
	public ArrayList<BicycleUploadBean> getSportDataPage(int  page,int pageSize) {
		// Pages start at 1 and the newest endTime comes first. For example, page 3 with pageSize
		// 10 binds offset (3-1)*10 = 20 and limit 10, which returns rows 21 to 30. Both numbers
		// are bound as strings.
		Cursor cursor = database.rawQuery("select * from sportData" + " where accountId=? " 
				+" ORDER BY endTime desc limit ?,?",
				new String[] { accountId ,(page-1)*pageSize+"",+pageSize+""});
		ArrayList<BicycleUploadBean> datas = new ArrayList<BicycleUploadBean>();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				BicycleUploadBean sportData = new BicycleUploadBean();
				// Same positional mapping as getZeroHeartSportData.
				sportData.setModelId(cursor.getString(1));
				sportData.setSumMileage(cursor.getString(2));
				sportData.setSumCalorie(cursor.getString(3));
				sportData.setSumCircle(cursor.getString(4));
				sportData.setSumDuration(cursor.getString(5));
				sportData.setStartTime(cursor.getString(6));
				sportData.setEndTime(cursor.getString(7));
				sportData.setDeviceType(cursor.getString(8));
				sportData.setAvgSpeed(cursor.getString(9));
				sportData.setAvgHeart(cursor.getString(10));
				sportData.setAvgCadence(cursor.getString(11));
				datas.add(sportData);
			}
		}
		cursor.close();
		return datas;
	}
	
	/**
	 * 
	 * @return
	 *  获取用户表所有字段
	 */
	public Object[]  getUserRow(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user" + " where accountId =?", new String[] { accountId });
		Object[] objs = null;
		if (cursor.moveToNext()) {
			int num = -1;
			// When several rows share the account, num stays -1, so a match that is not unique
			// gives null.
			if (cursor.getCount() == 1) {
				num = cursor.getInt(0);
			}
			if (num >= 0) {
				// Nineteen slots cover columns 0 to 18. Columns 0 and 8 are read as ints and the
				// rest as strings, which is why updateUserField casts slot 0 to Integer.
				objs = new Object[19];
				// get each column data
				objs[0] = cursor.getInt(0);
				objs[1] = cursor.getString(1);
				objs[2] = cursor.getString(2);
				objs[3] = cursor.getString(3);
				objs[4] = cursor.getString(4);
				objs[5] = cursor.getString(5);
				objs[6] = cursor.getString(6);
				objs[7] = cursor.getString(7);
				objs[8] = cursor.getInt(8);
				objs[9] = cursor.getString(9);
				objs[10] = cursor.getString(10);
				objs[11] = cursor.getString(11);
				objs[12] = cursor.getString(12);
				objs[13] = cursor.getString(13);
				objs[14] = cursor.getString(14);
				objs[15] = cursor.getString(15);
				objs[16] = cursor.getString(16);
				objs[17] = cursor.getString(17);
				objs[18] = cursor.getString(18);
			}
		}
		cursor.close();
		return objs;
	}
	
	/**
	 * 获取用户表某一字段的值
	 * 
	 * @param fieldName
	 * @return
	 */
	public String getUserField(String fieldName) {
		String result = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user" + " where accountId =?", new String[] { accountId });
		if (cursor.moveToNext()) {
			int num = -1;
			// Same rule as getUserRow: the value is read only when exactly one row matches with a
			// non-negative first column, and otherwise "" is returned.
			if (cursor.getCount() == 1) {
				num = cursor.getInt(0);
			}
			if (num >= 0) {
				// The column is looked up by name rather than by position.
				result = cursor.getString(cursor.getColumnIndex(fieldName));
			}
		}
		cursor.close();
		return result;
	}
	
	public void insertUserDevice(UserDeviceBean userDeviceBean) {
		// Clears every device of this type, for any account, so the type has one row after the
		// insert.
		deleteUserDeviceByType(userDeviceBean.getType());
		try {
		database.execSQL("insert into userdevice" + "(deviceId,deviceName,deviceAlias,type,accountId,instruction)"
						+ "values( ?,?,?,?,?,?)",
				new Object[] { userDeviceBean.getDeviceId(), userDeviceBean.getDeviceName(),
						userDeviceBean.getDeviceAlias(), userDeviceBean.getType(),
						userDeviceBean.getAccountId(), userDeviceBean.getInstruction() });
		} catch (Exception e) {
		}
	}
	
	/**
	 * 保存心率历史记录
	 * @param startTime
	 * @param heart
	 */
	public void insertHeartHistory(String startTime,String heart) {
		try {
		// The other column is always stored as an empty string, and the row belongs to the current
		// account.
		database.execSQL("insert into heart_history "+" (startTime ," + "heart"+
				" , other"+" ,accountId)" +"values(?,?,?,?)",
				new Object[] {startTime,heart,"",accountId });
		} catch (Exception e) {
		}
	}
	
	/**
	 * 保存运动历史记录，已有相同开始时间的记录先删除
	 * @param data
	 */
	public void saveSportData(BicycleUploadBean data) {
		// Replaces by start time: any row with this startTime is deleted first, whatever its
		// account, and then the record is inserted under the current account.
		Cursor cursor =database.rawQuery("select * from sportData where startTime=?", new String[] {data.getStartTime()});
		if (cursor.getCount() >= 1) {
			this.deleteSportDataByStartTime(data.getStartTime());	
		}
		cursor.close();
		try {
			database.execSQL("insert into sportData" + "(modelId,sumMileage,sumCalorie,sumCircle,sumDuration,"
					+"startTime,endTime,deviceType,avgSpeed,avgHeart,avgCadence,accountId)"
					+ "values( ?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { data.getModelId(), data.getSumMileage(), data.getSumCalorie(),
							data.getSumCircle(), data.getSumDuration(), 
							data.getStartTime(), data.getEndTime(), data.getDeviceType(),
							data.getAvgSpeed(), data.getAvgHeart(), data.getAvgCadence(),accountId});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 存运动历史记录
	 * @param data
	 */
	public void insertSportData(BicycleUploadBean data) {
		// Unlike saveSportData, this does not check for an existing startTime, so calling it twice
		// stores two rows.
		try {
			database.execSQL("insert into sportData" + "(modelId,sumMileage,sumCalorie,sumCircle,sumDuration,"
					+"startTime,endTime,deviceType,avgSpeed,avgHeart,avgCadence,accountId)"
					+ "values( ?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { data.getModelId(), data.getSumMileage(), data.getSumCalorie(),
							data.getSumCircle(), data.getSumDuration(), 
							data.getStartTime(), data.getEndTime(), data.getDeviceType(),
							data.getAvgSpeed(), data.getAvgHeart(), data.getAvgCadence(),accountId});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 将用户信息保存到本地数据库
	 * 
	 * @param accountId
	 * @param numerSign
	 * @param nickName
	 * @param imageUrl
	 * @param phone
	 * @param email
	 * @param idCard
	 * @param sex
	 * @param height
	 * @param qq
	 * @param weixin
	 * @param weibo
	 * @param province
	 * @param city
	 * @param addressDetail
	 * @param birthday
	 * @param weight
	 * @param instruction
	 */
	public void insertUser(String accountId,
							String numerSign,
							String nickName,
							String imageUrl, 
							String phone, 
							String email,
							String idCard, 
							String sex,
							String height,
							String qq,
							String weixin,
							String weibo,
							String province,
							String city,
							String addressDetail,
							String birthday,
							String weight,
							String instruction) {
		// The accountId parameter shadows the field, so the row is keyed by the caller's account.
		// The current account's row is replaced, not duplicated, when hasUser reports it.
		if (hasUser(accountId)) {
			deleteUserByAccountId(accountId);
		}
		try {
			database.execSQL("insert into user " + "(accountId,numerSign," + "nickName," + "imageUrl," + "phone,"
					+ "email,"
					+ "idCard,sex," + "height,"
					+ "qq,weixin,weibo,province,city,addressDetail,birthday,weight,instruction" + ")"
					+ " values ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { 
							accountId,
							numerSign, 
							nickName, 
							imageUrl, phone, email,
							idCard, sex,height,
							qq,weixin,weibo,province,city,addressDetail,birthday,weight,instruction
							});
		} catch (Exception e) {
		}
	}
	
	public boolean isDeviceNameStartingWith(String type,String deviceName) {
		Boolean result = false;
		// Not filtered by account.
		Cursor cursor = database.rawQuery("select * from userdevice where type=?", new String[] {type});
		try {
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(2);
					// result is overwritten on every row, so when a type has several devices only
					// the last row's name decides.
					result = name.startsWith(deviceName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Check to see if the user exists in the database
	 * 
	 * @param accountId
	 * @return
	 */

	public Boolean hasUser(String accountId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns true only when exactly one row matches and its first column reads as 1. Any
		// exception while reading also returns true, which makes insertUser delete before it
		// inserts.
		Cursor cursor = db.rawQuery("select * from user where accountId =?", new String[] { accountId });
		int num = -1;
		Boolean flag = false;
		try {
			if (cursor.getCount() == 1) {
				num = cursor.getInt(0);
			}
			if (num == 1) {
				flag = true;
			}
		} catch (Exception e) {
			flag = true;
			e.printStackTrace();
		}
		cursor.close();
		return flag;
	}
}
