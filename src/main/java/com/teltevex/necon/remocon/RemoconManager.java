package com.teltevex.necon.remocon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.SQLiteHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 리모콘을 관리하기 위한 Manager Class
 * 
 */
public class RemoconManager extends SQLiteHelper {

	/**
	 * getIrCode returns this constant when no code is found, and never returns null, so callers
	 * compare results against it.
	 */
	public static final String ERROR = "";// return error message

	/**
	 * Opens the shared "necon.db" database, with the schema version taken from getVersion().
	 */
	public RemoconManager(Context context) {
		super(context, "necon.db", null, getVersion());
	}

	/**
	 * 새로운 리모콘 추가(서브쓰레드 사용안함)
	 * 
	 * @param uid
	 *            유저 구분자
	 * @param sid
	 *            센서 구분자
	 * @param rdid
	 *            리모콘 구분자
	 * @param rname
	 *            리모콘 이름
	 * @return 성공 : 해당 리모콘DB row index 실패 : -1
	 */
	private long addNewRemocon(String uid, String sid, int rdid, String rname) {

		// update remocon order
		StringBuffer sb = new StringBuffer();
		// Every existing row with this sid moves down one slot so the new row can take rorder 0
		// and show first. For example, orders 0,1,2 become 1,2,3.
		sb.append("UPDATE " + TABLE_REMOCON + " SET rorder = ");
		sb.append("rorder + 1 ");
		sb.append("WHERE sid = ? ");
		
		mDB.execSQL(sb.toString(), new Object[] { String.valueOf(sid) });
		
		// 1) content value에 값 설정
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("sid", sid);
		values.put("rdid", rdid);
		// The stored name can differ from rname: if the name is already taken for this uid and
		// sid, a suffix such as "(1)" is added.
		values.put("rname", getUniqueRemoconName(uid, sid, rname));
		values.put("rorder", 0);
		MLog.i("리모콘추가 rname:" + rname + " sid:" + sid + "  rdid:" + rdid+" rname:"+rname);
		// 2) DB에 value 저장
		return mDB.insert(TABLE_REMOCON, null, values);
	}

	/**
	 * RemoconDB의 이름으로 id값 받아오기
	 * 
	 * @param rname
	 *            리모콘 이름
	 * @return 성공 : RemoconDB row index, 실패 : 0
	 */
	private int getRemoconID(String uid, String sid, String rname) {
		// Stays 0 when no remocon matches, and callers pass it on as a rid without checking.
		int rid = 0;
		// 1) query문 작성 후 커서 받음
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM " + TABLE_REMOCON);
		sb.append(" WHERE rname = ? ");
		sb.append(" AND uid = ? ");
		sb.append(" AND sid = ? ");
		Cursor cursor = mDB.rawQuery(sb.toString(), new String[] {
				String.valueOf(rname), String.valueOf(uid), String.valueOf(sid) });

		// Only the first match is read; getUniqueRemoconName keeps names unique per uid and sid on
		// insert.
		if (cursor.moveToFirst()) {
			rid = cursor.getInt(cursor.getColumnIndex("_id"));
		}

		// 2) 커서 닫기
		cursor.close();
		return rid;
	}

	/**
	 * 버튼 수와 버튼의 이름과 태그를 가져온다
	 * 
	 * @param rid
	 *            리모콘 ID
	 * @return 리모콘 버튼 커서
	 */
	public Cursor getButtonCursor(int rid) {
		// 1) query 작성
		StringBuffer sb = new StringBuffer();
		// The LEFT JOIN keeps a remocon with no buttons as one row whose button columns are null.
		// The caller owns the returned cursor and must close it.
		sb.append("SELECT * FROM " + TABLE_REMOCON + " a ");
		sb.append("LEFT JOIN " + TABLE_REMOCON_BTN + " b ");
		sb.append("ON ( a._id = b.rid ) ");
		sb.append("WHERE a._id = '" + rid + "' ");
		sb.append("order by b.border");
		// 2) 커서 받아옴
		Cursor cursor = mDB.rawQuery(sb.toString(), null);

		return cursor;
	}

	/**
	 * 버튼 수를 가져온다
	 * 
	 * @param rid
	 *            리모콘 ID
	 * @return 리모콘 버튼 개수
	 */
	public int getRemoconButtonCount(int rid) {
		int count = 0;// 리모콘 버튼 개수
		// 1) 쿼리문 생성
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM " + TABLE_REMOCON_BTN + " ");
		sb.append("WHERE rid = '" + rid + "' ");

		// 2) 커서 생성
		Cursor cursor = mDB.rawQuery(sb.toString(), null);

		// 3) 커서의 row개수 받기
		count = cursor.getCount();

		// 4) 커서 닫기
		cursor.close();

		return count;
	}

	/**
	 * 리모콘 커서 가져오기
	 * 
	 * @return 리모콘 커서
	 */
	public Cursor getRemoconCursor(String uid, String sid) {

		// 1) 쿼리문 생성
		String sql = "SELECT * FROM " + TABLE_REMOCON;
		String whereUid = "uid = ? ";
		String whereSid = "sid = ? ";
		// whereSid ends with a space, which keeps ORDER BY apart from it. Rows come back with the
		// smallest rorder first, and the caller must close the cursor.
		String query = sql + " WHERE " + whereUid + " AND " + whereSid
				+ "ORDER BY rorder ASC";
		// 2) 커서 생성
		Cursor cursor = mDB.rawQuery(query, new String[] {
				String.valueOf(uid), String.valueOf(sid) });

		return cursor;
	}

	/**
	 * 리모콘 이름 가져오오기
	 * 
	 * @return 리모콘 이름 리스트
	 */
	public ArrayList<String> getRemoconList(String uid, String sid) {

		// 1) 커서 생성
		Cursor cursor = getRemoconCursor(uid, sid);

		// 2) 반환할 list 생성
		ArrayList<String> list = new ArrayList<String>();

		// 3) list에 리모콘 DB row 값 저장
		try {
			// If an exception occurs part way through, the names read so far are kept, so the list
			// is never null.
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor
							.getColumnIndex("rname")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 4) 커서 닫기
		cursor.close();

		return list;
	}

	/**
	 * 리모콘 개수 가져오기
	 * 
	 * @return 리모콘 개수
	 */
	public int getRemoconLength(String uid, String sid) {

		// 1) 커서 생성
		Cursor cursor = getRemoconCursor(uid, sid);

		// 2) 리모콘 개수 받기
		int length = cursor.getCount();

		// 3) 커서 닫기
		cursor.close();

		// 4) 리턴
		return length;
	}

	/**
	 * Irssi코드 읽기
	 * 
	 * @param rname
	 *            리모콘 이름
	 * @param tag
	 *            버튼 tag
	 * @return 성공 : Irssi코드, 실패 : 문자열 ERROR(공백)
	 */
	public String getIrCode(String uid, String sid, String rname, String tag) {
		String ircode;
		// 1) 쿼리문 생성
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT b.ircode FROM " + TABLE_REMOCON
				+ " a ");
		sb.append("LEFT JOIN " + TABLE_REMOCON_BTN + " b ");
		sb.append("ON ( a._id = b.rid ) ");
		sb.append("WHERE a.uid = ? ");
		sb.append("AND a.sid = ? ");
		sb.append("AND a.rname = ? ");
		// The condition on b.tag drops rows where the join found no button. A remocon without that
		// tag therefore gives no row, and the method returns ERROR.
		sb.append("AND b.tag = ? ");

		// 2) 쿼리문 커서 생성
		Cursor cursor = mDB.rawQuery(sb.toString(), new String[] {
				String.valueOf(uid), String.valueOf(sid), String.valueOf(rname), String.valueOf(tag) });

		// 3) 커서 첫번째 row에 커서 위치
		if (cursor.moveToFirst()) {
			// 4) Irssi코드 문자열로 저장
			ircode = cursor.getString(cursor.getColumnIndex("ircode"));
		} else {
			ircode = ERROR;
		}

		// 5) 커서 닫기
		cursor.close();

		// 6) ICcode null이면 에러 전송
		if (ircode == null)
			return ERROR;

		// 7) 쿼리문 결과 리턴
		return ircode;
	}

	// -------------------------------------------------------------------------------//
	/**
	 * 해당 리모컨에 해당되는 버튼을 짝대기센서DB에서 Delete한다
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 * @param tag
	 */
	public int removeButtonByTag (String uid , String sid, String rname, String tag) {
		int result;
		String[] whereArgs;
		String whereClause;
		MLog.d("removeBtn uid:" + uid + "   sid:" + sid + "   rname:"
				+ rname + "   tag:" + tag);
		// If no remocon matches, rid is 0, so the delete only matches buttons stored with rid 0.
		// Returns the number of buttons deleted.
		int rid = getRemoconID(uid, sid, rname);
		whereClause = "rid=? AND tag=?";
		whereArgs = new String[] { String.valueOf(rid), tag };
		result = mDB.delete(TABLE_REMOCON_BTN, whereClause, whereArgs);

		return result;
	}
	
	

	/**
	 * 새로운 리모콘 추가
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 *            저장할 리모콘 이름
	 * @param rdid
	 *            리모콘 구분자
	 * @param buttonTags
	 *            버튼 tag 목록
	 * @param irCodes
	 *            IR 코드 목록
	 */
	public RemoconVO addNewRemocon(String uid, String sid, String rname, int rdid,
			ArrayList<String> buttonTags, ArrayList<String> irCodes) {
		RemoconVO vo = new RemoconVO();

		// 1)Remocon VO 에 버튼 등록
		vo.addButtons(buttonTags, irCodes);

		// 2)Remocon VO에 리모콘 이름 등록
		vo.setRemoconName(getUniqueRemoconName(uid, sid,rname)); // 유니크이름

		// 3) Remocon VO에 리모콘 구분자 등록
		vo.setDeviceID(rdid);

		// The rows are written on a background thread. The returned vo can be used at once, but
		// its rows may not exist in the database yet.
		addNewRemocon(uid, sid, vo);

		return vo;
	}
	
	/**
	 * IRHB로 학습한 리모콘을 저장한다
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 * @param rdid
	 * @param originalRID
	 * @param buttonTags
	 * @param names
	 * @param irCodes
	 * @return
	 */
	public RemoconVO addNewRemocon(String uid, String sid, String rname, int rdid,
			String originalRID, ArrayList<String> buttonTags, ArrayList<String> names, ArrayList<String> irCodes) {
		// The name given to the constructor is replaced by the unique name before saving.
		RemoconVO vo = new RemoconVO(rname, rdid, originalRID, names, buttonTags, irCodes);
		// Remocon VO에 리모콘 이름 등록
		vo.setRemoconName(getUniqueRemoconName(uid, sid, rname)); // 유니크이름
		addNewRemocon(uid, sid, vo);

		return vo;
	}

	/**
	 * custom remocon, 빈 sensor DB를 등록함
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 */
	public void addNewCustomRemocon(String uid, String sid, String rname, int rdid) { 
		int rid;
		long result;
		String buttonName = "+";
		// The tag differs between calls only when they fall in different milliseconds.
		String buttonTag = "R" + System.currentTimeMillis();
		result = addNewRemocon(uid, sid, rdid, rname);
		// A failed insert returns -1, which is then used as the rid of the "+" button.
		rid = (int) result;
		result = addNewButton(rid, buttonName, buttonTag, 0, "");
		MLog.i("커스텀리모콘버튼 저장 tag:" + buttonTag, "result:"+result);
	}

	/**
	 * 주어진 이름으로 DB내에서 유일한 리모콘 이름을 생성 (이름, 이름(1), 이름(2) ... 순으로 검사)
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 * @return
	 */
	private String getUniqueRemoconName(String uid, String sid, String rname) {
		// count is the suffix being tried. For "TV" with "TV" and "TV(1)" already stored, the loop
		// stops at count 2 and returns "TV(2)".
		int count = 0;
		String[] whereArgs;
		String whereClause;
		String[] columns = new String[] { "_id" };
		whereClause = "uid=?" + " AND sid=?" + " AND rname=?";
		Cursor cursor = null;
		try {
			while (true) {
				whereArgs = new String[] { uid, sid,
						count == 0 ? rname : rname + "(" + count + ")" };
				// 해당 이름의 리모콘이 있는지 검사하는 로직
				cursor = mDB.query(TABLE_REMOCON, columns, whereClause,
						whereArgs, null, null, null, "1");
				// A limit of 1 is enough because only presence matters. Each cursor is closed
				// before the next name is tried, and finally closes the last one.
				if (cursor.getCount() == 0)
					break;
				// 유일함을 침해받는 이름이 존재할 경우 다음 번호로 검사
				cursor.close();
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return count == 0 ? rname : rname + "(" + count + ")";
	}

	/**
	 * DB에서 해당 이름의 리모콘이 유일한지 아닌지 판단하는 함수
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 * @return 이름이 유일하면 참, 유일하지 않으면 거짓 return
	 */
	private boolean isUniqueName(String uid, String sid, String rname) {
		String[] columns = new String[] { "_id" };
		// Starts false, so a query that throws reports the name as taken.
		boolean isUniqueName = false;
		String whereClause = "uid=?" + " AND sid=?"
				+ " AND rname=?";
		Cursor cursor = null;

		try {
			// 해당 이름의 DB가 있는지 검사하는 로직
			cursor = mDB.query(TABLE_REMOCON, columns, whereClause,
					new String[] { uid, sid, rname }, null, null, null, "1");
			if (cursor.getCount() == 0)
				isUniqueName = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return isUniqueName;
	}

	
	// sensor - DB - remote : MAP<Tag, Rid, Remote name> return
	/**
	 * Tag로 RemoconDB rid,name 얻기
	 * 
	 * @param uid, sid 유저, 센서 ID
	 * @return tag, rid, name Hasp Map
	 */
	public LinkedHashMap<String, ArrayList<Object>> getTagRidNameMap(String uid, String sid) {
		// 1) query문 작성 후 커서 받음
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT a._id, a.rname, b.tag ");
		sb.append("FROM " + TABLE_REMOCON + " a ");
		sb.append("LEFT JOIN " + TABLE_REMOCON_BTN + " b ");
		sb.append("ON ( a._id = b.rid ) ");
		sb.append("WHERE a.uid = ? ");
		sb.append("AND a.sid = ? ");
		// Both bounds are exclusive, so only rdid 100001 through 199999 are included.
		sb.append("AND a.rdid >  100000 ");
		sb.append("AND a.rdid <  200000 ");

		// 2) return 선언 map<tag, rid, name>
		LinkedHashMap<String, ArrayList<Object>> map = new LinkedHashMap<String, ArrayList<Object>>();

		// 3) 쿼리문 실행
		Cursor cursor = mDB.rawQuery(sb.toString(), new String[] {
				String.valueOf(uid), String.valueOf(sid) });

		// 4) 테이블에서 rid, name, tag추출
		while (cursor.moveToNext()) {
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(cursor.getInt(cursor.getColumnIndex("_id")));
			list.add(cursor.getString(cursor.getColumnIndex("rname")));
			String tag = cursor.getString(cursor.getColumnIndex("tag"));
			// The map is keyed by tag, so a later row with the same tag replaces an earlier one. A
			// remocon without buttons adds a null key. Entries keep cursor order.
			map.put(tag, list);
		}

		// 5) 커서닫기
		cursor.close();
		return map;

	}

	/**
	 * RemoconDB id 값으로 해당 버튼 tag 가져오기
	 * 
	 * @param rid
	 *            RemoconDB id값
	 * @return 센서 리모콘 tag, 실패 : "" 공백
	 */
	public String getSensorRemoteTag(int rid) {
		// 1)쿼리문 작성
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT tag FROM " + TABLE_REMOCON_BTN + " ");
		sb.append("WHERE rid = '" + rid + "' ");

		// 2)query실행후 커서 받음
		Cursor cursor = mDB.rawQuery(sb.toString(), null);

		// 3)커서 포지션 이동
		String tag = "";
		// Only the first button's tag is returned, and "" when the remocon has no buttons.
		if (cursor.moveToFirst()) {
			tag = cursor.getString(cursor.getColumnIndex("tag"));
		}
		// 4) 커서 닫기
		cursor.close();
		// 5)tag 리턴
		return tag;
	}

	/**
	 * tag값으로 해당 리모콘 DB id받기
	 * 
	 * @param tag
	 * @return cursor
	 */
	private Cursor getSensorRemoteID(String tag) {

		// 1)쿼리문 작성
		StringBuffer sb = new StringBuffer();
		// Searches the buttons of every remocon, not just one uid or sid. The caller must close
		// the cursor.
		sb.append("SELECT rid FROM " + TABLE_REMOCON_BTN + " ");
		sb.append("WHERE tag = ? ");

		// 2)query실행후 커서 받음
		Cursor cursor = mDB.rawQuery(sb.toString(),
				new String[] { String.valueOf(tag) });

		// 3) cursor 리턴
		return cursor;
	}

	/**
	 * 리모콘에 버튼이 없으면(버튼DB에 rid의 row가 없으면) 짝대기리모콘 버튼 추가 센서 리모콘은 버튼이 항상 하나만
	 * 있으므로 버튼의 구분자를 tag값으로 함
	 * 
	 * @param rname
	 *            저장할 리모콘 이름
	 * @param rdid
	 *            센서 리모콘 구분자
	 * @param tag
	 *            버튼 구분자 Tag
	 * @return 성공여부 boolean
	 */
	public boolean addSensorRemote(String uid, String sid, String rname, int rdid,
			String tag) {

		long result;
		boolean bresult = false;
		// 1) tag Cursor 가져오기
		Cursor cursor = getSensorRemoteID(tag);

		// 2) cursor의 row가 없는지 검사
		if (cursor.getCount() == 0) {
			// 3)짝대기에 해당되는 리모콘DB tag값으로 없을 경우에만 DB에 추가 - 정상적인 경우
			MLog.i("Zigbee 리모컨 저장 name=" + rname +" rdid="+rdid+" Tag="+tag);
			// This only runs when no button anywhere uses this tag, so a tag points to one sensor
			// remocon. The remocon row is written first, and its row id becomes the rid of its
			// single button, named "0".
			result = addNewButton((int) addNewRemocon(uid, sid, rdid, rname), "0", tag, 0, "");

			// 4) result값 검사
			bresult = result != -1 ? true : false;
		}
		// Closed on both branches.
		cursor.close();
		// 5) true면 정상
		return bresult;
	}

	/**
	 * 리모콘이 1개도 없는경우 도어락을 저장하기 위함. tag 값을 이용다. 리모콘 버튼 구분자를 tag값으로 함
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 *            저장할 리모콘 이름
	 * @param rdid
	 *            구분자
	 * @param tag
	 *            버튼 구분자 Tag
	 * @return 성공여부 boolean
	 */
	public boolean addDoorLock(String uid, String sid, String rname, int rdid,
			String tag, String ircode) {
		// 1) query문 생성
		String whereClause = "uid=?" + " AND sid=?"
				+ " AND rname=?" + " AND rdid"
				+ "=?";
		// Stays false when a matching remocon exists or the query throws.
		boolean r = false;
		Cursor cursor;
		// 2) 쿼리 실행
		try {
			// A match needs the same name and the same rdid. A name already used under another
			// rdid still passes this check, and the stored name then gets a suffix.
			cursor = mDB.query(TABLE_REMOCON, null, whereClause, new String[] {
					uid, sid, rname, String.valueOf(rdid) }, null, null, null,
					"1");

			// 3) Cursor의 카운트 추출
			if (cursor.getCount() == 0) { // 리모콘 내용 없을 경우
				MLog.i("도어락 저장 name=" + rname + "   rdid=" + rdid);
				long result = addNewButton((int) addNewRemocon(uid, sid, rdid, rname),
						"0", tag, 0, "");
				r = result != -1 ? true : false;
			}else{// 리모컨 내용 있을 경우
				r = false;
			}
			cursor.close();
		} catch (Exception e) {
			MLog.i("도어락 저장 실패");

		}

		MLog.w("도어락 r: " + r);
		// 4) true면 저장 성공
		return r;
	}

	/**
	 * 아직 도어락 리모컨이 추가되지 않았을 경우 센서 등록중에 추가하기 위해 리모컨 내용이 비어있을 경우만 저장
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 *            저장할 리모콘 이름
	 * @param rdid
	 *            구분자
	 * @return OnlyOne boolean
	 */
	public boolean addOnlyOneRemocon(String uid, String sid, String rname,
			int rdid) {

		// 1) query문 생성
		String whereClause = "uid=?" + " AND sid=?"
				+ " AND rname=?" + " AND rdid"
				+ "=?";
		Cursor cursor;
		// This method only checks and inserts nothing. True means no remocon with this uid, sid,
		// name and rdid exists.
		boolean OnlyOne = false; // 아직 비어있는지 검사
		// 2) 쿼리 실행
		try {
			cursor = mDB.query(TABLE_REMOCON, null, whereClause, new String[] {
					uid, sid, rname, String.valueOf(rdid) }, null, null, null,
					"1");
			// 3) Cursor의 카운트 추출
			if (cursor.getCount() == 0) { // 리모콘 내용 없을 경우
				OnlyOne = true;
			}
			cursor.close();
		} catch (Exception e) {
			MLog.i("리모컨 1개인지 검사 실패");
		}

		MLog.w("OnlyOne : " + OnlyOne);
		return OnlyOne; // 비어있으면 true
	}

	/**
	 * 새로운 리모콘 추가
	 * 
	 * @param remocon
	 *            리모콘
	 */
	private void addNewRemocon(final String uid, final String sid,
			final RemoconVO remocon) {
		// Runs off the calling thread, and callers get no signal when it finishes.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MLog.i(remocon.getRemoconName() + "리모콘 추가-----------------------------------------------------"); 
				int i, irssiSize;
				int rid, deviceID;

				// 1)리모콘 정보추가 // 리모콘 이름
				String rname = remocon.getRemoconName();

				// 2)구분자
				deviceID = remocon.getDeviceID();
				// 3) 사전 data추가
				rid = (int) addNewRemocon(uid, sid, deviceID, rname);

				// 4) Irssi 커맨드 개수 설정
				irssiSize = remocon.getButtonCount();

				// 5)트렌젝션 시작
				mDB.beginTransaction();

				// The remocon row is inserted before the transaction starts, so only the button
				// inserts are committed together. Every button gets border 0.
				for (i = 0; i < irssiSize; i++) {
					// 3-1) 각 인덱스의 명령 저장
					String buttonTag = remocon.getButtonTag(i);
					String buttonName = remocon.getButtonName(i);
					String irssi = remocon.getIRCode(i);

					// 3-2) 리모콘 버튼 정보 저장
					addNewButton(rid, buttonName, buttonTag, 0, irssi);
				}

				// 6) 트렌젝션끝 _성공시
				mDB.setTransactionSuccessful();

				// 7) 트렌젝션끝 _실패시(닫기)
				mDB.endTransaction();

			}
		}).start();

	}

	/**
	 * 새로운 리모컨 버튼 추가
	 * 
	 * @param rid
	 *            리모콘 고유 번호
	 * @param bname
	 *            버튼 이름
	 * @param tag
	 *            버튼 구분자 Tag
	 * @param order
	 *            리모콘 UI 등록 우선 순위
	 * @param irssi
	 *            irssi에 해당하는 cmd값
	 * @return 성공 : 해당 리모콘 버튼DB row index 실패 : -1
	 */
	public long addNewButton(int rid, String bname, String tag, int order,
			String irssi) {

		// 1) content value에 값 설정
		ContentValues values = new ContentValues();
		values.put("rid", rid);
		values.put("bname", bname);
		values.put("tag", tag);
		values.put("border", order);
		// etc1 is always written empty here.
		values.put("etc1", "");
		values.put("ircode", irssi);
		MLog.i("버튼저장 rid:"+rid+" bname:"+ bname+"  tag:"+tag+" order:"+order+"  ir:"+irssi);
		// 2) DB에 value 저장
		return mDB.insert(TABLE_REMOCON_BTN, null, values);

	}

	/**
	 * 리모콘 이름 업데이트
	 * 
	 * @param oldName
	 *            이전 리모콘 이름
	 * @param newName
	 *            바꾸고 싶은 리모콘 이름
	 * @return
	 */
	public int updateRemoconNameByUIDSID(String uid, String sid, String oldName,
			String newName) {
		int result;
		String[] whereArgs;
		String whereClause;
		// A newName equal to oldName counts as taken, so nothing is written and 0 is returned.
		// Otherwise the result is the number of rows renamed.
		if (isUniqueName(uid, sid, newName)) {
			// 1) Content value에 값 설정
			MLog.i("리모콘 이름변경 - " + oldName +" -> "+newName);
			ContentValues values = new ContentValues();
			values.put("rname", newName);
			whereClause = "uid=?" + " AND sid=?"
					+ " AND rname=?";
			whereArgs = new String[] { uid, sid, oldName };
			result = mDB.update(TABLE_REMOCON, values, whereClause, whereArgs);
		} else {
			result = 0;
			MLog.i("리모콘 이름 변경 실패");
		}
		return result;
	}

	/**
	 * tag로 해당 remocon명 바꾸기
	 * 
	 * @param tag
	 * @param newName
	 * @return
	 */
	public boolean updateRemoconNameByTag(String uid, String sid, String tag,
			String newName) {
		int rid;

		// 1)tag Cursor 가져오기
		Cursor cursor = getSensorRemoteID(tag);

		// 2)rid 받기
		rid = 0;
		// If no button has this tag, rid stays 0 and the update changes nothing. The method
		// returns true either way.
		if (cursor.moveToFirst()) {
			rid = cursor.getInt(cursor.getColumnIndex("rid"));
		}

		// 3) 커서 닫기
		cursor.close();

		// 4)쿼리문 작성
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE " + TABLE_REMOCON + " ");
		sb.append("SET rname = ? ");
		sb.append("WHERE uid = ? ");
		sb.append("AND sid = ? ");
		sb.append("AND _id = " + rid + " ");

		// 5)쿼리문실행
		mDB.execSQL(sb.toString(), new Object[] {
				String.valueOf(newName), String.valueOf(uid), String.valueOf(sid) });

		return true;
	}

	/**
	 * 리모콘의 버튼 내용을 모두 삭제
	 * 
	 * @param rid
	 *            리모콘 row index
	 */
	public void removeRemoconByID(int rid) {

		// 1) 리모콘 삭제
		deleteRemocon(rid);

		// 2) 버튼 삭제
		// 2-1) query문 작성
		StringBuffer sb = new StringBuffer();
		// deleteRemocon removes the remocon row first and closes its gap in rorder; its buttons
		// are removed after that.
		sb.append("DELETE FROM " + TABLE_REMOCON_BTN + " WHERE rid"
				+ " = " + rid);
		// 2-2) db에 삭제 명령 수행
		mDB.execSQL(sb.toString());

	}

	/**
	 * sensor이름으로 직접 리모컨 삭제
	 * 
	 * @param uid
	 * @param sid
	 * @param rname
	 */
	public void removeRemoconBySensor(String uid, String sid, String rname) {
		// 1) 리모컨 id 얻기
		int rid = getRemoconID(uid, sid, rname);
		// 2) 삭제
		removeRemoconByID(rid);
	}
	
	/**
	 * UID와 SID 기준 삭제
	 * @param uid
	 * @param sid
	 */
	public void removeRemoconByUIDnSID(String uid, String sid) {
		StringBuffer sb = new StringBuffer();
		String remoIds = "";
		
		// 1) query문 생성
		sb.append("SELECT * FROM " + TABLE_REMOCON);
		sb.append(" WHERE uid = ? ");
		sb.append(" AND sid = ? ");
		Cursor cursor = mDB.rawQuery(sb.toString(), new String[] {
				String.valueOf(uid), String.valueOf(sid) });
		int rid = 0;
		try {
			if (cursor.moveToFirst()) {
				do {
					rid = cursor.getInt(cursor.getColumnIndex("_id"));
					
					// Each id is added with a leading comma and the first comma is cut off
					// afterwards. For example, ids 3, 7 and 9 give "3,7,9" for the IN list below.
					remoIds += ("," + rid);
					
				} while (cursor.moveToNext());
				remoIds = remoIds.substring(1);
			}
		} catch (Exception e) {
			rid = 0;
		}
		
		MLog.d("ids:"+remoIds);
		// 2) 커서 삭제
		cursor.close();
		// rid is still 0 when no row was found, which also keeps an empty IN list out of the
		// button delete.
		if(rid == 0){
			return;
		}
		// 3) 리모컨 내용 삭제
		StringBuffer sb2 = new StringBuffer();
		sb2.append("DELETE FROM " + TABLE_REMOCON);
		sb2.append(" WHERE uid = ?"); 
		sb2.append(" AND sid = ? ");
		String query = sb2.toString();
		MLog.d("query:"+query);
		mDB.execSQL(query, new Object[] {
				String.valueOf(uid), String.valueOf(sid) });

		// 4) 버튼 삭제
		// 4-1) query문 작성
		StringBuffer sb3 = new StringBuffer();
		sb3.append("DELETE FROM " + TABLE_REMOCON_BTN);
		sb3.append(" WHERE rid in (" + remoIds + ")" );
		query = sb3.toString();
		MLog.d("query:"+query);
		// 4-2) db에 삭제 명령 수행
		mDB.execSQL(sb3.toString());
	}

	/**
	 * IRSSI 내용 저장
	 * 
	 * @param rname
	 *            리모콘 이름
	 * @param bname
	 *            버튼 이름
	 * @param tag
	 *            버튼 tag
	 * @param ircode
	 *            irssi 내용
	 * @return 수정 : 변경된 DB 개수, 추가 : 버튼 row index, 실패 : -1
	 */
	public int updateIRCodeByTag(String uid, String sid, String rname,
			int rdid, String bname, String tag, int border, String ircode) {
		String whereClause;
		String[] whereArgs;
		int rid = getRemoconID(uid, sid, rname);

		// 1 content value에 값 설정
		ContentValues values = new ContentValues();
		values.put("ircode", ircode);
		whereClause = "rid=? AND tag=?";
		whereArgs = new String[] { String.valueOf(rid), tag };
		int result = mDB
				.update(TABLE_REMOCON_BTN, values, whereClause, whereArgs);

		// This works as an upsert. Zero rows updated means the tag is new for this remocon, so the
		// button is inserted instead. The return is then the new row id rather than a count, or -1
		// if the insert fails.
		if (result == 0) {
			result = (int) addNewButton(rid, bname, tag, border, ircode);
		}

		return result;
	}

	/**
	 * 기존 버튼의 이름만을 바꿀경우.
	 * 
	 * @param tag
	 *            tag값
	 * @param bname
	 *            버튼 이름
	 * @return
	 */
	public int updateButtonNameByTag(String tag, String bname) {
		int result;
		String whereClause;
		String[] whereArgs;
		ContentValues values = new ContentValues();
		values.put("bname", bname);

		// Matches the tag across all remocons.
		whereClause = "tag=?";
		whereArgs = new String[] { tag };
		result = mDB
				.update(TABLE_REMOCON_BTN, values, whereClause, whereArgs);
		return result;
	}

	/**
	 * 리모콘 삭제
	 * 
	 * @param id
	 *            리모콘 row index
	 */
	public void deleteRemocon(int id) {
		// 0) 리모콘 order 관련 쿼리문
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT rorder FROM " + TABLE_REMOCON + " ");
		sb.append("WHERE _id = '" + id + "' ");
		// 1) 커서 추출
		Cursor cursor = mDB.rawQuery(sb.toString(), null);
		// If no row has this id, reading the order throws and the exception is swallowed; the
		// delete below still runs.
		try {
			// 1-1) 커서 첫번째 위치
			cursor.moveToFirst();
			// 1-2) column 인덱스
			int column = cursor.getColumnIndex("rorder");
			// 1-3) 컬럼에서 숫자를 추출
			int order = cursor.getInt(column);
			// 1-4) 쿼리문 생성
			StringBuffer sb2 = new StringBuffer();
			sb2.append("UPDATE " + TABLE_REMOCON + " SET rorder = ");
			sb2.append("rorder - 1 ");
			// Closes the gap left by the removed row. For example, orders 0,1,2,3 with 1 removed
			// become 0,1,2.
			sb2.append("WHERE rorder > " + order);
			// 1-5) UPDATE 수행 (1인씩 Down)
			mDB.execSQL(sb2.toString());
		} catch (Exception e) {

		}
		// 2) 리모콘 삭제
		StringBuffer sb5 = new StringBuffer();
		sb5.append("DELETE FROM " + TABLE_REMOCON);
		sb5.append(" WHERE _id = " + id);
		mDB.execSQL(sb5.toString());

	}

	/**
	 * 리모콘 순서 바꾸기
	 * 
	 * @param oldIndex
	 *            순서를 바꾸고자 하는 리모콘 index (리스트 position)
	 * @param newIndex
	 *            swiping을 끝낸 리모콘 index (리스트 position)
	 */
	public void updateRemoconOrder(String uid, String sid, int oldIndex,
			int newIndex) {

		MLog.i("update order oldIndex=" + oldIndex +" newIndex="+newIndex);
		// 임시로 손실 되지 않기 위해 임의의 숫자에 넣어둠
		// 1) query문 작성
		StringBuffer sb = new StringBuffer();
		// The row being moved is parked at 10000 so the shift below does not catch it. Indices
		// must stay below 10000, or a real row at 10000 would also be set to newIndex at the end.
		sb.append("UPDATE " + TABLE_REMOCON + " SET rorder"
				+ " = 10000 ");
		sb.append("WHERE rorder = '" + oldIndex + "' ");
		sb.append(" AND uid = ? ");
		sb.append(" AND sid = ? ");
		// 2) 쿼리문 실행
		mDB.execSQL(sb.toString(), new Object[] {
				String.valueOf(uid), String.valueOf(sid) });

		// old index로 부터 new index사이에 속하는 데이터 값 1씩 이동
		StringBuffer sb2 = new StringBuffer();
		sb2.append("UPDATE " + TABLE_REMOCON + " SET rorder"
				+ " = ");

		// Moving from oldIndex 3 to newIndex 1: rows at 1 and 2 become 2 and 3, then the parked
		// row takes 1. Moving from 1 to 3 uses the other branch: rows at 2 and 3 become 1 and 2,
		// then the parked row takes 3.
		if (oldIndex > newIndex) {
			// 배열을 위에서 아래로 rorder를 이동하는 경우 (값은 낮은 rorder일 수록 리스트에서는 위에 나옴)
			// 1) order값을 1씩 증가
			sb2.append("rorder + 1 ");
			// 2) oldIndex보다 작은
			sb2.append("WHERE rorder < " + oldIndex);
			// 3)범위
			sb2.append(" AND rorder >= " + newIndex);

		} else {
			// 배열을 아래 쪽에서 위로 rorder를 이동하는 경우(값은 낮은 rorder일 수록 리스트에서는 위에 나옴)

			// 1) order값을 1씩 감소
			sb2.append("rorder - 1 ");
			// 2) newIndex 이하
			sb2.append("WHERE rorder <= " + newIndex);
			// 3)범위
			sb2.append(" AND rorder > " + oldIndex);
		}
		sb2.append(" AND uid = ? ");
		sb2.append(" AND sid = ? ");
		// 4) 쿼리문 실행
		mDB.execSQL(sb2.toString(), new Object[] {
				String.valueOf(uid), String.valueOf(sid) });

		// old index에 new index 입력
		StringBuffer sb3 = new StringBuffer();
		sb3.append("UPDATE " + TABLE_REMOCON + " SET rorder = "
				+ newIndex + " ");
		sb3.append("WHERE rorder = " + 10000);
		sb3.append(" AND uid = ? ");
		sb3.append(" AND sid = ? ");

		mDB.execSQL(sb3.toString(), new Object[] {
				String.valueOf(uid), String.valueOf(sid) });
	}

	/**
	 * 버튼 순서 바꾸기
	 * 
	 * @param rname
	 *            리모콘 이름
	 * @param oldIndex
	 *            순서를 바꾸고자 하는 버튼 index (리스트 position)
	 * @param newIndex
	 *            swiping을 끝낸 버튼 index (리스트 position)
	 */
	public void updateButtonOrder(String uid, String sid, String rname,
			int oldIndex, int newIndex) {

		MLog.i("update order oldIndex=" + oldIndex +" newIndex="+newIndex);
		// 임시로 손실 되지 않기 위해 임의의 숫자에 넣어둠
		// 1) RID 받기
		int rid = getRemoconID(uid, sid, rname);

		// 2) query문 작성
		StringBuffer sb = new StringBuffer();
		// Same parking scheme as updateRemoconOrder, applied to border within one remocon. rid is
		// 0 when rname is not found, so nothing moves.
		sb.append("UPDATE " + TABLE_REMOCON_BTN + " SET border"
				+ " = 10000 ");
		sb.append("WHERE border = " + oldIndex);
		sb.append(" AND rid = '" + rid + "'");
		// 3) 쿼리문 실행
		mDB.execSQL(sb.toString());

		// old index로 부터 new index사이에 속하는 데이터 값 1씩 이동
		StringBuffer sb2 = new StringBuffer();
		sb2.append("UPDATE " + TABLE_REMOCON_BTN + " SET border"
				+ " = ");

		if (oldIndex > newIndex) {
			// 배열을 위에서 아래로 border를 이동하는 경우 (값은 낮은 border일 수록 리스트에서는 위에 나옴)
			// 1) order값을 1씩 증가
			sb2.append("border + 1 ");
			// 2) oldIndex보다 작은
			sb2.append("WHERE border < " + oldIndex);
			// 3)범위
			sb2.append(" AND border >= " + newIndex);

		} else {
			// 배열을 아래 쪽에서 위로 border를 이동하는 경우(값은 낮은 border일 수록 리스트에서는 위에 나옴)

			// 1) order값을 1씩 감소
			sb2.append("border - 1 ");
			// 2) newIndex 이하
			sb2.append("WHERE border <= " + newIndex);
			// 3)범위
			sb2.append(" AND border > " + oldIndex);
		}
		sb2.append(" AND rid = '" + rid + "'");

		// 4) 쿼리문 실행
		mDB.execSQL(sb2.toString());

		// old index에 new index 입력

		StringBuffer sb3 = new StringBuffer();
		sb3.append("UPDATE " + TABLE_REMOCON_BTN + " SET border"
				+ " = " + newIndex + " ");
		sb3.append("WHERE border = 10000");
		sb3.append(" AND rid = '" + rid + "'");

		mDB.execSQL(sb3.toString());

	}
	
	/**
	 * 리모콘 버튼 확인
	 * 
	 * @param c
	 *            커서
	 * @return 리모콘DB 내용
	 */
	private String getBtnCursorInfo(Cursor c) {

		// 1) StringBuilder 생성
		StringBuilder sb = new StringBuilder();

		try {
			// 1-1) 처음 위치로 커서 이동
			// 1-2) 참이면
			if (c.moveToFirst()) {
				do { // 1-3) 내용 StringBuilder에 붙이기

					// Debug dump of a button cursor, with each field on its own line.
					sb.append(
							"_id : "
									+ c.getInt(c.getColumnIndex("_id"))
									+ System.getProperty("line.separator"))
							.append("rid : "
									+ c.getInt(c.getColumnIndex("rid"))
									+ System.getProperty("line.separator"))
							.append("bname : "
									+ c.getString(c
											.getColumnIndex("bname"))
									+ System.getProperty("line.separator"))
							.append("tag : "
									+ c.getString(c.getColumnIndex("tag"))
									+ System.getProperty("line.separator"))
							.append("border : "
									+ c.getInt(c.getColumnIndex("border"))
									+ System.getProperty("line.separator"))
							.append("ircode : "
									+ c.getString(c
											.getColumnIndex("ircode"))
									+ System.getProperty("line.separator"))
							.append("etc1 : "
									+ c.getString(c.getColumnIndex("etc1"))
									+ System.getProperty("line.separator"));
				} while (c.moveToNext()); // 1-4) 다음 위치로 커서 이동하고 다음 않다면 루프 종료
			} // 1-5) 참이면 루프 시작지점으로 이동

		} catch (NullPointerException e) {
			e.getMessage();
		}
		return sb.toString(); 
	}

	/**
	 * 모든 리모콘 order값
	 * 
	 * @return 리모콘 order값 출력을 위한 리턴문
	 */
	private String RemoconOrderPrint() {
		// Debug dump of every remocon row across all uids and sids, also written to the log.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM " + TABLE_REMOCON);
		Cursor c = mDB.rawQuery(sb.toString(), null);

		// 1) StringBuilder 생성
		StringBuilder sb2 = new StringBuilder();

		try {
			// 1-1) 처음 위치로 커서 이동
			// 1-2) 참이면
			if (c.moveToFirst()) {
				do { // 1-3) 내용 StringBuilder에 붙이기
					sb2.append(
							"_id : "
									+ c.getInt(c.getColumnIndex("_id"))
									+ System.getProperty("line.separator"))
							.append("rname : "
									+ c.getString(c
											.getColumnIndex("rname"))
									+ System.getProperty("line.separator"))
							.append("rorder : "
									+ c.getInt(c.getColumnIndex("rorder"))
									+ System.getProperty("line.separator"));

				} while (c.moveToNext()); // 1-4) 다음 위치로 커서 이동하고 다음 않다면 루프 종료
			} // 1-5) 참이면 루프 시작지점으로 이동

		} catch (NullPointerException e) {
			e.getMessage();
		}

		MLog.w("==> RemoconOrderPrint : /n" + sb2.toString());
		return sb2.toString();
	}

}
